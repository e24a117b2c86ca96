/*
 * Tests NotifServerRegistrationAT and NotifServerUnregistrationAT against the notification server
 * held by NotifStandIns. Registering a MAC with a filter string stores the device token with a bit
 * mask, and unregistering empties that MAC's registrations. Both tasks start from their
 * constructors, and the test polls with await for the result.
 */
package pl.bralelix.versacontrol.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.bralelix.versacontrol.NotifStandIns.CODE;
import static pl.bralelix.versacontrol.NotifStandIns.MAC;
import static pl.bralelix.versacontrol.NotifStandIns.await;

import android.support.v7.app.AppCompatActivity;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.bralelix.versacontrol.NotifStandIns;

@RunWith(RobolectricTestRunner.class)
public class NotifServerRegistrationATTest {
    private NotifStandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = new NotifStandIns();
    }

    @After
    public void tearDown() throws Exception {
        standIns.close();
    }

    @Test
    public void registersWithFiltersThenUnregisters() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Reuses the validation test's callback; its ran flag is set last, so awaiting it means
        // synchr is already filled in.
        NotifServerValidationATTest.Result result = new NotifServerValidationATTest.Result();

        // rows alarms and arming: bits 0 and 3
        new NotifServerRegistrationAT(activity, MAC, CODE, result, "1001000");
        await(() -> result.ran);
        assertTrue(result.synchr);
        // The filter has 1 at indexes 0 and 3, which gives 1 + 8 = 9 as the mask stored under the
        // current token.
        assertEquals(Collections.singletonMap(standIns.token, 0b1001), standIns.server.registrations(MAC));

        new NotifServerUnregistrationAT(activity, MAC);
        // Unregistration takes no callback, so the test polls the server until the MAC has no
        // registrations left.
        await(() -> standIns.server.registrations(MAC).isEmpty());
    }
}
