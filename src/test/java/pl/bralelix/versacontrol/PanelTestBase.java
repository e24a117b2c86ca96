package pl.bralelix.versacontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.bralelix.stand.panel.PanelStandIn;
import pl.bralelix.stand.panel.PanelState;
import pl.bralelix.versacontrol.activity.CentralActivity_;
import pl.bralelix.versacontrol.activity.MainActivity_;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.service.CommunicationService;

/**
 * Host part of the panel tests: the stand-in relay and panel on 127.0.0.1, the communication
 * service bound for the activities, and Android's host name check (certificate SANs) in place of
 * the JVM's default verifier, which refuses every host.
 */
public abstract class PanelTestBase {

    protected PanelState panel;
    protected PanelStandIn standIn;
    protected CommunicationService service;
    protected Versa app;

    @Before
    public void startStandIn() throws Exception {
        panel = new PanelState();
        standIn = startRelay(panel);

        app = (Versa) RuntimeEnvironment.getApplication();
        app.prefs.centralConnectionIntroShown().put(true);
        service = bindService();
    }

    /**
     * The host's part: Android checks the peer's names with its default host name verifier, which
     * accepts a certificate whose subject alternative names hold the host name.
     */
    public static void checkHostNames() {
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
                for (List<?> san : cert.getSubjectAlternativeNames()) {
                    if (Integer.valueOf(2).equals(san.get(0)) && host.equalsIgnoreCase((String) san.get(1))) {
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        });
    }

    /** Installs the host name check and starts the relay (port 3030) with the panel behind it. */
    public static PanelStandIn startRelay(PanelState panel) throws Exception {
        checkHostNames();
        PanelStandIn standIn = new PanelStandIn(panel, PanelStandIn.RELAY_PORT);
        standIn.start();
        return standIn;
    }

    /** Creates the communication service and binds it for the activities. */
    public static CommunicationService bindService() {
        Versa app = (Versa) RuntimeEnvironment.getApplication();
        CommunicationService service = Robolectric.buildService(CommunicationService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, CommunicationService.class), service.onBind(null));
        return service;
    }

    @After
    public void stopStandIn() {
        service.onDestroy();
        standIn.stop();
    }

    protected Central addCentral(String code, String user) {
        Central central = new Central();
        central.setName("Home");
        central.setMac(panel.mac);
        central.setCode(code);
        central.setUser(user);
        central.setNumber(1);
        app.getDao().getCentralDao().insert(central);
        return central;
    }

    /** Starts the app's list of centrals; with one central it connects on its own. */
    protected MainActivity_ startMain() {
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    /** Connects to the stand-in panel from the list of centrals and opens the central screen. */
    protected CentralActivity_ connect() {
        addCentral(panel.code, "1234");
        CentralActivity_ central = Robolectric.buildActivity(CentralActivity_.class, awaitCentralScreen(startMain())).setup().get();
        await(() -> central.getEvents().get(0).getCode() != null);
        return central;
    }

    /** Waits until the list of centrals, connected, starts the central screen; returns its intent. */
    protected static Intent awaitCentralScreen(MainActivity_ main) {
        final Intent[] started = new Intent[1];
        await(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(CentralActivity_.class.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Runs the main looper until the condition holds (the panel answers from other threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(CentralActivity_ activity, Class<T> type) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Taps row n of the page's list. */
    protected static void tapRow(Fragment page, int n) {
        RecyclerView list = page.getView().findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(n).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
