/*
 * Keeps per-central caches of names, inputs and troubles in the local database. Each cache is
 * guarded by a Crc row keyed by the central id and an enum constant's name. The refresh checks
 * compare the checksums in a CentralAliveCommand with the stored Crc rows and report what must be
 * fetched. The save methods then replace the old rows and record the new checksum in one
 * transaction, so a later check with matching checksums skips the fetch. The getters read back
 * whatever is stored, ordered by number.
 */
package pl.bralelix.versacontrol.helper;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;

import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.central.CentralComponent;
import pl.bralelix.versacontrol.central.Protocol;
import pl.bralelix.versacontrol.communication.central.CentralAliveCommand;
import pl.bralelix.versacontrol.dao.Crc;
import pl.bralelix.versacontrol.dao.CrcDao;
import pl.bralelix.versacontrol.dao.Input;
import pl.bralelix.versacontrol.dao.InputDao;
import pl.bralelix.versacontrol.dao.Name;
import pl.bralelix.versacontrol.dao.NameDao;
import pl.bralelix.versacontrol.dao.Trouble;
import pl.bralelix.versacontrol.dao.TroubleDao;

import ru.noties.debug.Debug;

/**
 * Helper class for managing cacheable data in local DB.
 *
 */
@EBean
public class CacheManager {

    /**
     * Enum to identify different components of central that has its own name list.
     *
     */
    public enum NamedComponent {
        /**
         * Each constant's name is stored as the Crc name for its cache, and declaration order sets
         * the order of blocks in calculateNamesToRefresh; renaming a constant leaves existing Crc
         * rows unmatched, so that component is fetched again.
         */
        USERS,
        OUTPUTS,
        ZONES,
        EXPANDERS,
        PHONES,
        TIMERS
    }

    /**
     * Enum to identify cacheable components other than NamedComponent.
     *
     */
    public enum CacheKey {
        /**
         * Also stored as Crc names via toString; no name here equals a NamedComponent name, so
         * both enums share the Crc table without clashing.
         */
        INPUTS,
        TROUBLES
    }

    /**
     * Injected application whose getDao() supplies the session behind every query and transaction
     * in this class.
     */
    @App
    protected Versa app;

    /**
     * Return list of cached names for given component type (if any) or empty list.
     *
     * @see NamedComponent
     */
    public List<Name> getAllNames(long centralId, NamedComponent component) {
        // Names point at a Crc row rather than at the central, so without a stored checksum for
        // this component there is nothing to return.
        final Crc crc = findCrc(centralId, component);
        if (crc != null) {
            return app.getDao().getNameDao().queryBuilder()
                    .where(NameDao.Properties.CrcId.eq(crc.getId()))
                    .orderAsc(NameDao.Properties.Number)
                    .list();
        } else {
            // A new mutable list, so callers get an empty result rather than null.
            return new ArrayList<>();
        }
    }

    /**
     * Return cached name for given component type and number (if any) or null.
     *
     * @see NamedComponent
     */
    public Name getSingleName(long centralId, NamedComponent component, int number) {
        // Number is the list index that saveNamed stored, starting at 0, so the first name is
        // number 0.
        final Crc crc = findCrc(centralId, component);
        if (crc != null) {
            return app.getDao().getNameDao().queryBuilder()
                    .where(
                            NameDao.Properties.CrcId.eq(crc.getId()),
                            NameDao.Properties.Number.eq(number)
                    )
                    .unique();
        } else {
            return null;
        }
    }

    /**
     * Return list of cached Inputs for given Central (if any) or empty list.
     */
    public List<Input> getAllInputs(long centralId) {
        // Inputs carry the central id themselves, so unlike names they are found without a Crc
        // lookup.
        return app.getDao().getInputDao().queryBuilder()
                .where(InputDao.Properties.CentralId.eq(centralId))
                .orderAsc(InputDao.Properties.Number)
                .list();
    }

    /**
     * Return cached Input for given Central and number (if any) or null.
     */
    public Input getSingleInput(long centralId, int number) {
        // Numbers come from the list index in saveInputs, so number 0 is the first input.
        return app.getDao().getInputDao().queryBuilder()
                .where(
                        InputDao.Properties.CentralId.eq(centralId),
                        InputDao.Properties.Number.eq(number)
                )
                .orderAsc(InputDao.Properties.Number)
                .unique();
    }

    /**
     * Return full list of cached Troubles for given central (if any) or empty list.
     */
    public List<Trouble> getAllTroubles(long centralId) {
        // Troubles are stored exactly as given to saveTroubles, so the order follows whatever
        // Number they carry.
        return app.getDao().getTroubleDao().queryBuilder()
                .where(TroubleDao.Properties.CentralId.eq(centralId))
                .orderAsc(TroubleDao.Properties.Number)
                .list();
    }

    /**
     * Calculate which parts of central components list require refreshing.
     * Returns the list of name blocks to be fetched.
     */
    public List<Integer> calculateNamesToRefresh(long centralId, CentralAliveCommand aliveCommand) {
        // Blocks are appended in NamedComponent declaration order, followed by the input blocks.
        final List<Integer> result = new LinkedList<>();

        // Without an alive command, or on a protocol below 1.01, there are no checksums to
        // compare, so every block is requested: 3 for USERS, 2 for EXPANDERS, 1 each for the other
        // four components and 4 for inputs, 13 in total.
        if (aliveCommand == null || !aliveCommand.getProtocol().atLeast(Protocol.Version.V1_01)) {
            // no CRCs, no cache - fetch everything
            Debug.i("Requires fetching all the names");
            for (NamedComponent component : NamedComponent.values()) {
                result.addAll(
                        Arrays.asList(getBlocksForNamedComponent(component))
                );
            }
            result.addAll(Arrays.asList(getBlocksForInputs()));
        } else {
            // we have 1.01+ protocol, can do smarter cache refreshing 
            for (NamedComponent component : NamedComponent.values()) {
                final Crc crc = findCrc(centralId, component);
                // A component is refetched when it has no Crc row yet or the central reports a
                // checksum different from the stored one; matching checksums leave it out of the
                // result entirely.
                if (crc == null || !getCrcForNamedComponent(aliveCommand, component).equals(crc.getChecksum())) {
                    Debug.i("Requires fetching new \"" + component + "\" names");
                    result.addAll(
                            Arrays.asList(getBlocksForNamedComponent(component))
                    );
                }
            }

            // Inputs get the same check under the INPUTS key; troubles are decided separately by
            // troublesNeedRefreshing.
            final Crc crc = findCrc(centralId, CacheKey.INPUTS);
            if (crc == null || !getCrcForCacheKey(aliveCommand, CacheKey.INPUTS).equals(crc.getChecksum())) {
                Debug.i("Requires fetching new \"" + CacheKey.INPUTS + "\" names");
                result.addAll(
                        Arrays.asList(getBlocksForInputs())
                );
            }
        }

        return result;
    }

    /**
     * Method for determining whether troubles need refreshing.
     */
    public Pair<Boolean, String> troublesNeedRefreshing(long centralId, CentralAliveCommand aliveCommand) {
        if (aliveCommand == null || !aliveCommand.getProtocol().atLeast(Protocol.Version.V1_01)) {
            // no CRCs, no cache - fetch everything
            Debug.i("Requires fetching new troubles");
            // The null second value means there is no checksum to store, which makes saveTroubles
            // drop any stored TROUBLES Crc row.
            return Pair.create(true, null);
        } else {
            // we have 1.01+ protocol, can do smarter cache refreshing
            final Crc crc = findCrc(centralId, CacheKey.TROUBLES);
            if (crc == null || !crc.getChecksum().equals(aliveCommand.getTroubleCrc())) {
                Debug.i("Requires fetching new troubles");
                // Returns the central's new checksum so it can be passed to saveTroubles, which
                // records it after replacing the rows.
                return Pair.create(true, aliveCommand.getTroubleCrc());
            } else {
                // The checksum matches: no fetch is needed and there is nothing to store.
                return Pair.create(false, null);
            }
        }
    }

    /**
     * Replaces the cached names for one component and records its checksum. It does nothing when
     * the alive command is null or reports no checksum for the component, so such names are never
     * cached and are requested again on the next check.
     */
    public void saveNamed(long centralId, CentralAliveCommand aliveCommand,
                           NamedComponent component, List<? extends CentralComponent> list) {
        final String crcChecksum = getCrcForNamedComponent(aliveCommand, component);
        if (crcChecksum != null) {
            try {
                app.getDao().getDatabase().beginTransaction();
                // Reuses the existing Crc row when there is one, so its id and the names keyed to
                // it stay stable; a new row has a null id until it is stored.
                final Crc crc = findOrCreateCrc(centralId, component);
                // Only an already stored Crc row can have names pointing at it, so the delete is
                // skipped for a new one.
                if (crc.getId() != null) {
                    // remove names for old crc
                    app.getDao().getNameDao().queryBuilder()
                            .where(NameDao.Properties.CrcId.eq(crc.getId()))
                            .buildDelete().executeDeleteWithoutDetachingEntities();
                }
                crc.setChecksum(crcChecksum);
                // The Crc row is written before the names so that crc.getId() holds the key each
                // Name refers to.
                app.getDao().insertOrReplace(crc);

                for (int i = 0; i < list.size(); i++) {
                    // i becomes the Name number, so getSingleName with number 2 returns the third
                    // element of list.
                    app.getDao().insert(new Name(null, list.get(i).name, i, crc.getId()));
                }
                // Without this call endTransaction rolls back, so an exception anywhere above
                // leaves the old names and checksum in place.
                app.getDao().getDatabase().setTransactionSuccessful();
            } finally {
                app.getDao().getDatabase().endTransaction();
            }
        }
    }

    /**
     * Follows the same flow as saveNamed, but under the INPUTS key; inputs carry the central id
     * instead of a Crc id, so old rows are deleted by central.
     */
    public void saveInputs(long centralId, CentralAliveCommand aliveCommand,
                           List<? extends pl.bralelix.versacontrol.central.Input> list) {
        final String crcChecksum = getCrcForCacheKey(aliveCommand, CacheKey.INPUTS);
        if (crcChecksum != null) {
            try {
                app.getDao().getDatabase().beginTransaction();
                final Crc crc = findOrCreateCrc(centralId, CacheKey.INPUTS);
                if (crc.getId() != null) {
                    // remove inputs for this central
                    app.getDao().getInputDao().queryBuilder()
                            .where(InputDao.Properties.CentralId.eq(centralId))
                            .buildDelete().executeDeleteWithoutDetachingEntities();
                }
                crc.setChecksum(crcChecksum);
                app.getDao().insertOrReplace(crc);

                for (int i = 0; i < list.size(); i++) {
                    pl.bralelix.versacontrol.central.Input componentInput = list.get(i);
                    // Copies each fetched input into a database row tied to centralId and numbered
                    // by its list position i, starting at 0.
                    pl.bralelix.versacontrol.dao.Input dbInput = new pl.bralelix.versacontrol.dao.Input(
                            null,
                            componentInput.name,
                            i,
                            componentInput.exists,
                            componentInput.firstZone,
                            componentInput.secondZone,
                            componentInput.activeDay,
                            componentInput.activeNight,
                            centralId
                    );
                    app.getDao().insert(dbInput);
                }
                app.getDao().getDatabase().setTransactionSuccessful();
            } finally {
                app.getDao().getDatabase().endTransaction();
            }
        }
    }

    /**
     * Unlike the other save methods, this one replaces the troubles even when the checksum is
     * null; trCrc is the second value returned by troublesNeedRefreshing.
     */
    public void saveTroubles(long centralId, List<Trouble> list, String trCrc) {
        app.getDao().getDatabase().beginTransaction();
        try {
            Crc crc = findOrCreateCrc(centralId, CacheKey.TROUBLES);
            // A null checksum deletes any stored TROUBLES row, so the next troublesNeedRefreshing
            // call asks for a refetch instead of trusting these rows.
            if (trCrc != null) {
                crc.setChecksum(trCrc);
                app.getDao().insertOrReplace(crc);
            } else if (crc.getId() != null) {
                crc.delete();
            }

            // NOTE: we have to remove old ones first!
            app.getDao().getTroubleDao().queryBuilder()
                    .where(TroubleDao.Properties.CentralId.eq(centralId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();

            // Entities are inserted as passed in; getAllTroubles finds them only if they carry
            // this centralId.
            for (Trouble t : list) {
                app.getDao().insert(t);
            }
            app.getDao().getDatabase().setTransactionSuccessful();
        } finally {
            app.getDao().getDatabase().endTransaction();
        }
    }

    /**
     * key is a NamedComponent or a CacheKey; its constant name together with the central id
     * selects at most one Crc row.
     */
    private Crc findCrc(long centralId, Object key) {
        return app.getDao().getCrcDao().queryBuilder()
                .where(
                        CrcDao.Properties.Name.eq(key.toString()),
                        CrcDao.Properties.CentralId.eq(centralId)
                )
                .unique();
    }

    /**
     * When no row exists, returns an unsaved Crc with a null id and a null checksum; the caller
     * sets the checksum and stores it.
     */
    private Crc findOrCreateCrc(long centralId, Object key) {
        Crc crc = findCrc(centralId, key);
        if (crc == null) {
            crc = new Crc(null, key.toString(), null, centralId);
        }
        return crc;
    }

    /**
     * Fixed block numbers to request for each component; a new NamedComponent constant needs a
     * case here and in getCrcForNamedComponent, or the default throws.
     */
    private Integer[] getBlocksForNamedComponent(NamedComponent component) {
        switch (component) {
            case USERS:
                return new Integer[] { 0x31f0, 0x121f0, 0x21110 };
            case OUTPUTS:
                return new Integer[] { 0x509c0 };
            case ZONES:
                return new Integer[] { 0x5C920 };
            case EXPANDERS:
                return new Integer[] { 0x5E9C0, 0x6A9C0 };
            case PHONES:
                return new Integer[] { 0x76980 };
            case TIMERS:
                return new Integer[] { 0x7E940 };
            default:
                throw new IllegalArgumentException("Unrecognized component type.");
        }
    }

    /**
     * Input names span these four blocks, which are always requested together.
     */
    private Integer[] getBlocksForInputs() {
        return new Integer[] { 0x221f0, 0x311f0, 0x401f0, 0x4f118 };
    }

    /**
     * Maps a component to the checksum the central reported in its alive command, or null when
     * there is no command.
     */
    private String getCrcForNamedComponent(CentralAliveCommand aliveCommand, NamedComponent component) {
        if (aliveCommand == null) {
            return null;
        }
        switch (component) {
            case USERS:
                return aliveCommand.getUserCrc();
            case OUTPUTS:
                return aliveCommand.getOutputCrc();
            case ZONES:
                return aliveCommand.getZoneCrc();
            case EXPANDERS:
                return aliveCommand.getExpanderCrc();
            case PHONES:
                return aliveCommand.getPhoneCrc();
            case TIMERS:
                return aliveCommand.getTimerCrc();
            default:
                throw new IllegalArgumentException("Unrecognized component type.");
        }
    }

    /**
     * Same mapping as getCrcForNamedComponent, for the caches that have no name list.
     */
    private String getCrcForCacheKey(CentralAliveCommand aliveCommand, CacheKey key) {
        if (aliveCommand == null) {
            return null;
        }
        switch (key) {
            case TROUBLES:
                return aliveCommand.getTroubleCrc();
            case INPUTS:
                return aliveCommand.getInputCrc();
            default:
                throw new IllegalArgumentException("Unrecognized cache key.");
        }
    }

}
