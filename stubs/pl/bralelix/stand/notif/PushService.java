// Stand-in for the push service (Firebase Cloud Messaging): delivers a data message to the app that holds the token.
package pl.bralelix.stand.notif;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Apps are attached under their install token. A message for a token is handed to its app as the
 * push broadcast (com.google.android.c2dm.intent.RECEIVE, the data map as String extras plus
 * "from"), posted on the app's main thread as the system would deliver it. Messages for unknown
 * tokens are dropped.
 */
public class PushService implements PushSender {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String SENDER = "stand-in-sender";

    private final Map<String, Context> apps = new ConcurrentHashMap<>();

    /** Attaches the app under its install's token (as the token service issued it) and returns the token. */
    public String attach(Context app) {
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        apps.put(token, app.getApplicationContext());
        return token;
    }

    /** Sends the data message to the token's app; false when no app holds the token. */
    @Override
    public boolean send(String token, Map<String, String> data) {
        final Context app = apps.get(token);
        if (app == null) {
            System.out.println("[push] no app for token " + token + ", dropped " + data);
            return false;
        }
        final Intent intent = new Intent(ACTION_RECEIVE)
                .setPackage(app.getPackageName())
                .addCategory(app.getPackageName())
                .putExtra("from", SENDER);
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(intent);
            }
        });
        return true;
    }
}
