/*
 * Static helpers that run on a DaoSession to remove all of a central's data, or to seed or clear
 * its event rows. Each method wraps its work in one database transaction, so a failure part way
 * through leaves the data unchanged. deleteCentralWithAllData removes dependent rows before the
 * central itself and can renumber the centrals that remain.
 */
package pl.bralelix.versacontrol.helper;

import java.util.List;

import pl.bralelix.versacontrol.dao.CameraDao;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.CentralDao;
import pl.bralelix.versacontrol.dao.Crc;
import pl.bralelix.versacontrol.dao.CrcDao;
import pl.bralelix.versacontrol.dao.DaoSession;
import pl.bralelix.versacontrol.dao.Event;
import pl.bralelix.versacontrol.dao.EventDao;
import pl.bralelix.versacontrol.dao.InputDao;
import pl.bralelix.versacontrol.dao.NameDao;
import pl.bralelix.versacontrol.dao.NotifDao;
import pl.bralelix.versacontrol.dao.TroubleDao;

import ru.noties.debug.Debug;

/**
 * Auxiliary DAO methods.
 */
public class DatabaseHelper {

    /**
     * Remove central and all related data.
     *
     * @param adjustNumbers Whether to adjust central numbers (decrement) after this central
     */
    public static void deleteCentralWithAllData(DaoSession session, Central central, boolean adjustNumbers) {
        Debug.d("Removing central and all related data from DB");

        try {
            // Everything below runs in one transaction; if any step throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back the whole
            // deletion.
            session.getDatabase().beginTransaction();
            // first remove all dependent data for central
            session.getTroubleDao().queryBuilder()
                    .where(TroubleDao.Properties.CentralId.eq(central.getId()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            session.getNotifDao().queryBuilder()
                    .where(NotifDao.Properties.CentralId.eq(central.getId()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            session.getEventDao().queryBuilder()
                    .where(EventDao.Properties.CentralId.eq(central.getId()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            session.getCameraDao().queryBuilder()
                    .where(CameraDao.Properties.CentralId.eq(central.getId()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            session.getInputDao().queryBuilder()
                    .where(InputDao.Properties.CentralId.eq(central.getId()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            // remove versions
            if (central.getPanelVersion() != null) {
                // The version entities are reached through the central object, so they are deleted
                // one by one instead of by query.
                session.delete(central.getPanelVersion());
            }
            if (central.getModuleVersion() != null) {
                session.delete(central.getModuleVersion());
            }
            // remove names
            List<Crc> oldCrcs = session.getCrcDao().queryBuilder()
                    .where(CrcDao.Properties.CentralId.eq(central.getId()))
                    .list();
            // Names have no central id, only a Crc id, so each of the central's Crc rows is read
            // first to find its names, and then the Crc row itself is removed.
            for (Crc c : oldCrcs) {
                session.getNameDao().queryBuilder()
                        .where(NameDao.Properties.CrcId.eq(c.getId()))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                session.delete(c);
            }
            // remove central
            session.delete(central);

            // adjust central numbers to be consistent
            if (adjustNumbers) {
                // Closes the gap left by the deleted central: removing number 3 turns centrals 4
                // and 5 into 3 and 4. The number is bound as a parameter; only the column name is
                // joined into the SQL.
                session.getDatabase()
                        .execSQL("update CENTRAL set " + CentralDao.Properties.Number.columnName + " = " + CentralDao.Properties.Number.columnName + " - 1"
                                        + " where " + CentralDao.Properties.Number.columnName + " > ?",
                                new Object[] { central.getNumber() });
            }

            // The bulk deletes and the raw update bypass the session's cached entities, so the
            // session is cleared to keep later reads from returning stale or deleted objects.
            session.clear();

            session.getDatabase().setTransactionSuccessful();
        } finally {
            session.getDatabase().endTransaction();
        }
    }

    /**
     * Inserts 2047 "empty" events (no code) for the central, one per
     * event address.
     */
    public static void addEmptyEventsToCentral(DaoSession session, Central central) {
        session.getDatabase().beginTransaction();

        try {
            // Addresses start at 8 * 2048 = 16384 and step by 8, so i = 1 gives 16392 and the last
            // one, i = 2046, gives 32752.
            for (int i = 0; i < 2047; i++) {
                Event empty = new Event();
                empty.setAddress(8 * 2048 + 8 * i);
                empty.setCode(null);
                empty.setCentralId(central.getId());
                session.getEventDao().insert(empty);
            }

            session.getDatabase().setTransactionSuccessful();
        } finally {
            session.getDatabase().endTransaction();
        }
    }

    /**
     * Deletes every Event row of the central, including the empty ones that
     * addEmptyEventsToCentral inserts, in its own transaction.
     */
    public static void removeAllEventsForCentral(DaoSession session, Central central) {
        session.getDatabase().beginTransaction();

        try {
            session.getEventDao().queryBuilder()
                    .where(EventDao.Properties.CentralId.eq(central.getId())).buildDelete()
                    .executeDeleteWithoutDetachingEntities();

            session.getDatabase().setTransactionSuccessful();
        } finally {
            session.getDatabase().endTransaction();
        }
    }

}
