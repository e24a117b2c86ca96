/*
 * Maps Crc entities to the CRC table: it creates and drops the table, binds the four fields to
 * statement parameters, rebuilds entities from rows, and writes the row id back after insert. It
 * keeps the DaoSession and hands it to every attached Crc, which lets that Crc's delete, update
 * and refresh calls reach this DAO. It also lists all Crc rows of one central.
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
 * DAO for table "CRC".
*/
public class CrcDao extends AbstractDao<Crc, Long> {

    public static final String TABLENAME = "CRC";

    /**
     * Properties of entity Crc.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Positions run from 0 to 3; each column is bound at its position plus one and read at
         * offset plus position, so CentralId at 3 is bound at index 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Checksum = new Property(2, String.class, "checksum", false, "CHECKSUM");
        public final static Property CentralId = new Property(3, long.class, "centralId", false, "CENTRAL_ID");
    }

    /**
     * Set only by the two-argument constructor and passed to entities in attachEntity.
     */
    private DaoSession daoSession;

    private Query<Crc> central_CrcListQuery;

    public CrcDao(DaoConfig config) {
        super(config);
    }
    
    public CrcDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only CENTRAL_ID is NOT NULL, matching the primitive centralId; name and checksum may be
        // NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"CRC\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"CHECKSUM\" TEXT," + // 2: checksum
                "\"CENTRAL_ID\" INTEGER NOT NULL );"); // 3: centralId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CRC\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Crc entity) {
        // Cleared first because the statement is reused, so a null name or checksum skipped below
        // is stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound, and SQLite assigns the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String checksum = entity.getChecksum();
        if (checksum != null) {
            stmt.bindString(3, checksum);
        }
        stmt.bindLong(4, entity.getCentralId());
    }

    @Override
    protected void attachEntity(Crc entity) {
        // Crc.__setDaoSession looks up this DAO through the session; without it, the entity's
        // delete, update and refresh throw DaoException.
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
    public Crc readEntity(Cursor cursor, int offset) {
        Crc entity = new Crc(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // checksum
            cursor.getLong(offset + 3) // centralId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Crc entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setChecksum(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCentralId(cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Crc entity, long rowId) {
        // Stores the assigned row id in the entity so it has its key after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Crc entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** Internal query to resolve the "crcList" to-many relationship of Central. */
    public List<Crc> _queryCentral_CrcList(long centralId) {
        // The query is built once under the DAO's lock and reused on later calls.
        synchronized (this) {
            if (central_CrcListQuery == null) {
                QueryBuilder<Crc> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, which is set to the central id on
                // each call. No ordering is added, so rows come back in whatever order SQLite
                // returns them.
                queryBuilder.where(Properties.CentralId.eq(null));
                central_CrcListQuery = queryBuilder.build();
            }
        }
        // A per-thread copy, so setting the parameter does not affect the query another thread is
        // running.
        Query<Crc> query = central_CrcListQuery.forCurrentThread();
        query.setParameter(0, centralId);
        return query.list();
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
