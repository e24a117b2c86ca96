/*
 * Ties the ten entity DAOs of this package to one SQLite database at schema version 10. The static
 * create and drop helpers run each DAO's own table statement in turn. OpenHelper hands
 * SCHEMA_VERSION to Android, so a new database gets every table through onCreate, while a stored
 * lower version triggers onUpgrade. Building a DaoMaster on an open database registers each DAO
 * class, and newSession then builds DaoSession objects from that shared configuration.
 */
package pl.bralelix.versacontrol.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 10): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Android compares this number with the version stored in the database file; raising it sends
     * an existing database through onUpgrade, which in DevOpenHelper drops every table and its
     * rows.
     */
    public static final int SCHEMA_VERSION = 10;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // OpenHelper.onCreate calls this with false; with true each table gets IF NOT EXISTS, so a
        // rerun on a database that already has them does not fail. A new entity needs a line here,
        // in dropAllTables and in the constructor.
        CentralDao.createTable(db, ifNotExists);
        VersionDao.createTable(db, ifNotExists);
        CameraDao.createTable(db, ifNotExists);
        TroubleDao.createTable(db, ifNotExists);
        EventDao.createTable(db, ifNotExists);
        NotifDao.createTable(db, ifNotExists);
        CrcDao.createTable(db, ifNotExists);
        NameDao.createTable(db, ifNotExists);
        InputDao.createTable(db, ifNotExists);
        SystemNotifDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true a missing table is skipped instead of raising an SQL error;
        // DevOpenHelper passes true for that reason.
        CentralDao.dropTable(db, ifExists);
        VersionDao.dropTable(db, ifExists);
        CameraDao.dropTable(db, ifExists);
        TroubleDao.dropTable(db, ifExists);
        EventDao.dropTable(db, ifExists);
        NotifDao.dropTable(db, ifExists);
        CrcDao.dropTable(db, ifExists);
        NameDao.dropTable(db, ifExists);
        InputDao.dropTable(db, ifExists);
        SystemNotifDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because it supplies onCreate but no onUpgrade; a subclass decides how an
     * existing database is brought to SCHEMA_VERSION.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Android calls onCreate only when the database is first created, so no table exists
            // yet and the plain CREATE TABLE form is enough.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Passing true avoids a failure when an older schema never had one of the current
            // tables; onCreate then rebuilds them all empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Registering each DAO class builds its configuration in daoConfigMap, which every DaoSession
     * made by newSession reads.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(CentralDao.class);
        registerDaoClass(VersionDao.class);
        registerDaoClass(CameraDao.class);
        registerDaoClass(TroubleDao.class);
        registerDaoClass(EventDao.class);
        registerDaoClass(NotifDao.class);
        registerDaoClass(CrcDao.class);
        registerDaoClass(NameDao.class);
        registerDaoClass(InputDao.class);
        registerDaoClass(SystemNotifDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope caches loaded entities by key, so loading the same row twice in one
        // session yields the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller pick another scope, such as IdentityScopeType.None to get a fresh object
        // on every load.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
