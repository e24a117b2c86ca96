/*
 * Forwards every broadcast it receives to MyGcmListenerService_ in this app's package. It starts
 * that service as a wakeful service, so a wake lock is held while the service works, and then
 * reports RESULT_OK to the sender.
 */
package pl.bralelix.versacontrol.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import pl.bralelix.versacontrol.service.MyGcmListenerService_;

public class GcmBroadcastReceiver  extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), MyGcmListenerService_.class.getName());
        // setComponent changes and returns the same intent, so the broadcast's extras reach the
        // service unchanged.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
