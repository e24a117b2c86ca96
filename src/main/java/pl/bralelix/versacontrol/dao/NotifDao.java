/*
 * Maps Notif objects to the NOTIF table for greenDAO's AbstractDao and answers the lookup of all
 * notifications that belong to one Central. Fields go into statement slots 1 to 5 in column order
 * and come back from cursor columns offset to offset+4; createdAt is stored as its epoch
 * millisecond value and rebuilt as a Date on read. The Central lookup query is built once, kept in
 * a field, and copied per thread before its parameter is set.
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
 * DAO for table "NOTIF".
*/
public class NotifDao extends AbstractDao<Notif, Long> {

    public static final String TABLENAME = "NOTIF";

    /**
     * Properties of entity Notif.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 4 must match the CREATE TABLE column order and the cursor offsets used in
         * readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        public final static Property Millis = new Property(2, Long.class, "millis", false, "MILLIS");
        public final static Property CreatedAt = new Property(3, java.util.Date.class, "createdAt", false, "CREATED_AT");
        public final static Property CentralId = new Property(4, long.class, "centralId", false, "CENTRAL_ID");
    }

    /**
     * Built lazily by the first _queryCentral_NotifList call and reused afterwards; the build is
     * guarded by this DAO's lock.
     */
    private Query<Notif> central_NotifListQuery;

    public NotifDao(DaoConfig config) {
        super(config);
    }
    
    public NotifDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id takes a fresh row id when left unbound, and CENTRAL_ID is NOT NULL to fit the
        // primitive long it is read into; the other columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTIF\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TEXT\" TEXT," + // 1: text
                "\"MILLIS\" INTEGER," + // 2: millis
                "\"CREATED_AT\" INTEGER," + // 3: createdAt
                "\"CENTRAL_ID\" INTEGER NOT NULL );"); // 4: centralId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIF\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Notif entity) {
        // Clearing first makes every slot skipped below bind as NULL rather than keep the value
        // from the previous entity this reused statement saw.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }
 
        Long millis = entity.getMillis();
        if (millis != null) {
            stmt.bindLong(3, millis);
        }
 
        java.util.Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            // Stored as milliseconds since the epoch: a Date 1000 ms after the epoch is written as
            // 1000, and readEntity turns 1000 back into the same instant.
            stmt.bindLong(4, createdAt.getTime());
        }
        // Always bound because centralId is a primitive and its column is NOT NULL.
        stmt.bindLong(5, entity.getCentralId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Notif readEntity(Cursor cursor, int offset) {
        // A NULL column becomes null in each nullable field, while centralId is read without a
        // check since its column cannot be NULL.
        Notif entity = new Notif(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // text
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // millis
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // createdAt
            cursor.getLong(offset + 4) // centralId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Notif entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMillis(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCreatedAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setCentralId(cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Notif entity, long rowId) {
        // Copies SQLite's row id into the entity after insert so later updates and deletes reach
        // that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Notif entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** Internal query to resolve the "notifList" to-many relationship of Central. */
    public List<Notif> _queryCentral_NotifList(long centralId) {
        // The lock covers only the one-time build, so two threads arriving together still create a
        // single query.
        synchronized (this) {
            if (central_NotifListQuery == null) {
                QueryBuilder<Notif> queryBuilder = queryBuilder();
                // eq(null) creates parameter 0 as a placeholder, which setParameter fills with the
                // centralId of each call.
                queryBuilder.where(Properties.CentralId.eq(null));
                central_NotifListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting the parameter cannot change
        // a query another thread is running; for centralId 7 the list holds every NOTIF row whose
        // CENTRAL_ID is 7, in no order set here.
        Query<Notif> query = central_NotifListQuery.forCurrentThread();
        query.setParameter(0, centralId);
        return query.list();
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
