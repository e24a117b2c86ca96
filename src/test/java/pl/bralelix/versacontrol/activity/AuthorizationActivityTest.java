/*
 * Checks the unlock screen shown at cold start when an app password is set and one central is
 * saved. A right password starts the main list and finishes the screen. A wrong one puts an error
 * on the password field and leaves the screen open. The third failure opens a dialog offering a
 * reset, and confirming it twice wipes the centrals and prefs and restarts at the splash. A reset
 * offer saved in prefs shows the reset button when the screen next starts.
 */
package pl.bralelix.versacontrol.activity;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.bralelix.versacontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.bralelix.versacontrol.activity.StartupTestSupport.*;

/** Unlock at cold start. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {

    /**
     * Reassigned in resetOfferStaysForNextStart so that login() drives the second instance instead
     * of the one from setUp.
     */
    private AuthorizationActivity_ activity;

    /**
     * The password and the central are stored before the activity is built, so the screen starts
     * with them already in place.
     */
    @Before
    public void setUp() {
        setPassword();
        addCentral("Home", 0);
        activity = Robolectric.buildActivity(AuthorizationActivity_.class).setup().get();
    }

    /**
     * Types into et_password and taps bt_login on whichever activity the field holds. idle() runs
     * after the click so the callers can read its outcome.
     */
    private void login(String password) {
        ((TextView) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.bt_login).performClick();
        idle();
    }

    @Test
    public void rightPasswordOpensMainList() {
        // The reset button stays hidden while no reset offer is saved.
        assertEquals(View.GONE, activity.findViewById(R.id.bt_reset).getVisibility());
        login(PASSWORD);
        assertEquals(MainActivity_.class.getName(), target(nextStarted()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsError() {
        login("wrong-one");
        TextInputLayout til = activity.findViewById(R.id.til_password);
        // getError returns a CharSequence, so String.valueOf is used to compare it as text. With
        // no error set it yields "null", and the assertion fails.
        assertEquals(activity.getString(R.string.error_password_wrong), String.valueOf(til.getError()));
        assertNull(nextStarted());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void thirdFailureOffersResetThatClearsAllData() {
        // Two failures leave no dialog. Only the third brings up failed_login and saves
        // displayPasswordReset.
        login("wrong-1");
        login("wrong-2");
        assertNull(latestDialog());
        login("wrong-3");
        AlertDialog failed = latestDialog();
        assertEquals(activity.getString(R.string.failed_login), message(failed).toString());
        assertTrue(prefs().displayPasswordReset().get());

        // The first positive button leads to the reset_confirmation dialog, and its own positive
        // button does the wipe.
        click(failed, DialogInterface.BUTTON_POSITIVE);
        AlertDialog confirm = latestDialog();
        assertEquals(activity.getString(R.string.reset_confirmation), message(confirm).toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        assertEquals(SplashActivity_.class.getName(), target(nextStarted()));
        assertTrue(activity.isFinishing());
        assertEquals(0, app().getDao().getCentralDao().count());
        assertTrue("prefs cleared: first start again", prefs().firstStart().get());
        assertEquals("", prefs().password().get());
    }

    @Test
    public void resetOfferStaysForNextStart() {
        // The offer is saved before a second instance is built, standing in for the next start of
        // the app.
        prefs().edit().displayPasswordReset().put(true).apply();
        AuthorizationActivity_ again = Robolectric.buildActivity(AuthorizationActivity_.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.bt_reset).getVisibility());
        activity = again;
        login(PASSWORD);
        assertFalse("a right password withdraws the offer", prefs().displayPasswordReset().get());
    }
}
