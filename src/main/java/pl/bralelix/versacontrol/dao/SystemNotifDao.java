/*
 * Maps SystemNotif objects to the five-column SYSTEM_NOTIF table for greenDAO's AbstractDao.
 * bindValues fills statement slots 1 to 5 in column order and skips any null field, the readEntity
 * methods rebuild the object from cursor columns offset to offset+4, and the key hooks keep the
 * Long id equal to the SQLite row id. Unlike NotifDao it has no relationship query, since the
 * table holds no id of another entity.
 */
package pl.bralelix.versacontrol.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "SYSTEM_NOTIF".
*/
public class SystemNotifDao extends AbstractDao<SystemNotif, Long> {

    public static final String TABLENAME = "SYSTEM_NOTIF";

    /**
     * Properties of entity SystemNotif.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 4 must stay in line with the CREATE TABLE column order and the cursor
         * offsets below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Millis = new Property(3, Long.class, "millis", false, "MILLIS");
        public final static Property CreatedAt = new Property(4, java.util.Date.class, "createdAt", false, "CREATED_AT");
    }

    public SystemNotifDao(DaoConfig config) {
        super(config);
    }
    
    public SystemNotifDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column is NOT NULL, so a row with only an id is valid; _id as INTEGER PRIMARY KEY
        // gets a fresh row id when left unbound.
        db.execSQL("CREATE TABLE " + constraint + "\"SYSTEM_NOTIF\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TEXT\" TEXT," + // 1: text
                "\"TITLE\" TEXT," + // 2: title
                "\"MILLIS\" INTEGER," + // 3: millis
                "\"CREATED_AT\" INTEGER);"); // 4: createdAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SYSTEM_NOTIF\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SystemNotif entity) {
        // The statement is reused, so clearing first makes every slot skipped for a null field
        // bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        Long millis = entity.getMillis();
        if (millis != null) {
            stmt.bindLong(4, millis);
        }
 
        java.util.Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            // createdAt goes in as getTime(), milliseconds since the epoch, and readEntity turns
            // that number back into a Date.
            stmt.bindLong(5, createdAt.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key at the caller's offset, so these columns can sit after others in a wider
        // cursor; a NULL key becomes null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SystemNotif readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first so that a NULL column turns into a null field
        // rather than a number or Date.
        SystemNotif entity = new SystemNotif(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // text
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // millis
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)) // createdAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SystemNotif entity, int offset) {
        // Refills an existing object in place with the same column mapping as the method above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMillis(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setCreatedAt(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SystemNotif entity, long rowId) {
        // Copies SQLite's row id into the entity after insert so later updates and deletes reach
        // that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SystemNotif entity) {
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
