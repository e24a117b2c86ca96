/*
 * Checks the lock that MainActivity_ puts up when it returns from the background with a password
 * set. setUp stores the password, adds two centrals and starts the activity, with no dialog while
 * it stays in front. It then pauses, stops, restarts and resumes it, which shows the lock dialog.
 * The tests cover a correct unlock, cancelling, three wrong passwords, and the exitApp intent that
 * every exit path starts.
 */
package pl.bralelix.versacontrol.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.bralelix.versacontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.bralelix.versacontrol.activity.StartupTestSupport.*;

/** The app asks for the password again when it comes back from the background. */
@RunWith(RobolectricTestRunner.class)
public class SecuredActivityTest {

    /**
     * Kept so that the tests can read appBlock on the same activity instance that showed the lock.
     */
    private ActivityController<MainActivity_> controller;

    @Before
    public void setUp() {
        setPassword();
        addCentral("Home", 0);
        addCentral("Office", 1);
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        idle();
        assertNull("no lock while in front", latestDialog());
        // Only this stop followed by a restart brings up the lock, because the screen had no
        // dialog while in front.
        controller.pause().stop();
        controller.restart().resume();
        idle();
    }

    /**
     * Checks that the latest dialog has a password field, which tells it apart from other dialogs.
     */
    private AlertDialog lockDialog() {
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.findViewById(R.id.et_password) != null);
        return dialog;
    }

    private void enter(AlertDialog dialog, String password) {
        ((TextView) dialog.findViewById(R.id.et_password)).setText(password);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Each exit goes through a new MainActivity_ with exitApp true and FLAG_ACTIVITY_CLEAR_TASK,
     * which clears the existing task.
     */
    private void assertExitStarted() {
        Intent exit = nextStarted();
        assertEquals(MainActivity_.class.getName(), target(exit));
        assertTrue(exit.getBooleanExtra("exitApp", false));
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void rightPasswordUnlocks() {
        AlertDialog dialog = lockDialog();
        assertTrue(controller.get().appBlock);
        enter(dialog, PASSWORD);
        assertFalse(dialog.isShowing());
        assertFalse(controller.get().appBlock);
        // A correct unlock starts no other activity.
        assertNull(nextStarted());
    }

    @Test
    public void cancelExits() {
        click(lockDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertExitStarted();
    }

    @Test
    public void threeFailuresExit() {
        AlertDialog dialog = lockDialog();
        enter(dialog, "bad-1");
        enter(dialog, "bad-2");
        // After two failures the same dialog stays open and nothing has been started; the third
        // failure closes it and shows the unlock_failed message instead.
        assertTrue(dialog.isShowing());
        assertNull(nextStarted());
        enter(dialog, "bad-3");
        assertFalse(dialog.isShowing());
        AlertDialog failed = latestDialog();
        assertEquals(controller.get().getString(R.string.unlock_failed), message(failed).toString());
        click(failed, DialogInterface.BUTTON_POSITIVE);
        assertExitStarted();
    }

    @Test
    public void exitIntentFinishesMain() {
        // A separate instance built with exitApp finishes at once during setup.
        MainActivity_ exiting = Robolectric.buildActivity(MainActivity_.class,
                MainActivity_.intent(controller.get()).exitApp(true).get()).setup().get();
        assertTrue(exiting.isFinishing());
    }
}
