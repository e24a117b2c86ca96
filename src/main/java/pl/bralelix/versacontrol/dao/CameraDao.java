/*
 * Maps Camera entities to the CAMERA table for the base DAO class. It creates and drops the table,
 * binds an entity's fields to statement parameters for insert and update, rebuilds entities from
 * cursor rows, and writes the row id back after insert. Properties, createTable, bindValues and
 * both readEntity methods share the column positions, so each field sits at the same position
 * everywhere, with bind indexes one higher. It also looks up all cameras of one central, ordered
 * by number.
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
 * DAO for table "CAMERA".
*/
public class CameraDao extends AbstractDao<Camera, Long> {

    public static final String TABLENAME = "CAMERA";

    /**
     * Properties of entity Camera.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position: readEntity reads the column at offset plus
         * this value, and bindValues binds it at this value plus one. For example, Port at 4 is
         * read from offset + 4 and bound at index 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Address = new Property(2, String.class, "address", false, "ADDRESS");
        public final static Property UseCentralAddress = new Property(3, boolean.class, "useCentralAddress", false, "USE_CENTRAL_ADDRESS");
        public final static Property Port = new Property(4, Integer.class, "port", false, "PORT");
        public final static Property Path = new Property(5, String.class, "path", false, "PATH");
        public final static Property Login = new Property(6, String.class, "login", false, "LOGIN");
        public final static Property Password = new Property(7, String.class, "password", false, "PASSWORD");
        public final static Property Number = new Property(8, long.class, "number", false, "NUMBER");
        public final static Property CentralId = new Property(9, long.class, "centralId", false, "CENTRAL_ID");
    }

    private Query<Camera> central_CameraListQuery;

    public CameraDao(DaoConfig config) {
        super(config);
    }
    
    public CameraDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CAMERA\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT NOT NULL ," + // 1: name
                "\"ADDRESS\" TEXT," + // 2: address
                "\"USE_CENTRAL_ADDRESS\" INTEGER NOT NULL ," + // 3: useCentralAddress
                "\"PORT\" INTEGER," + // 4: port
                "\"PATH\" TEXT," + // 5: path
                "\"LOGIN\" TEXT," + // 6: login
                "\"PASSWORD\" TEXT," + // 7: password
                "\"NUMBER\" INTEGER NOT NULL ," + // 8: number
                "\"CENTRAL_ID\" INTEGER NOT NULL );"); // 9: centralId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CAMERA\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Camera entity) {
        // The statement is reused across entities, so old values are cleared first; a nullable
        // field left unbound below is then stored as NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound, and because _id is INTEGER PRIMARY KEY, SQLite assigns a
        // new row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Name is bound without a null check, matching its NOT NULL column, so an entity must have
        // a name before it is saved.
        stmt.bindString(2, entity.getName());
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(3, address);
        }
        // Booleans are stored as 1 or 0; readEntity turns any nonzero value back into true.
        stmt.bindLong(4, entity.getUseCentralAddress() ? 1L: 0L);
 
        Integer port = entity.getPort();
        if (port != null) {
            stmt.bindLong(5, port);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(6, path);
        }
 
        String login = entity.getLogin();
        if (login != null) {
            stmt.bindString(7, login);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(8, password);
        }
        stmt.bindLong(9, entity.getNumber());
        stmt.bindLong(10, entity.getCentralId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset and returns null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Camera readEntity(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor row; it is not zero when
        // the row also holds joined columns.
        Camera entity = new Camera(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // address
            cursor.getShort(offset + 3) != 0, // useCentralAddress
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // port
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // path
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // login
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // password
            cursor.getLong(offset + 8), // number
            cursor.getLong(offset + 9) // centralId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Camera entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setAddress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUseCentralAddress(cursor.getShort(offset + 3) != 0);
        entity.setPort(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setPath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLogin(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPassword(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setNumber(cursor.getLong(offset + 8));
        entity.setCentralId(cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Camera entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so the entity carries its key after
        // insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Camera entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** Internal query to resolve the "cameraList" to-many relationship of Central. */
    public List<Camera> _queryCentral_CameraList(long centralId) {
        // Builds the query once under the DAO's lock and caches it; later calls reuse the cached
        // query.
        synchronized (this) {
            if (central_CameraListQuery == null) {
                QueryBuilder<Camera> queryBuilder = queryBuilder();
                // The null is only a placeholder for parameter 0, which is set to the requested
                // central id below on every call.
                queryBuilder.where(Properties.CentralId.eq(null));
                queryBuilder.orderRaw("T.'NUMBER' ASC");
                central_CameraListQuery = queryBuilder.build();
            }
        }
        // Takes a copy bound to the calling thread, so setting the parameter here does not disturb
        // the same query in use on another thread.
        Query<Camera> query = central_CameraListQuery.forCurrentThread();
        query.setParameter(0, centralId);
        return query.list();
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
