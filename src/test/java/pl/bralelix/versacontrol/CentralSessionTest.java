/*
 * Tests three central-screen behaviours. These are filtering events by type with a details dialog,
 * logout after inactivity with the timer's clock made controllable, and the first-use intro tips
 * stepped through by tapping the blocking view.
 */
package pl.bralelix.versacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.bralelix.versacontrol.activity.CentralActivity;
import pl.bralelix.versacontrol.activity.CentralActivity_;
import pl.bralelix.versacontrol.fragment.EventsFragment;

/** Events filter and details, inactivity logout, first-use intro on the central screen. */
@RunWith(RobolectricTestRunner.class)
public class CentralSessionTest extends PanelTestBase {

    @Test
    public void filtersEventsByTypeAndShowsDetails() {
        CentralActivity_ central = connect();
        central.goToPage(4);
        await(() -> central.getEvents().get(5).getCode() != null);
        EventsFragment events = page(central, EventsFragment.class);

        shadowOf(central).clickMenuItem(R.id.action_filter);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = filter.getListView();
        // getView builds a detached row view just to pass to performItemClick, which ticks
        // position 1 of the filter list.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1); // arming
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper applies the filter before the list count is read, and two arming
        // events remain.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = events.getView().findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());

        tapRow(events, 0);
        TextView details = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(details.getText().toString(), details.getText().toString().contains(app.getString(R.string.event_code_401)));
    }

    @Test
    public void logsOutAfterInactivityWarnings() throws Exception {
        CentralActivity_ central = connect();
        // The timer's executor runs on the main looper, so the Robolectric clock drives it.
        final Handler main = new Handler(Looper.getMainLooper());
        // The private timer executor is swapped by reflection before onUserInteraction arms it.
        // The replacement's schedule returns a real future that runs nothing for a day, while the
        // task itself is posted to the main looper after the requested delay. The task runs only
        // if that future was not cancelled, so resetting the timer still stops it.
        Field executor = CentralActivity.class.getDeclaredField("inactivityTimeoutExecutor");
        executor.setAccessible(true);
        executor.set(central, new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable r, long delay, TimeUnit unit) {
                ScheduledFuture<?> future = super.schedule(() -> { }, 1, TimeUnit.DAYS);
                main.postDelayed(() -> {
                    if (!future.isCancelled()) r.run();
                }, unit.toMillis(delay));
                return future;
            }
        });
        central.onUserInteraction();
        int toasts = ShadowToast.shownToastCount();

        // At 109 s no new toast appears, and at 110 s the warning says 10 seconds remain. At 120
        // s, ten seconds later, the screen finishes with the disconnection toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(109));
        assertEquals(toasts, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.inactivity_warn_device, "10"), ShadowToast.getTextOfLatestToast());
        assertFalse(central.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(central.isFinishing());
        assertEquals(app.getString(R.string.inactivity_disconnection_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void introTipsOnFirstUse() {
        // Resetting the shown flag makes connect() show the intro again.
        app.prefs.centralConnectionIntroShown().put(false);
        CentralActivity_ central = connect();
        View block = central.findViewById(R.id.block_view);
        int[] tips = {R.string.intro_central_data_device, R.string.intro_central_tabs, R.string.intro_central_help,
                R.string.intro_central_hamburger, R.string.intro_central_interactive};
        for (int tip : tips) {
            assertTrue(app.getString(tip), shows(central.getWindow().getDecorView(), app.getString(tip)));
            // Each tap on the blocking view moves to the next tip, in the order of the array.
            block.performClick();
        }
        // After the last tap no tip is shown, the block view is gone and the flag is saved as
        // shown.
        assertFalse(shows(central.getWindow().getDecorView(), app.getString(R.string.intro_central_interactive)));
        assertEquals(View.GONE, block.getVisibility());
        assertTrue(app.prefs.centralConnectionIntroShown().get());
    }

    private static boolean shows(View v, String text) {
        // This is a depth-first search of the view tree; contentEquals compares the shown
        // CharSequence, so styled text matches too.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
