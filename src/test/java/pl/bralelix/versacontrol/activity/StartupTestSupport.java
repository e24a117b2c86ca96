/*
 * Static helpers for the start-up tests, with no state of their own: they put centrals,
 * notifications and cameras into the DAO of the application singleton, write preferences that mark
 * the first start as done or switch the app password on, drive the Robolectric main looper, and
 * read back the dialog and activity intents the app produces. A test typically seeds data and
 * prefs, launches an activity, calls idle or idleFor, then inspects latestDialog or nextStarted.
 */
package pl.bralelix.versacontrol.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.bralelix.versacontrol.PasswordHelper;
import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.Versa_;
import pl.bralelix.versacontrol.dao.Camera;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.Notif;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the start-up tests: data, prefs, dialogs, main looper. */
final class StartupTestSupport {

    /**
     * The plain text whose salted hash setPassword stores, so a test can enter this value and have
     * it match.
     */
    static final String PASSWORD = "secret1";

    private StartupTestSupport() {
    }

    static Versa app() {
        return Versa_.getInstance();
    }

    static Prefs_ prefs() {
        // Built anew on every call over the Robolectric application context, so an edit and a
        // later read in the same test work on separate Prefs_ objects.
        return new Prefs_(RuntimeEnvironment.getApplication());
    }

    /** State after the first start, with the app password PASSWORD switched on. */
    static void setPassword() {
        // A fresh salt on each call; salt and hash go into the same edit, so the stored pair
        // always belongs together.
        String salt = PasswordHelper.generateSalt();
        prefs().edit().firstStart().put(false).salt().put(salt)
                .password().put(PasswordHelper.generateHash(PASSWORD, salt))
                .passwordEnabled().put(true).apply();
    }

    static void notFirstStart() {
        // Touches only the first-start flag; the password entries stay as they were.
        prefs().edit().firstStart().put(false).apply();
    }

    static Central addCentral(String name, long number) {
        // The MAC ends in number appended to a fixed prefix, so 3 gives a last group of 03 while
        // 12 gives 012; distinct, well-formed MACs hold only for 0 to 9.
        Central central = new Central(null, name, "00:11:22:33:44:0" + number, "00 00 00 00 00 00 00 00",
                "1234", 0, false, false, "0000000", true, false, number, null, null, null, null, null);
        // addNotifs and addCamera read central.getId(), so they take a central returned by this
        // method after its insert.
        app().getDao().getCentralDao().insert(central);
        return central;
    }

    static void addNotifs(Central central, int count) {
        for (int i = 0; i < count; i++) {
            // Each notification gets the text "n" plus i and the value i, so count 3 stores n0, n1
            // and n2; all carry the current time and the central's id.
            app().getDao().getNotifDao().insert(new Notif(null, "n" + i, (long) i, new Date(), central.getId()));
        }
    }

    static void addCamera(Central central) {
        app().getDao().getCameraDao().insert(new Camera(null, "cam", "127.0.0.1", false, 8080, "/", "", "", 0, central.getId()));
    }

    static void idle() {
        // Runs the tasks already queued on the main looper without moving its clock; delayed tasks
        // need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null both when no dialog was ever shown and when the latest one is already dismissed; a
        // showing dialog that is not a support AlertDialog throws on the cast.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static CharSequence message(AlertDialog dialog) {
        // Reads the framework's standard message view of the dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles after the click so work the button posts to the main thread has run before the
        // test asserts.
        idle();
    }

    static String target(Intent intent) {
        // A null intent maps to null, so a test can assert that nothing was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static Intent nextStarted() {
        // Takes the intent off the queue of started activities; the next call returns the one
        // after it, or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
