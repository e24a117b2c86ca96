/*
 * Handles taps on a notification, on the IntentService worker thread, by routing a
 * CONNECT_TO_CENTRAL request with the notification's mac. If a running task's top activity belongs
 * to this app, that task is moved to the front and the same activity receives the request.
 * Otherwise the app is started through the splash activity with the same action and mac.
 */
package pl.bralelix.versacontrol.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import pl.bralelix.versacontrol.activity.SplashActivity_;

import ru.noties.debug.Debug;

public class HandleNotifClickService extends IntentService {

    public static final String ACTION_CONNECT_TO_CENTRAL = "pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL";

    public HandleNotifClickService() {
        super("HandleNotifClickService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Debug.d("Handled click on notification.");

        String mac = intent.getStringExtra(MyGcmListenerService.EXTRA_MAC);

        // toShortString renders a component as "{package/class}", so this prefix matches only this
        // app's activities.
        String ourActivityPrefix = "{" + getBaseContext().getApplicationInfo().packageName + "/";
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every task. On newer platform versions this call returns only
        // the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        boolean found = false;
        for (int i = 0; i < taskInfo.size(); i++) {
            ComponentName cn = taskInfo.get(i).topActivity;
            if (cn.toShortString().startsWith(ourActivityPrefix)) {
                Debug.d("Moving application's task to front.");
                am.moveTaskToFront(taskInfo.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                Class<?> foundActivity;
                try {
                    foundActivity = Class.forName(cn.getClassName());
                    Debug.d("Sending intent to connect to central to activity %s.", cn.getClassName());
                    Intent activityIntent = new Intent(this, foundActivity);
                    activityIntent.setAction(ACTION_CONNECT_TO_CENTRAL);
                    activityIntent.putExtra("mac", mac);
                    // SINGLE_TOP lets the activity already on top receive the intent instead of a
                    // new copy being created. NEW_TASK is required when starting an activity from
                    // a service context.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(activityIntent);
                    found = true;
                } catch (ClassNotFoundException ex) {
                    Debug.e( "Activity %s not found.", cn.getClassName());
                }
                // The search stops at the first matching task even if the class lookup failed;
                // found then stays false and the fallback below runs.
                break;
            }
        }
        if (!found) {
            Debug.d("Starting application to connect to central.");
            // CLEAR_TOP with NEW_TASK starts the app fresh through the splash screen, carrying the
            // same action and mac.
            SplashActivity_.intent(this)
                    .action(ACTION_CONNECT_TO_CENTRAL)
                    .mac(mac)
                    .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK)
                    .start();
        }
    }
}
