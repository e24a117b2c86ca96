/*
 * Sets up the whole process when it starts: optional capture of logcat to external storage,
 * activity lifecycle tracking, debug output and Firebase. It then repairs the passwordEnabled flag
 * and starts the notification reminder service unless an instance of it already runs. initDao
 * opens the database session through @AfterInject and runs again from clearAllData; getDao hands
 * the current session to callers. The inner callback class counts activity starts and stops to
 * tell when the whole app has gone to the background. On return, it asks a SecuredActivity to
 * check the password.
 */
package pl.bralelix.versacontrol;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.bralelix.versacontrol.activity.abs.SecuredActivity;
import pl.bralelix.versacontrol.dao.DaoMaster;
import pl.bralelix.versacontrol.dao.DaoSession;
import pl.bralelix.versacontrol.service.NotificationReminderService_;

import ru.noties.debug.Debug;
import ru.noties.debug.out.AndroidLogDebugOutput;

@EApplication
public class Versa extends Application {

    /**
     * onCreate dereferences this, so it must be injected before onCreate's body runs.
     */
    @Pref
    protected Prefs_ prefs;

    private DaoSession dao;

    /**
     * Set by startLoging according to whether the marker file can be opened.
     */
    private boolean writeLogs = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // startLoging empties the logcat buffer before the file capture starts, so anything logged
        // before this call never reaches the file.
        startLoging();
        registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        Debug.init(new AndroidLogDebugOutput(false));

        FirebaseApp.initializeApp(this);
        // fix existing issues:
        // set password enabled if user has password and it was turned off
        if (!prefs.password().get().isEmpty() && !prefs.passwordEnabled().get()) {
            // Only this direction is repaired: a stored hash with the flag off turns the flag on,
            // and an empty password never turns it off.
            prefs.passwordEnabled().put(true);
        }

        // start notification reminder if required
        if (!isMyServiceRunning(NotificationReminderService_.class)) {
            // Started whenever no running service has this class name. The notificationReminder
            // preference is not read here.
            Intent serviceIntent = new Intent(this, NotificationReminderService_.class);
            // From Android O (API 26), starting a service from the background needs
            // startForegroundService, and that service must then call startForeground soon or the
            // system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    @AfterInject
    protected void initDao() {
        GreenDaoProdOpenHelper helper =
                new GreenDaoProdOpenHelper(this, Config.DB_NAME, null);
        // The session built on this database is stored in dao and shared by every getDao caller
        // until clearAllData replaces it.
        SQLiteDatabase db = helper.getWritableDatabase();
        dao = new DaoMaster(db).newSession();
    }


    public DaoSession getDao() {
        return dao;
    }

    public void clearAllData() {
        // Removes every key, so afterwards firstStart reads true and the password and salt read as
        // empty.
        prefs.edit().clear().apply();

        // The database is closed before its file is deleted, then initDao builds an empty one.
        // Code that kept the old session from getDao must fetch the new one.
        dao.getDatabase().close();
        deleteDatabase(Config.DB_NAME);
        initDao();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares full class names with every running service the system reports. From Android O,
        // getRunningServices lists only the caller's own services, which still covers this app's
        // service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startLoging() {
        //test file
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            // Logging is turned on just by this file being openable in the external storage root.
            // Its content is never read.
            File myFile = new File(sdCard, "BralelixEnableLogs.txt");
            FileReader fileReader = new FileReader(myFile);
            fileReader.close();
            writeLogs = true;
        }catch (IOException e){
            Debug.d("File BralelixEnableLogs.txt not found");
            writeLogs = false;
        }
        //logs
        if (writeLogs) {
            long dateTimeInMillis = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss");
            Date resultdate = new Date(dateTimeInMillis);

            File dir = new File(Environment.getExternalStorageDirectory() + "/VERSA_logs");
            // One log file per process start, named by the start time to the second.
            File file = new File(dir, "VERSA" + sdf.format(resultdate) + ".txt");
            if (!dir.exists()) {
                dir.mkdir();
            }
            try {
                // The first logcat process empties the buffer, and the second keeps writing to the
                // file. Its Process handle is not kept, so nothing here stops it.
                Process process = Runtime.getRuntime().exec("logcat -c");
                process = Runtime.getRuntime().exec("logcat -f " + file);
                // Asks the media scanner to index the new file. A null MIME type is passed in the
                // one-element type array.
                scanFile(this, file, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void scanFile(Context context, File file, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
    }

    /**
     * Counts activity starts and stops across the app to detect a full trip to the background.
     * Example: A starts (1/0), B starts (2/0), A stops (2/1), B stops (2/2). The counts are now
     * equal, so backgrounded is set, and the next resume triggers the password check.
     */
    private class LifecycleCallbacks implements ActivityLifecycleCallbacks {

        private int started;
        private int stopped;
        private boolean backgrounded = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Cleared before the type check, so only the first activity resumed after coming back
            // is considered. If that activity is not a SecuredActivity, no check happens.
            if (backgrounded) {
                backgrounded = false;

                if (activity instanceof SecuredActivity) {
                    ((SecuredActivity) activity).checkAppPassword();
                }
            }

        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Starts are never decremented, so equality means that every activity started since
            // the last reset has also stopped.
            stopped++;
            // stopped and started should be equal
            if (started == stopped) {
                backgrounded = true;
            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // reset all flags
            if (started == stopped) {
                started = 0;
                stopped = 0;
                backgrounded = false;
            }
        }

    }
}
