/*
 * Tests NotifServerValidationAT against the server held by NotifStandIns. For the known MAC and
 * its code the callback reports synchronized; for a second central the server holds, it reports
 * notifications disabled. For a wrong code the waiting dialog closes, an error dialog shows and
 * the callback never runs. Result copies the callback's getters into volatile fields for the
 * polling test, and the registration test reuses it.
 */
package pl.bralelix.versacontrol.at;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.bralelix.versacontrol.NotifStandIns.CODE;
import static pl.bralelix.versacontrol.NotifStandIns.MAC;
import static pl.bralelix.versacontrol.NotifStandIns.await;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.bralelix.versacontrol.NotifStandIns;

@RunWith(RobolectricTestRunner.class)
public class NotifServerValidationATTest {
    private NotifStandIns standIns;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        standIns = new NotifStandIns();
        // A second central on the server; validating it with the right code is expected to report
        // push disabled.
        standIns.server.addCentral("0013A2B4C5D7", CODE, true, null);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        standIns.close();
    }

    @Test
    public void validCentralWrongCodeAndPushDisabled() throws Exception {
        Result valid = validate(MAC, CODE);
        await(() -> valid.ran);
        assertTrue(valid.synchr);
        assertFalse(valid.disabled);

        Result disabled = validate("0013A2B4C5D7", CODE);
        await(() -> disabled.ran);
        assertTrue(disabled.disabled);

        // a wrong code: an error dialog and no callback
        Result wrong = validate(MAC, "FEDCBA9876543210");
        // Right after the task starts, the latest dialog is its waiting dialog; the test then
        // waits for a different one to show and checks the waiting one closed.
        Dialog waiting = ShadowDialog.getLatestDialog();
        await(() -> ShadowDialog.getLatestDialog() != waiting && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(waiting.isShowing());
        // A wrong code ends with the dialog only; the callback stays unrun.
        assertFalse(wrong.ran);
    }

    private Result validate(String mac, String code) {
        Result result = new Result();
        // The constructor starts the validation; the result is filled in later by the callback.
        new NotifServerValidationAT(activity, mac, code, result);
        return result;
    }

    public static class Result extends NotifServerValidationAT.NotifATCallback {
        /**
         * Volatile so values written wherever the callback runs are visible to the test thread
         * polling with await.
         */
        public volatile boolean ran, synchr, disabled;

        @Override
        public void run() {
            synchr = isSynchr();
            disabled = isNotifDisabled();
            // Set after the other two, so once a poll sees ran, synchr and disabled are already in
            // place.
            ran = true;
        }
    }
}
