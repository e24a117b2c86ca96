/*
 * Runs a repeating timer that, while the reminder preference is on, re-posts every active
 * notification of the app so it alerts again. The interval in minutes is read from preferences
 * before each scheduling, so a change takes effect at the next reschedule. A start guard keeps a
 * single chain of callbacks, and onDestroy removes it.
 */
package pl.bralelix.versacontrol.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.bralelix.versacontrol.Prefs_;

@EService
public class NotificationReminderService extends Service {

    @Pref
    protected Prefs_ prefs;

    private static final int MILLIS_PER_MINUTE = 1000 * 60;

    private static final int NOTIFY_ID = 111;
    private static final String CHANNEL_ID = "NotifService";
    private static final String CHANNEL_NAME = "NotificationReminderService";

    private Handler handler = new Handler();
    /**
     * Each run cancels and re-posts the active notifications under their own ids, then reschedules
     * itself. With an interval of "5", the next run follows 300000 ms later.
     * getActiveNotifications needs API 23, hence the version check.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (prefs.notificationReminder().get() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                for (StatusBarNotification noti : manager.getActiveNotifications()) {
                    manager.cancel(noti.getId());
                    manager.notify(noti.getId(), noti.getNotification());
                }
            }

            // The interval preference must be an integer string; it is parsed again on every run.
            int interval = Integer.parseInt(prefs.notificationInterval().get());
            handler.postDelayed(this, interval * MILLIS_PER_MINUTE);
        }
    };
    private boolean isRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        // On O and later the service briefly enters the foreground with an ongoing notification on
        // an IMPORTANCE_NONE channel, then leaves it and removes that notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            startForeground(NOTIFY_ID, createNotification());
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startReminderHandler();
        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // the timer through this method.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        startReminderHandler();
    }

    public void startReminderHandler() {
        // isRunning stops repeated start commands from posting extra copies of the runnable, which
        // would multiply the reminders.
        if (!isRunning) {
            isRunning = true;
            int interval = Integer.parseInt(prefs.notificationInterval().get());
            handler.postDelayed(runnable, interval * MILLIS_PER_MINUTE);
        }
    }

    @Override
    public void onDestroy() {
        // Removing pending callbacks ends the chain, so no reminder runs after the service is
        // gone.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_NONE);

        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (service != null) {
            service.createNotificationChannel(chan);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}
