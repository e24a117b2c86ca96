package pl.bralelix.versacontrol.dao;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * This entity keeps three to-one relations (latest event, panel version, module version) and six
 * to-many lists, all loaded lazily through the attached DaoSession. Plain column accessors work
 * without a session.
 */
public class Central {

    private Long id;
    private String name;
    private String mac;
    private String code;
    private String user;
    private int icon;
    /**
     * Boxed columns can be null. The primitive ones (icon, synchronizedWithNotificationsServer,
     * number) always hold a value, defaulting to 0 or false.
     */
    private Boolean fetchedAllEvents;
    private Boolean push;
    private String pushFilters;
    private boolean synchronizedWithNotificationsServer;
    private Boolean notificationsDisabled;
    private long number;
    private Integer panelTypeCode;
    private Integer langCode;
    /**
     * These ids back the to-one relations below. Setting an id alone does not clear the cached
     * object, but the getter notices the key mismatch and reloads.
     */
    private Long latestEventId;
    private Long panelVersionId;
    private Long moduleVersionId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient CentralDao myDao;

    private Event latestEvent;
    private Long latestEvent__resolvedKey;

    private Version panelVersion;
    private Long panelVersion__resolvedKey;

    private Version moduleVersion;
    private Long moduleVersion__resolvedKey;

    private List<Camera> cameraList;
    private List<Trouble> troubleList;
    private List<Event> eventList;
    private List<Notif> notifList;
    private List<Crc> crcList;
    private List<Input> inputList;

    public Central() {
    }

    public Central(Long id) {
        this.id = id;
    }

    /**
     * Only column values are set here. The relation caches stay empty, so the first relation get
     * loads from these ids once a session is attached.
     */
    public Central(Long id, String name, String mac, String code, String user, int icon, Boolean fetchedAllEvents, Boolean push, String pushFilters, boolean synchronizedWithNotificationsServer, Boolean notificationsDisabled, long number, Integer panelTypeCode, Integer langCode, Long latestEventId, Long panelVersionId, Long moduleVersionId) {
        this.id = id;
        this.name = name;
        this.mac = mac;
        this.code = code;
        this.user = user;
        this.icon = icon;
        this.fetchedAllEvents = fetchedAllEvents;
        this.push = push;
        this.pushFilters = pushFilters;
        this.synchronizedWithNotificationsServer = synchronizedWithNotificationsServer;
        this.notificationsDisabled = notificationsDisabled;
        this.number = number;
        this.panelTypeCode = panelTypeCode;
        this.langCode = langCode;
        this.latestEventId = latestEventId;
        this.panelVersionId = panelVersionId;
        this.moduleVersionId = moduleVersionId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity. delete, update and refresh then throw, and any
        // relation not yet cached throws on access.
        myDao = daoSession != null ? daoSession.getCentralDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public Boolean getFetchedAllEvents() {
        return fetchedAllEvents;
    }

    public void setFetchedAllEvents(Boolean fetchedAllEvents) {
        this.fetchedAllEvents = fetchedAllEvents;
    }

    public Boolean getPush() {
        return push;
    }

    public void setPush(Boolean push) {
        this.push = push;
    }

    public String getPushFilters() {
        return pushFilters;
    }

    public void setPushFilters(String pushFilters) {
        this.pushFilters = pushFilters;
    }

    public boolean getSynchronizedWithNotificationsServer() {
        return synchronizedWithNotificationsServer;
    }

    public void setSynchronizedWithNotificationsServer(boolean synchronizedWithNotificationsServer) {
        this.synchronizedWithNotificationsServer = synchronizedWithNotificationsServer;
    }

    public Boolean getNotificationsDisabled() {
        return notificationsDisabled;
    }

    public void setNotificationsDisabled(Boolean notificationsDisabled) {
        this.notificationsDisabled = notificationsDisabled;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public Integer getPanelTypeCode() {
        return panelTypeCode;
    }

    public void setPanelTypeCode(Integer panelTypeCode) {
        this.panelTypeCode = panelTypeCode;
    }

    public Integer getLangCode() {
        return langCode;
    }

    public void setLangCode(Integer langCode) {
        this.langCode = langCode;
    }

    public Long getLatestEventId() {
        return latestEventId;
    }

    public void setLatestEventId(Long latestEventId) {
        this.latestEventId = latestEventId;
    }

    public Long getPanelVersionId() {
        return panelVersionId;
    }

    public void setPanelVersionId(Long panelVersionId) {
        this.panelVersionId = panelVersionId;
    }

    public Long getModuleVersionId() {
        return moduleVersionId;
    }

    public void setModuleVersionId(Long moduleVersionId) {
        this.moduleVersionId = moduleVersionId;
    }

    /** To-one relationship, resolved on first access. */
    public Event getLatestEvent() {
        Long __key = this.latestEventId;
        // The cached object is reused only while its resolved key equals the current id. Changing
        // latestEventId through its setter forces a reload on the next call. While the id is null
        // the check never matches, so every call goes back to the DAO.
        if (latestEvent__resolvedKey == null || !latestEvent__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EventDao targetDao = daoSession.getEventDao();
            // The load runs outside the lock. The lock below only keeps the object and its
            // resolved key changing together, so readers never see an object paired with a
            // different key.
            Event latestEventNew = targetDao.load(__key);
            synchronized (this) {
                latestEvent = latestEventNew;
            	latestEvent__resolvedKey = __key;
            }
        }
        return latestEvent;
    }

    public void setLatestEvent(Event latestEvent) {
        synchronized (this) {
            this.latestEvent = latestEvent;
            // The id and resolved key are set together, so the next getLatestEvent returns this
            // object without a database load. If the passed entity has no id yet, the resolved key
            // stays null and the next get reloads by id, dropping this object.
            latestEventId = latestEvent == null ? null : latestEvent.getId();
            latestEvent__resolvedKey = latestEventId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Version getPanelVersion() {
        Long __key = this.panelVersionId;
        if (panelVersion__resolvedKey == null || !panelVersion__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            VersionDao targetDao = daoSession.getVersionDao();
            Version panelVersionNew = targetDao.load(__key);
            synchronized (this) {
                panelVersion = panelVersionNew;
            	panelVersion__resolvedKey = __key;
            }
        }
        return panelVersion;
    }

    public void setPanelVersion(Version panelVersion) {
        synchronized (this) {
            this.panelVersion = panelVersion;
            panelVersionId = panelVersion == null ? null : panelVersion.getId();
            panelVersion__resolvedKey = panelVersionId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Version getModuleVersion() {
        Long __key = this.moduleVersionId;
        if (moduleVersion__resolvedKey == null || !moduleVersion__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Panel and module versions share VersionDao but keep separate caches and keys, so one
            // never overwrites the other.
            VersionDao targetDao = daoSession.getVersionDao();
            Version moduleVersionNew = targetDao.load(__key);
            synchronized (this) {
                moduleVersion = moduleVersionNew;
            	moduleVersion__resolvedKey = __key;
            }
        }
        return moduleVersion;
    }

    public void setModuleVersion(Version moduleVersion) {
        synchronized (this) {
            this.moduleVersion = moduleVersion;
            moduleVersionId = moduleVersion == null ? null : moduleVersion.getId();
            moduleVersion__resolvedKey = moduleVersionId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Camera> getCameraList() {
        if (cameraList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CameraDao targetDao = daoSession.getCameraDao();
            // The query runs outside the lock. If two threads race on first access, each may
            // query, but only the first list assigned is kept, so all callers share one list
            // instance.
            List<Camera> cameraListNew = targetDao._queryCentral_CameraList(id);
            synchronized (this) {
                // This is re-checked under the lock so a list already published by another thread
                // is not replaced.
                if(cameraList == null) {
                    cameraList = cameraListNew;
                }
            }
        }
        return cameraList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetCameraList() {
        cameraList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Trouble> getTroubleList() {
        if (troubleList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TroubleDao targetDao = daoSession.getTroubleDao();
            List<Trouble> troubleListNew = targetDao._queryCentral_TroubleList(id);
            synchronized (this) {
                if(troubleList == null) {
                    troubleList = troubleListNew;
                }
            }
        }
        return troubleList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTroubleList() {
        troubleList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Event> getEventList() {
        if (eventList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EventDao targetDao = daoSession.getEventDao();
            List<Event> eventListNew = targetDao._queryCentral_EventList(id);
            synchronized (this) {
                if(eventList == null) {
                    eventList = eventListNew;
                }
            }
        }
        return eventList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetEventList() {
        eventList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Notif> getNotifList() {
        if (notifList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NotifDao targetDao = daoSession.getNotifDao();
            List<Notif> notifListNew = targetDao._queryCentral_NotifList(id);
            synchronized (this) {
                if(notifList == null) {
                    notifList = notifListNew;
                }
            }
        }
        return notifList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetNotifList() {
        notifList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Crc> getCrcList() {
        if (crcList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CrcDao targetDao = daoSession.getCrcDao();
            List<Crc> crcListNew = targetDao._queryCentral_CrcList(id);
            synchronized (this) {
                if(crcList == null) {
                    crcList = crcListNew;
                }
            }
        }
        return crcList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetCrcList() {
        crcList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Input> getInputList() {
        if (inputList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            InputDao targetDao = daoSession.getInputDao();
            List<Input> inputListNew = targetDao._queryCentral_InputList(id);
            synchronized (this) {
                if(inputList == null) {
                    inputList = inputListNew;
                }
            }
        }
        return inputList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetInputList() {
        inputList = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is only set via __setDaoSession, so an entity built with a constructor must be
        // attached before delete, update or refresh.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Deleting does not clear this object's cached relations or lists. Their contents stay as
        // last loaded.
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
