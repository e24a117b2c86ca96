/*
 * Maps Event objects to and from the EVENT table for greenDAO. Properties fixes each field's
 * column name and zero-based ordinal, and createTable, bindValues and both readEntity methods rely
 * on that same column order, so a column added or moved must change in each of them. Inserts and
 * updates go through bindValues and loads through readEntity; after an insert,
 * updateKeyAfterInsert stores the new row id on the entity. _queryCentral_EventList serves the
 * events belonging to one Central.
 */
package pl.bralelix.versacontrol.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "EVENT".
*/
public class EventDao extends AbstractDao<Event, Long> {

    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal is the column's index in the table and in cursors, one less than its bind
         * index: CentralId has ordinal 11 and binds as parameter 12.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Address = new Property(1, int.class, "address", false, "ADDRESS");
        public final static Property Source = new Property(2, Integer.class, "source", false, "SOURCE");
        public final static Property Code = new Property(3, Integer.class, "code", false, "CODE");
        public final static Property Restore = new Property(4, Boolean.class, "restore", false, "RESTORE");
        public final static Property IsBeingDownloaded = new Property(5, Boolean.class, "isBeingDownloaded", false, "IS_BEING_DOWNLOADED");
        public final static Property Zone = new Property(6, Integer.class, "zone", false, "ZONE");
        public final static Property Millis = new Property(7, Long.class, "millis", false, "MILLIS");
        public final static Property S1 = new Property(8, Integer.class, "s1", false, "S1");
        public final static Property S2 = new Property(9, Integer.class, "s2", false, "S2");
        public final static Property Ip = new Property(10, String.class, "ip", false, "IP");
        public final static Property CentralId = new Property(11, long.class, "centralId", false, "CENTRAL_ID");
    }

    /**
     * Built once on first use and reused for every later central lookup.
     */
    private Query<Event> central_EventListQuery;

    public EventDao(DaoConfig config) {
        super(config);
    }
    
    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement adds IF NOT EXISTS, so running it on a database that
        // already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"EVENT\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ADDRESS\" INTEGER NOT NULL ," + // 1: address
                "\"SOURCE\" INTEGER," + // 2: source
                "\"CODE\" INTEGER," + // 3: code
                "\"RESTORE\" INTEGER," + // 4: restore
                "\"IS_BEING_DOWNLOADED\" INTEGER," + // 5: isBeingDownloaded
                "\"ZONE\" INTEGER," + // 6: zone
                "\"MILLIS\" INTEGER," + // 7: millis
                "\"S1\" INTEGER," + // 8: s1
                "\"S2\" INTEGER," + // 9: s2
                "\"IP\" TEXT," + // 10: ip
                "\"CENTRAL_ID\" INTEGER NOT NULL );"); // 11: centralId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Event entity) {
        // The statement is reused across entities; clearing first makes any parameter skipped
        // below for a null field bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves the _id parameter NULL, which lets SQLite assign a new row id on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getAddress());
 
        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(3, source);
        }
 
        Integer code = entity.getCode();
        if (code != null) {
            stmt.bindLong(4, code);
        }
 
        Boolean restore = entity.getRestore();
        if (restore != null) {
            // Booleans are stored as 1 or 0 in INTEGER columns; the readers turn any nonzero value
            // back into true.
            stmt.bindLong(5, restore ? 1L: 0L);
        }
 
        Boolean isBeingDownloaded = entity.getIsBeingDownloaded();
        if (isBeingDownloaded != null) {
            stmt.bindLong(6, isBeingDownloaded ? 1L: 0L);
        }
 
        Integer zone = entity.getZone();
        if (zone != null) {
            stmt.bindLong(7, zone);
        }
 
        Long millis = entity.getMillis();
        if (millis != null) {
            stmt.bindLong(8, millis);
        }
 
        Integer s1 = entity.getS1();
        if (s1 != null) {
            stmt.bindLong(9, s1);
        }
 
        Integer s2 = entity.getS2();
        if (s2 != null) {
            stmt.bindLong(10, s2);
        }
 
        String ip = entity.getIp();
        if (ip != null) {
            stmt.bindString(11, ip);
        }
        // centralId is a primitive and its column is NOT NULL, so it is bound without a null
        // check; an unset value binds as 0.
        stmt.bindLong(12, entity.getCentralId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns start in the row, so the same reader works
        // when the cursor holds other columns first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Event readEntity(Cursor cursor, int offset) {
        Event entity = new Event(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // address
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // source
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // code
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // restore
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // isBeingDownloaded
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // zone
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // millis
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // s1
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // s2
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // ip
            cursor.getLong(offset + 11) // centralId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // Refills an existing object in place using the same column mapping as the
        // constructor-based reader, overwriting every field including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAddress(cursor.getInt(offset + 1));
        entity.setSource(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setCode(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setRestore(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setIsBeingDownloaded(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setZone(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setMillis(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setS1(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setS2(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setIp(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCentralId(cursor.getLong(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Event entity, long rowId) {
        // The _id column is declared INTEGER PRIMARY KEY, which SQLite makes the row id, so the
        // row id returned by the insert is the entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Event entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** Internal query to resolve the "eventList" to-many relationship of Central. */
    public List<Event> _queryCentral_EventList(long centralId) {
        // The lock lets only one thread build the shared query; eq(null) just reserves parameter
        // 0, which setParameter fills below.
        synchronized (this) {
            if (central_EventListQuery == null) {
                QueryBuilder<Event> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.CentralId.eq(null));
                central_EventListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a per-thread copy, so setting the parameter here does not disturb
        // the same query on another thread. Example: centralId 7 lists every EVENT row whose
        // CENTRAL_ID is 7.
        Query<Event> query = central_EventListQuery.forCurrentThread();
        query.setParameter(0, centralId);
        return query.list();
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
