/*
 * Maps Input objects to and from the INPUT table for greenDAO, using one column order shared by
 * Properties, createTable, bindValues and both readers. Unlike EventDao, every column except _id
 * is NOT NULL, so apart from the id nothing is null-checked on write or read. Inserts fill the
 * entity's id from the new row id, and _queryCentral_InputList lists the inputs whose centralId
 * matches one Central.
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
 * DAO for table "INPUT".
*/
public class InputDao extends AbstractDao<Input, Long> {

    public static final String TABLENAME = "INPUT";

    /**
     * Properties of entity Input.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals are zero-based cursor indexes and bind indexes are one higher, so CentralId at
         * ordinal 8 binds as parameter 9.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Number = new Property(2, int.class, "number", false, "NUMBER");
        /**
         * Stored under the column name EXISTS, an SQL keyword; the double quotes in createTable
         * let it serve as a column name.
         */
        public final static Property Exists = new Property(3, boolean.class, "exists", false, "EXISTS");
        public final static Property FirstZone = new Property(4, boolean.class, "firstZone", false, "FIRST_ZONE");
        public final static Property SecondZone = new Property(5, boolean.class, "secondZone", false, "SECOND_ZONE");
        public final static Property ActiveDay = new Property(6, boolean.class, "activeDay", false, "ACTIVE_DAY");
        public final static Property ActiveNight = new Property(7, boolean.class, "activeNight", false, "ACTIVE_NIGHT");
        public final static Property CentralId = new Property(8, long.class, "centralId", false, "CENTRAL_ID");
    }

    /**
     * Built the first time a central's inputs are requested, then reused.
     */
    private Query<Input> central_InputListQuery;

    public InputDao(DaoConfig config) {
        super(config);
    }
    
    public InputDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Each boolean column holds 1 or 0, and NOT NULL on all of them matches the primitive
        // fields, so a row with a NULL flag cannot be stored.
        db.execSQL("CREATE TABLE " + constraint + "\"INPUT\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT NOT NULL ," + // 1: name
                "\"NUMBER\" INTEGER NOT NULL ," + // 2: number
                "\"EXISTS\" INTEGER NOT NULL ," + // 3: exists
                "\"FIRST_ZONE\" INTEGER NOT NULL ," + // 4: firstZone
                "\"SECOND_ZONE\" INTEGER NOT NULL ," + // 5: secondZone
                "\"ACTIVE_DAY\" INTEGER NOT NULL ," + // 6: activeDay
                "\"ACTIVE_NIGHT\" INTEGER NOT NULL ," + // 7: activeNight
                "\"CENTRAL_ID\" INTEGER NOT NULL );"); // 8: centralId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"INPUT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Input entity) {
        // Clears values left from the previous entity bound to this reused statement, so an id
        // skipped below binds as NULL and SQLite assigns a new row id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getName());
        stmt.bindLong(3, entity.getNumber());
        // true binds 1 and false binds 0; the readers map any nonzero value back to true.
        stmt.bindLong(4, entity.getExists() ? 1L: 0L);
        stmt.bindLong(5, entity.getFirstZone() ? 1L: 0L);
        stmt.bindLong(6, entity.getSecondZone() ? 1L: 0L);
        stmt.bindLong(7, entity.getActiveDay() ? 1L: 0L);
        stmt.bindLong(8, entity.getActiveNight() ? 1L: 0L);
        stmt.bindLong(9, entity.getCentralId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns the id at the given column offset, or null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Input readEntity(Cursor cursor, int offset) {
        Input entity = new Input(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.getInt(offset + 2), // number
            cursor.getShort(offset + 3) != 0, // exists
            cursor.getShort(offset + 4) != 0, // firstZone
            cursor.getShort(offset + 5) != 0, // secondZone
            cursor.getShort(offset + 6) != 0, // activeDay
            cursor.getShort(offset + 7) != 0, // activeNight
            cursor.getLong(offset + 8) // centralId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Input entity, int offset) {
        // Overwrites every field of an existing object from the row, in the same column order as
        // the constructor-based reader.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setNumber(cursor.getInt(offset + 2));
        entity.setExists(cursor.getShort(offset + 3) != 0);
        entity.setFirstZone(cursor.getShort(offset + 4) != 0);
        entity.setSecondZone(cursor.getShort(offset + 5) != 0);
        entity.setActiveDay(cursor.getShort(offset + 6) != 0);
        entity.setActiveNight(cursor.getShort(offset + 7) != 0);
        entity.setCentralId(cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Input entity, long rowId) {
        // _id is INTEGER PRIMARY KEY, so SQLite's row id for the insert is the key copied onto the
        // entity.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Input entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** Internal query to resolve the "inputList" to-many relationship of Central. */
    public List<Input> _queryCentral_InputList(long centralId) {
        // The lock lets only one thread build the shared query; eq(null) just reserves parameter 0
        // for the central id.
        synchronized (this) {
            if (central_InputListQuery == null) {
                QueryBuilder<Input> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.CentralId.eq(null));
                central_InputListQuery = queryBuilder.build();
            }
        }
        // The per-thread copy keeps concurrent callers from overwriting each other's parameter;
        // for centralId 3 the result is every INPUT row with CENTRAL_ID 3.
        Query<Input> query = central_InputListQuery.forCurrentThread();
        query.setParameter(0, centralId);
        return query.list();
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
