// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging): receives pushes and token changes.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A start intent with ACTION_NEW_TOKEN calls onNewToken(its EXTRA_TOKEN); any other start intent
 * is a push whose String extras are the data map (plus "from") and calls onMessageReceived.
 * Both run one at a time on a worker thread; a wake lock taken by
 * WakefulBroadcastReceiver.startWakefulService is released afterwards.
 */
public class FirebaseMessagingService extends Service {
    /** The intent-filter action that marks the app's messaging service in the manifest. */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    private ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null) {
                        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
                        } else {
                            Bundle extras = intent.getExtras();
                            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
                        }
                    }
                } finally {
                    if (intent != null) {
                        WakefulBroadcastReceiver.completeWakefulIntent(intent);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelfResult(startId);
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroy();
    }
}
