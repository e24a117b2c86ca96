/*
 * Maps Version rows (id, major and minor numbers, compilation time) between the VERSION table and
 * entity objects for greenDAO's AbstractDao, which calls bindValues on insert or update and
 * readKey or readEntity on queries. Column positions are shared by the Properties ordinals, the
 * cursor offsets (ordinal added to offset) and the statement bind indexes (ordinal plus one), so
 * all three must change together. The compilation Date is kept as epoch milliseconds in an INTEGER
 * column.
 */
package pl.bralelix.versacontrol.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "VERSION".
*/
public class VersionDao extends AbstractDao<Version, Long> {

    public static final String TABLENAME = "VERSION";

    /**
     * Properties of entity Version.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true flag marks the primary key; ordinal 0 is cursor offset 0 and bind index 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Major = new Property(1, int.class, "major", false, "MAJOR");
        public final static Property Minor = new Property(2, int.class, "minor", false, "MINOR");
        public final static Property Compilation = new Property(3, java.util.Date.class, "compilation", false, "COMPILATION");
    }

    public VersionDao(DaoConfig config) {
        super(config);
    }
    
    public VersionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating the table again on an existing database does nothing
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"VERSION\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MAJOR\" INTEGER NOT NULL ," + // 1: major
                "\"MINOR\" INTEGER NOT NULL ," + // 2: minor
                "\"COMPILATION\" INTEGER);"); // 3: compilation
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VERSION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Version entity) {
        // The statement is reused between entities, so clearing matters: a null id or compilation
        // is simply not bound, and without the clear the previous entity's value would be written
        // instead of SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // With no id bound, SQLite chooses the row id itself and updateKeyAfterInsert copies
            // it back into the entity.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMajor());
        stmt.bindLong(3, entity.getMinor());
 
        java.util.Date compilation = entity.getCompilation();
        if (compilation != null) {
            // Stored as milliseconds since the epoch; readEntity turns it back into a Date with
            // new Date(long).
            stmt.bindLong(4, compilation.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read when the Version columns don't start at column 0 of the
        // cursor, as in a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Version readEntity(Cursor cursor, int offset) {
        Version entity = new Version(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // major
            cursor.getInt(offset + 2), // minor
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)) // compilation
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Version entity, int offset) {
        // Fills an existing object in place, with the same column mapping as the constructor form
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMajor(cursor.getInt(offset + 1));
        entity.setMinor(cursor.getInt(offset + 2));
        entity.setCompilation(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Version entity, long rowId) {
        // Called after an insert with SQLite's row id, e.g. 7, so entity.getId() returns 7 from
        // then on.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Version entity) {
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
