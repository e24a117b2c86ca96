// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid): the install's push token, made here instead of by Google's servers.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The token is made once per install and kept in SharedPreferences. Each new token is handed to
 * the app's messaging service (the service declared with the MESSAGING_EVENT action), whose
 * onNewToken then runs.
 */
public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.stand_in";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final Context context;
    private final SecureRandom random = new SecureRandom();

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** Throws IllegalStateException when FirebaseApp.initializeApp has not been called. */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /** An already completed task holding this install's token. */
    public Task<InstanceIdResult> getInstanceId() {
        // The task is always successful here; the library's task can fail, for example when the
        // servers cannot be reached.
        final String token = token();
        final InstanceIdResult result = new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        };
        return new Task<InstanceIdResult>() {
            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public InstanceIdResult getResult() {
                return result;
            }

            @Override
            public Exception getException() {
                return null;
            }

            @Override
            public Task<InstanceIdResult> addOnCompleteListener(Executor executor, final OnCompleteListener<InstanceIdResult> listener) {
                final Task<InstanceIdResult> task = this;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(task);
                    }
                });
                return this;
            }
        };
    }

    /** Drops the install's token; a new one is made at once and handed to onNewToken. */
    public void deleteInstanceId() throws IOException {
        synchronized (this) {
            prefs().edit().remove(KEY_TOKEN).commit();
        }
        token();
    }

    private String token() {
        String token;
        synchronized (this) {
            token = prefs().getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            token = randomText(8) + ':' + randomText(96);
            prefs().edit().putString(KEY_TOKEN, token).commit();
        }
        deliverNewToken(token);
        return token;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String randomText(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private void deliverNewToken(String token) {
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) {
            return;
        }
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .setClassName(context.getPackageName(), services.get(0).serviceInfo.name)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
        context.startService(intent);
    }
}
