/*
 * Maps Trouble objects to the TROUBLE table for greenDAO's AbstractDao and looks up every trouble
 * stored for one Central. bindValues writes statement slots 1 to 5 in column order, binding the
 * primitive number and centralId always and the id, idx and text only when set; readEntity reads
 * columns offset to offset+4 back. The Central lookup query is built once under the DAO's lock,
 * kept in a field, and copied per thread before each use.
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
 * DAO for table "TROUBLE".
*/
public class TroubleDao extends AbstractDao<Trouble, Long> {

    public static final String TABLENAME = "TROUBLE";

    /**
     * Properties of entity Trouble.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 4 must match the CREATE TABLE column order and the cursor offsets below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Number = new Property(1, int.class, "number", false, "NUMBER");
        public final static Property Idx = new Property(2, String.class, "idx", false, "IDX");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
        public final static Property CentralId = new Property(4, long.class, "centralId", false, "CENTRAL_ID");
    }

    /**
     * Stays null until the first _queryCentral_TroubleList call builds it; later calls reuse it.
     */
    private Query<Trouble> central_TroubleListQuery;

    public TroubleDao(DaoConfig config) {
        super(config);
    }
    
    public TroubleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NUMBER and CENTRAL_ID are NOT NULL to fit their primitive fields; IDX and TEXT may be
        // NULL, and _id gets a fresh row id when left unbound.
        db.execSQL("CREATE TABLE " + constraint + "\"TROUBLE\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NUMBER\" INTEGER NOT NULL ," + // 1: number
                "\"IDX\" TEXT," + // 2: idx
                "\"TEXT\" TEXT," + // 3: text
                "\"CENTRAL_ID\" INTEGER NOT NULL );"); // 4: centralId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TROUBLE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Trouble entity) {
        // Clearing the reused statement first means a null idx or text binds as NULL instead of
        // the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // number is a primitive int and always bound, so a Trouble whose number was never set is
        // stored as 0.
        stmt.bindLong(2, entity.getNumber());
 
        String idx = entity.getIdx();
        if (idx != null) {
            stmt.bindString(3, idx);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
        stmt.bindLong(5, entity.getCentralId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Trouble readEntity(Cursor cursor, int offset) {
        // NUMBER and CENTRAL_ID are read without a NULL check since their columns are NOT NULL.
        Trouble entity = new Trouble(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // number
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // idx
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // text
            cursor.getLong(offset + 4) // centralId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Trouble entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNumber(cursor.getInt(offset + 1));
        entity.setIdx(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCentralId(cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Trouble entity, long rowId) {
        // After insert the SQLite row id becomes the entity id, which later updates and deletes
        // use.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Trouble entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** Internal query to resolve the "troubleList" to-many relationship of Central. */
    public List<Trouble> _queryCentral_TroubleList(long centralId) {
        // Only the one-time build is locked, so concurrent first calls still create a single
        // shared query.
        synchronized (this) {
            if (central_TroubleListQuery == null) {
                QueryBuilder<Trouble> queryBuilder = queryBuilder();
                // eq(null) creates parameter 0 as a placeholder; setParameter below fills in the
                // centralId of each call.
                queryBuilder.where(Properties.CentralId.eq(null));
                central_TroubleListQuery = queryBuilder.build();
            }
        }
        // The per-thread copy keeps this thread's parameter from touching a query another thread
        // is running; for centralId 3 the result is all TROUBLE rows with CENTRAL_ID 3, in no
        // order fixed here.
        Query<Trouble> query = central_TroubleListQuery.forCurrentThread();
        query.setParameter(0, centralId);
        return query.list();
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
