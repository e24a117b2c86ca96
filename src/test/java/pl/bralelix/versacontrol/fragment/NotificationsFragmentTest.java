/*
 * Checks that switching off push for a central in its edit screen and saving removes the device's
 * registration on the notification server and stores push as false. Before the edit, MAC is
 * registered with the push token through NotifServerRegistrationAT, and the test waits for that,
 * so an empty registration map afterwards can only come from the save.
 */
package pl.bralelix.versacontrol.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.versacontrol.NotifStandIns.CODE;
import static pl.bralelix.versacontrol.NotifStandIns.MAC;
import static pl.bralelix.versacontrol.NotifStandIns.app;
import static pl.bralelix.versacontrol.NotifStandIns.await;
import static pl.bralelix.versacontrol.NotifStandIns.storeCentral;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.Switch;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.bralelix.versacontrol.NotifStandIns;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.activity.ModifyCentralActivity_;
import pl.bralelix.versacontrol.at.NotifServerRegistrationAT;
import pl.bralelix.versacontrol.at.NotifServerValidationATTest;
import pl.bralelix.versacontrol.dao.Central;

@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {
    /**
     * Rebuilt in setUp and closed in tearDown, so each test gets its own server and token.
     */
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
    public void pushSwitchedOffIsUnregisteredOnSave() throws Exception {
        Central central = storeCentral("Home", MAC, true, "1000000", true);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NotifServerValidationATTest.Result registered = new NotifServerValidationATTest.Result();
        new NotifServerRegistrationAT(host, MAC, CODE, registered, "1000000");
        await(() -> registered.ran);
        // The token must be listed once for MAC, mapped to 1, before the save can be shown to
        // remove it.
        assertEquals(Collections.singletonMap(standIns.token, 1), standIns.server.registrations(MAC));

        ModifyCentralActivity_ modify = Robolectric.buildActivity(ModifyCentralActivity_.class,
                ModifyCentralActivity_.intent(app()).centralId(central.getId()).get()).setup().get();
        // Lets work that the activity posted to the main thread finish before the switch is read.
        shadowOf(Looper.getMainLooper()).idle();
        Switch push = modify.findViewById(R.id.sw_alarms);
        assertTrue(push.isChecked());
        push.setChecked(false);
        // Saving goes through the options menu item, as a user tap would.
        shadowOf(modify).clickMenuItem(R.id.action_save);

        // Unregistering finishes asynchronously, so the test polls until MAC has no registrations
        // left and only then reads the stored central.
        await(() -> standIns.server.registrations(MAC).isEmpty());
        assertFalse(app().getDao().getCentralDao().load(central.getId()).getPush());
    }
}
