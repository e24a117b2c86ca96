/*
 * Maps Central entities to the CENTRAL table in the same way as the other DAOs: it creates and
 * drops the table, binds fields to statement parameters, rebuilds entities from rows, and writes
 * the row id back after insert. It keeps the DaoSession, hands it to each attached Central, and
 * uses it to reach the Event and Version DAOs. Beyond plain loads it offers a deep load: one
 * SELECT that left-joins the latest event and the panel and module versions. The result row is
 * then read back one column group at a time, in the same order the SELECT lists the groups.
 */
package pl.bralelix.versacontrol.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

/** 
 * DAO for table "CENTRAL".
*/
public class CentralDao extends AbstractDao<Central, Long> {

    public static final String TABLENAME = "CENTRAL";

    /**
     * Properties of entity Central.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Column positions run from 0 to 16. bindValues binds each column at its position plus
         * one, and readEntity reads it at offset plus position; for example, Number at 11 is bound
         * at 12 and read from offset + 11.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Mac = new Property(2, String.class, "mac", false, "MAC");
        public final static Property Code = new Property(3, String.class, "code", false, "CODE");
        public final static Property User = new Property(4, String.class, "user", false, "USER");
        public final static Property Icon = new Property(5, int.class, "icon", false, "ICON");
        /**
         * Boxed Boolean, so the column can hold NULL as a third state besides 1 and 0, unlike
         * SynchronizedWithNotificationsServer, which is NOT NULL.
         */
        public final static Property FetchedAllEvents = new Property(6, Boolean.class, "fetchedAllEvents", false, "FETCHED_ALL_EVENTS");
        public final static Property Push = new Property(7, Boolean.class, "push", false, "PUSH");
        public final static Property PushFilters = new Property(8, String.class, "pushFilters", false, "PUSH_FILTERS");
        public final static Property SynchronizedWithNotificationsServer = new Property(9, boolean.class, "synchronizedWithNotificationsServer", false, "SYNCHRONIZED_WITH_NOTIFICATIONS_SERVER");
        public final static Property NotificationsDisabled = new Property(10, Boolean.class, "notificationsDisabled", false, "NOTIFICATIONS_DISABLED");
        public final static Property Number = new Property(11, long.class, "number", false, "NUMBER");
        public final static Property PanelTypeCode = new Property(12, Integer.class, "panelTypeCode", false, "PANEL_TYPE_CODE");
        public final static Property LangCode = new Property(13, Integer.class, "langCode", false, "LANG_CODE");
        /**
         * Holds the _id of an EVENT row, and the deep select joins on it; PanelVersionId and
         * ModuleVersionId do the same for two VERSION rows.
         */
        public final static Property LatestEventId = new Property(14, Long.class, "latestEventId", false, "LATEST_EVENT_ID");
        public final static Property PanelVersionId = new Property(15, Long.class, "panelVersionId", false, "PANEL_VERSION_ID");
        public final static Property ModuleVersionId = new Property(16, Long.class, "moduleVersionId", false, "MODULE_VERSION_ID");
    }

    /**
     * Set only by the two-argument constructor; attachEntity and the deep load both read it, so a
     * DAO built with the one-argument constructor has none.
     */
    private DaoSession daoSession;

    public CentralDao(DaoConfig config) {
        super(config);
    }
    
    public CentralDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only ICON, SYNCHRONIZED_WITH_NOTIFICATIONS_SERVER and NUMBER are NOT NULL, matching the
        // primitive fields; apart from _id, the other columns may hold NULL, which reads back as
        // null.
        db.execSQL("CREATE TABLE " + constraint + "\"CENTRAL\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"MAC\" TEXT," + // 2: mac
                "\"CODE\" TEXT," + // 3: code
                "\"USER\" TEXT," + // 4: user
                "\"ICON\" INTEGER NOT NULL ," + // 5: icon
                "\"FETCHED_ALL_EVENTS\" INTEGER," + // 6: fetchedAllEvents
                "\"PUSH\" INTEGER," + // 7: push
                "\"PUSH_FILTERS\" TEXT," + // 8: pushFilters
                "\"SYNCHRONIZED_WITH_NOTIFICATIONS_SERVER\" INTEGER NOT NULL ," + // 9: synchronizedWithNotificationsServer
                "\"NOTIFICATIONS_DISABLED\" INTEGER," + // 10: notificationsDisabled
                "\"NUMBER\" INTEGER NOT NULL ," + // 11: number
                "\"PANEL_TYPE_CODE\" INTEGER," + // 12: panelTypeCode
                "\"LANG_CODE\" INTEGER," + // 13: langCode
                "\"LATEST_EVENT_ID\" INTEGER," + // 14: latestEventId
                "\"PANEL_VERSION_ID\" INTEGER," + // 15: panelVersionId
                "\"MODULE_VERSION_ID\" INTEGER);"); // 16: moduleVersionId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CENTRAL\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Central entity) {
        // Clearing first matters because the statement is reused: any nullable field skipped below
        // is then stored as NULL rather than as a value left over from an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound, so SQLite picks the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(3, mac);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(4, code);
        }
 
        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(5, user);
        }
        stmt.bindLong(6, entity.getIcon());
 
        // A null Boolean skips the bind, so the column stays NULL; true and false become 1 and 0.
        Boolean fetchedAllEvents = entity.getFetchedAllEvents();
        if (fetchedAllEvents != null) {
            stmt.bindLong(7, fetchedAllEvents ? 1L: 0L);
        }
 
        Boolean push = entity.getPush();
        if (push != null) {
            stmt.bindLong(8, push ? 1L: 0L);
        }
 
        String pushFilters = entity.getPushFilters();
        if (pushFilters != null) {
            stmt.bindString(9, pushFilters);
        }
        stmt.bindLong(10, entity.getSynchronizedWithNotificationsServer() ? 1L: 0L);
 
        Boolean notificationsDisabled = entity.getNotificationsDisabled();
        if (notificationsDisabled != null) {
            stmt.bindLong(11, notificationsDisabled ? 1L: 0L);
        }
        // number is a primitive long and is always bound, so this column never ends up NULL.
        stmt.bindLong(12, entity.getNumber());
 
        Integer panelTypeCode = entity.getPanelTypeCode();
        if (panelTypeCode != null) {
            stmt.bindLong(13, panelTypeCode);
        }
 
        Integer langCode = entity.getLangCode();
        if (langCode != null) {
            stmt.bindLong(14, langCode);
        }
 
        Long latestEventId = entity.getLatestEventId();
        if (latestEventId != null) {
            stmt.bindLong(15, latestEventId);
        }
 
        Long panelVersionId = entity.getPanelVersionId();
        if (panelVersionId != null) {
            stmt.bindLong(16, panelVersionId);
        }
 
        Long moduleVersionId = entity.getModuleVersionId();
        if (moduleVersionId != null) {
            stmt.bindLong(17, moduleVersionId);
        }
    }

    @Override
    protected void attachEntity(Central entity) {
        // After the base class registers the entity, gives it this DAO's session so the entity
        // holds the same session as the DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Central readEntity(Cursor cursor, int offset) {
        // A nullable boolean comes back as null for a NULL column and otherwise as true for any
        // nonzero value, so all three states written by bindValues survive a round trip.
        Central entity = new Central(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mac
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // code
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // user
            cursor.getInt(offset + 5), // icon
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // fetchedAllEvents
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // push
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pushFilters
            cursor.getShort(offset + 9) != 0, // synchronizedWithNotificationsServer
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // notificationsDisabled
            cursor.getLong(offset + 11), // number
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // panelTypeCode
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // langCode
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // latestEventId
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // panelVersionId
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16) // moduleVersionId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Central entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMac(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUser(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIcon(cursor.getInt(offset + 5));
        entity.setFetchedAllEvents(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setPush(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setPushFilters(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSynchronizedWithNotificationsServer(cursor.getShort(offset + 9) != 0);
        entity.setNotificationsDisabled(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setNumber(cursor.getLong(offset + 11));
        entity.setPanelTypeCode(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setLangCode(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setLatestEventId(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setPanelVersionId(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setModuleVersionId(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Central entity, long rowId) {
        // Writes the assigned row id into the entity so it has its key once inserted.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Central entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Cached deep SELECT text, built on the first call to getSelectDeep and reused after that.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            // Column lists are appended in the order Central, Event, panel Version, module
            // Version. loadCurrentDeep reads them at offsets in exactly this order, so changing
            // one requires changing the other.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getEventDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getVersionDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getVersionDao().getAllColumns());
            builder.append(" FROM CENTRAL T");
            // LEFT JOIN keeps the Central row even when a reference is NULL or matches no row; the
            // joined columns then come back NULL.
            builder.append(" LEFT JOIN EVENT T0 ON T.\"LATEST_EVENT_ID\"=T0.\"_id\"");
            builder.append(" LEFT JOIN VERSION T1 ON T.\"PANEL_VERSION_ID\"=T1.\"_id\"");
            builder.append(" LEFT JOIN VERSION T2 ON T.\"MODULE_VERSION_ID\"=T2.\"_id\"");
            // The trailing space lets callers append a WHERE clause directly, as loadDeep does.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Central loadCurrentDeep(Cursor cursor, boolean lock) {
        // The Central's own columns start at 0, and lock is passed through to the base loader.
        Central entity = loadCurrent(cursor, 0, lock);
        // Event columns start right after all Central columns; Central has 17 columns, so the
        // Event group starts at 17.
        int offset = getAllColumns().length;

        // Reads the joined Event starting at the current offset and sets the result on the entity
        // as it is.
        Event latestEvent = loadCurrentOther(daoSession.getEventDao(), cursor, offset);
        entity.setLatestEvent(latestEvent);
        offset += daoSession.getEventDao().getAllColumns().length;

        Version panelVersion = loadCurrentOther(daoSession.getVersionDao(), cursor, offset);
        entity.setPanelVersion(panelVersion);
        // Each group starts at the previous group's start plus that group's column count. Both
        // Version groups use the same count because both come from the VersionDao.
        offset += daoSession.getVersionDao().getAllColumns().length;

        Version moduleVersion = loadCurrentOther(daoSession.getVersionDao(), cursor, offset);
        entity.setModuleVersion(moduleVersion);

        return entity;    
    }

    public Central loadDeep(Long key) {
        // Deep loading by key needs a single-column primary key, which is checked before the query
        // is built.
        assertSinglePk();
        // A null key returns null without running a query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the primary-key equality with a parameter placeholder, which is filled from
        // keyArray below.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key goes in as a string argument, the only form rawQuery accepts for its arguments.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // An empty cursor means no Central has that key, so null is returned.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed in every case, including the early null return and the
            // exception.
            cursor.close();
        }
    }
    
}
