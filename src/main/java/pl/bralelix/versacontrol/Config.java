package pl.bralelix.versacontrol;

import java.net.InetSocketAddress;

/**
 * Variables for app configuration to be used project wide
 */
public interface Config {

    /**
     * Database file name
     */
    public final static String DB_NAME = "versacontrol.db";

    //==============================================================================================
    //== CENTRAL CONNECTION === CENTRAL CONNECTION OPTION ===== CENTRAL CONNECTION OPTION =========
    //==============================================================================================
    /**
     * Address of the server used for discovery/activate cloud connected Central
     */
    public final static InetSocketAddress CENTRALS_SERVER_ADDRESS =
        InetSocketAddress.createUnresolved("centrals.example", 3030);

    /**
     * Central Encryption Flag - used during establishing connection to Central:
     * true - encrypted connection
     * false - unencrypted connection
     */
    public final static boolean ENCRYPT_CENTRAL_FRAMES = true;

    /**
     * Central connection timeout value
     */
    public final static int CENTRAL_TIMEOUT = 30000;

    /**
     * Central server connection timeout value
     */
    public final static int SERVER_CONNECTION_TIMEOUT = 6000;

    /**
     * Central server handshake timeout value
     */
    public final static int SERVER_HANDSHAKE_TIMEOUT = 6000;

    /**
     * Centrals server timeout value
     */
    public final static int CENTRALS_SERVER_TIMEOUT = 30000;

    /**
     * Cameras scan timeout
     */
    public final static int ONVIF_TIMEOUT = 2000;

    //==============================================================================================
    //== NOTIFICATIONS == NOTIFICATIONS ==== NOTIFICATIONS ==== NOTIFICATIONS ======================
    //==============================================================================================
    /**
     * Google Cloud Messaging sender id
     */
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Server for registering push notifications
     */
    public final static InetSocketAddress NOTIFICATIONS_SERVER_ADDRESS =
            InetSocketAddress.createUnresolved("notifications.example", 1417);

    /**
     * Notifications server connection timeout
     */
    public final static int NOTIF_SERVER_TIMEOUT = 15000;

    //==============================================================================================
    //== SECURITY MEASURES === SECURITY MEASURES ==== SECURITY MEASURES ====== SECURITY MEASURES ===
    //==============================================================================================
    /**
     * Maximal number of login attempts
     */
    public final static int MAX_LOGIN_ATTEMPTS = 3;

    /**
     * Minimal password length after which is allowed to be stored and used
     */
    public final static int PASSWORD_LENGTH_MIN = 6;

    /**
     * Inactivity warning lead time and inactivity timeout, in milliseconds
     */
    public final static int INACTIVITY_WARN_BEFORE = 10000;
    /**
     * Two minutes of inactivity. With the 10000 ms lead time above, the warning comes at 110000
     * ms.
     */
    public final static int INACTIVITY_TIMEOUT = 120000;
}
