package pl.bralelix.versacontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.util.concurrent.Callable;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.bralelix.stand.notif.NotifServer;
import pl.bralelix.stand.notif.PushService;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.service.MyGcmListenerService_;

/**
 * The notification server stand-in on notifications.example:1417 (hosts file: 127.0.0.1) with one
 * known central, the push-service stand-in with the app attached, and a host name verifier that
 * checks the certificate's DNS names (the plain JVM's default rejects every host).
 */
public class NotifStandIns implements Closeable {
    public static final String MAC = "0013A2B4C5D6";
    public static final String CODE = "0123456789ABCDEF";

    public final PushService push = new PushService();
    public final NotifServer server;
    public final String token;

    public NotifStandIns() throws Exception {
        PanelTestBase.checkHostNames();
        server = bind();
        server.addCentral(MAC, CODE, false, "127.0.0.2");
        token = push.attach(RuntimeEnvironment.getApplication());
    }

    /** The port is fixed (Config): another test run on this machine may hold it for a while. */
    private NotifServer bind() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new NotifServer(Config.NOTIFICATIONS_SERVER_ADDRESS.getPort(), push);
            } catch (BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    public static Versa app() {
        return (Versa) RuntimeEnvironment.getApplication();
    }

    /** Stores a central as the Create screen does. */
    public static Central storeCentral(String name, String mac, boolean push, String filters, boolean synchr) {
        Central central = new Central(null, name, mac, CODE, "user", 0, false, push, filters, synchr, false, 1,
                null, null, null, null, null);
        app().getDao().getCentralDao().insert(central);
        return central;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Delivers the pending push broadcasts (GcmBroadcastReceiver starts the listener service for
     * each) and runs the started listener services.
     */
    public static void runPushServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && MyGcmListenerService_.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(MyGcmListenerService_.class, intent).create().startCommand(0, 1);
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
