/*
 * Maps Name objects to the four-column NAME table for greenDAO's AbstractDao, which drives
 * inserts, updates and loads through the hooks below. bindValues copies fields into statement
 * slots 1 to 4 in column order, the two readEntity methods read columns offset to offset+3 back,
 * and readKey, getKey and updateKeyAfterInsert keep the Long id equal to the SQLite row id.
 */
package pl.bralelix.versacontrol.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "NAME".
*/
public class NameDao extends AbstractDao<Name, Long> {

    public static final String TABLENAME = "NAME";

    /**
     * Properties of entity Name.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 3 must match the column order in createTable and the cursor offsets used
         * below; the last argument is the SQL column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Number = new Property(2, int.class, "number", false, "NUMBER");
        public final static Property CrcId = new Property(3, long.class, "crcId", false, "CRC_ID");
    }

    public NameDao(DaoConfig config) {
        super(config);
    }
    
    public NameDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite gives a row a new id when no value is bound for
        // it; NUMBER and CRC_ID are NOT NULL to fit their primitive fields.
        db.execSQL("CREATE TABLE " + constraint + "\"NAME\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"NUMBER\" INTEGER NOT NULL ," + // 2: number
                "\"CRC_ID\" INTEGER NOT NULL );"); // 3: crcId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NAME\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Name entity) {
        // The statement is reused between entities; clearing first makes each skipped slot bind as
        // NULL instead of keeping the previous entity's id or name.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 unbound, so an insert gets a fresh row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        // number and crcId are primitives and always bound, so a Name whose number was never set
        // is stored as 0.
        stmt.bindLong(3, entity.getNumber());
        stmt.bindLong(4, entity.getCrcId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this row's columns start anywhere in a wider cursor; a NULL key becomes
        // null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Name readEntity(Cursor cursor, int offset) {
        Name entity = new Name(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.getInt(offset + 2), // number
            cursor.getLong(offset + 3) // crcId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Name entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNumber(cursor.getInt(offset + 2));
        entity.setCrcId(cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Name entity, long rowId) {
        // After insert the SQLite row id becomes the entity's id, so later updates and deletes
        // find the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Name entity) {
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
    
}
