/*
 * Tests NotifServerSynchronizationAT and re-registration after a token change. A push-enabled and
 * a push-disabled central are stored and synced, and both get the stored synchronized flag, but
 * only the enabled one is registered, with mask 1 from the filter "1000000". Deleting the Firebase
 * instance id yields a new token; runPushServices then registers the push-enabled centrals under
 * it, and a central the server does not know gets no registration.
 */
package pl.bralelix.versacontrol.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.versacontrol.NotifStandIns.MAC;
import static pl.bralelix.versacontrol.NotifStandIns.app;
import static pl.bralelix.versacontrol.NotifStandIns.await;
import static pl.bralelix.versacontrol.NotifStandIns.runPushServices;
import static pl.bralelix.versacontrol.NotifStandIns.storeCentral;

import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.bralelix.versacontrol.NotifStandIns;
import pl.bralelix.versacontrol.dao.Central;

@RunWith(RobolectricTestRunner.class)
public class NotifServerSynchronizationATTest {
    /**
     * A second central, added to the server in setUp alongside the one NotifStandIns already
     * knows.
     */
    private static final String MAC_OFF = "0013A2B4C5D8";
    private NotifStandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = new NotifStandIns();
        standIns.server.addCentral(MAC_OFF, NotifStandIns.CODE, false, null);
    }

    @After
    public void tearDown() throws Exception {
        standIns.close();
    }

    @Test
    public void syncsUnsynchronizedCentralsAndReRegistersOnNewToken() throws Exception {
        Central on = storeCentral("on", MAC, true, "1000000", false);
        // Stored with push off and no filter bits; syncing it must set its flag without
        // registering it.
        Central off = storeCentral("off", MAC_OFF, false, "0000000", false);

        new NotifServerSynchronizationAT(app(), Arrays.asList(on, off));
        // Polls the stored flag through the DAO, because the task updates the database rather than
        // the objects passed in.
        await(() -> isSynchronized(on) && isSynchronized(off));
        assertEquals(Collections.singletonMap(standIns.token, 1), standIns.server.registrations(MAC));
        // Synced but not registered, since its push is off.
        assertTrue(standIns.server.registrations(MAC_OFF).isEmpty());

        // a new token: onNewToken registers the push-enabled centrals with it; one the server
        // does not know fails without a dialog (no window in a service)
        storeCentral("unknown", "0013A2B4C5DA", true, "1000000", true);
        // Deleting the instance id forces a new token, which the next line reads for the check
        // below.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        String newToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        runPushServices();
        // The new token showing up for the push-enabled MAC proves the re-registration ran.
        await(() -> standIns.server.registrations(MAC).containsKey(newToken));
        assertTrue(standIns.server.registrations("0013A2B4C5DA").isEmpty());
        // Gives the failing registration of the unknown central time to end, then runs what it
        // posted to the main thread, so any fault in that path surfaces in this test.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isSynchronized(Central central) {
        // Reloads the central by id so the flag comes from the database, not from the object held
        // by the test.
        return app().getDao().getCentralDao().load(central.getId()).getSynchronizedWithNotificationsServer();
    }
}
