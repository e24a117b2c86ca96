/*
 * Builds one session over a SQLite database that owns a DAO for each of ten entity types and hands
 * them out through getters. The constructor copies each DAO's configuration from the shared map
 * and gives each copy an identity scope of the requested type. It then creates each DAO with its
 * copy and this session, and registers it under its entity class so the base session can route
 * generic entity calls to it. clear() empties the identity scopes held in those same copies, so it
 * only affects DAOs made by this session.
 */
package pl.bralelix.versacontrol.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the configurations; clear() reaches the identity scopes through these
     * fields rather than through the DAOs.
     */
    private final DaoConfig centralDaoConfig;
    private final DaoConfig versionDaoConfig;
    private final DaoConfig cameraDaoConfig;
    private final DaoConfig troubleDaoConfig;
    private final DaoConfig eventDaoConfig;
    private final DaoConfig notifDaoConfig;
    private final DaoConfig crcDaoConfig;
    private final DaoConfig nameDaoConfig;
    private final DaoConfig inputDaoConfig;
    private final DaoConfig systemNotifDaoConfig;

    private final CentralDao centralDao;
    private final VersionDao versionDao;
    private final CameraDao cameraDao;
    private final TroubleDao troubleDao;
    private final EventDao eventDao;
    private final NotifDao notifDao;
    private final CrcDao crcDao;
    private final NameDao nameDao;
    private final InputDao inputDao;
    private final SystemNotifDao systemNotifDao;

    /**
     * The map must hold an entry for every DAO class used below; a missing key makes get return
     * null, and the clone call then throws NullPointerException before any DAO exists.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps initIdentityScope from changing the config stored in the shared map, so
        // sessions built from the same map with different scope types each get their own cache.
        centralDaoConfig = daoConfigMap.get(CentralDao.class).clone();
        centralDaoConfig.initIdentityScope(type);

        versionDaoConfig = daoConfigMap.get(VersionDao.class).clone();
        versionDaoConfig.initIdentityScope(type);

        cameraDaoConfig = daoConfigMap.get(CameraDao.class).clone();
        cameraDaoConfig.initIdentityScope(type);

        troubleDaoConfig = daoConfigMap.get(TroubleDao.class).clone();
        troubleDaoConfig.initIdentityScope(type);

        eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);

        notifDaoConfig = daoConfigMap.get(NotifDao.class).clone();
        notifDaoConfig.initIdentityScope(type);

        crcDaoConfig = daoConfigMap.get(CrcDao.class).clone();
        crcDaoConfig.initIdentityScope(type);

        nameDaoConfig = daoConfigMap.get(NameDao.class).clone();
        nameDaoConfig.initIdentityScope(type);

        inputDaoConfig = daoConfigMap.get(InputDao.class).clone();
        inputDaoConfig.initIdentityScope(type);

        systemNotifDaoConfig = daoConfigMap.get(SystemNotifDao.class).clone();
        systemNotifDaoConfig.initIdentityScope(type);

        // DAOs are created only after every config has its scope, because each DAO takes its
        // config as it is passed; passing this ties each DAO to this session.
        centralDao = new CentralDao(centralDaoConfig, this);
        versionDao = new VersionDao(versionDaoConfig, this);
        cameraDao = new CameraDao(cameraDaoConfig, this);
        troubleDao = new TroubleDao(troubleDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);
        notifDao = new NotifDao(notifDaoConfig, this);
        crcDao = new CrcDao(crcDaoConfig, this);
        nameDao = new NameDao(nameDaoConfig, this);
        inputDao = new InputDao(inputDaoConfig, this);
        systemNotifDao = new SystemNotifDao(systemNotifDaoConfig, this);

        // Registration keys are the entity classes, not the DAO classes, so a generic call with an
        // Event object is routed to eventDao.
        registerDao(Central.class, centralDao);
        registerDao(Version.class, versionDao);
        registerDao(Camera.class, cameraDao);
        registerDao(Trouble.class, troubleDao);
        registerDao(Event.class, eventDao);
        registerDao(Notif.class, notifDao);
        registerDao(Crc.class, crcDao);
        registerDao(Name.class, nameDao);
        registerDao(Input.class, inputDao);
        registerDao(SystemNotif.class, systemNotifDao);
    }
    
    /**
     * Drops cached entity instances for all ten types, so the next load reads rows from the
     * database and builds new objects instead of returning earlier ones; the stored rows are
     * untouched.
     */
    public void clear() {
        centralDaoConfig.getIdentityScope().clear();
        versionDaoConfig.getIdentityScope().clear();
        cameraDaoConfig.getIdentityScope().clear();
        troubleDaoConfig.getIdentityScope().clear();
        eventDaoConfig.getIdentityScope().clear();
        notifDaoConfig.getIdentityScope().clear();
        crcDaoConfig.getIdentityScope().clear();
        nameDaoConfig.getIdentityScope().clear();
        inputDaoConfig.getIdentityScope().clear();
        systemNotifDaoConfig.getIdentityScope().clear();
    }

    public CentralDao getCentralDao() {
        return centralDao;
    }

    public VersionDao getVersionDao() {
        return versionDao;
    }

    public CameraDao getCameraDao() {
        return cameraDao;
    }

    public TroubleDao getTroubleDao() {
        return troubleDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public NotifDao getNotifDao() {
        return notifDao;
    }

    public CrcDao getCrcDao() {
        return crcDao;
    }

    public NameDao getNameDao() {
        return nameDao;
    }

    public InputDao getInputDao() {
        return inputDao;
    }

    public SystemNotifDao getSystemNotifDao() {
        return systemNotifDao;
    }

}
