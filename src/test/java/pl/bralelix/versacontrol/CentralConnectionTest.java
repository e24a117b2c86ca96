/*
 * Checks connecting to the panel held by PanelTestBase. It covers a successful connection and its
 * first fetch, and a reopened central read back from stored events. It also covers three refusals
 * (unknown code, unplugged panel, busy panel), each seen by polling the latest dialog's text
 * through awaitDialogText.
 */
package pl.bralelix.versacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.bralelix.stand.panel.PanelState;
import pl.bralelix.versacontrol.activity.CentralActivity_;
import pl.bralelix.versacontrol.activity.MainActivity_;
import pl.bralelix.versacontrol.service.CommunicationService;

/** Connecting (with the relay's refusals) and the initial sync. */
@RunWith(RobolectricTestRunner.class)
public class CentralConnectionTest extends PanelTestBase {

    @Test
    public void connectsAndFetchesThePanel() {
        CentralActivity_ central = connect();

        assertEquals("House", central.getVisibleZones().get(0).name);
        assertEquals(8, central.getVisibleInputs().size());
        assertEquals(12, central.getVisibleOutputs().size());
        // Troubles are polled with await, while the zone, input and output counts are asserted at
        // once.
        await(() -> central.getVisibleTroubles().size() == 2);
        assertEquals("Admin", central.getSupportActionBar().getSubtitle().toString());
        assertEquals(5, ((ViewPager) central.findViewById(R.id.pager)).getAdapter().getCount());
        int[] latest = panel.getLatestEvent();
        assertEquals(latest[0], (int) central.getEvents().get(0).getCode());
        // The expected address is eight below the panel's next event address; for example, a next
        // address of 800 gives 792.
        assertEquals(panel.getNextEventAddress() - 8, central.getEvents().get(0).getAddress());
    }

    @Test
    public void reopenedCentralListsStoredNewestEventFirst() {
        CentralActivity_ first = connect();
        int newest = first.getCentral().getLatestEvent().getAddress();
        first.finish();
        service.onDestroy();
        // Reconnecting waits until the panel's relay lookup for this mac and code answers RELAY_OK
        // again after the service was destroyed.
        await(() -> panel.relayLookup(panel.mac, panel.code) == PanelState.RELAY_OK);

        Intent reopen = awaitCentralScreen(startMain());
        // Only create() is run, and the newest address recorded from the first session must head
        // the event list.
        CentralActivity_ second = Robolectric.buildActivity(CentralActivity_.class, reopen).create().get();
        assertEquals(newest, second.getEvents().get(0).getAddress());
    }

    @Test
    public void wrongCodeIsRefused() {
        addCentral("FFFFFFFFFFFFFFFF", "1234");
        startMain();
        awaitDialogText(android.R.id.message, app.getString(R.string.error_auth_device));
    }

    @Test
    public void unpluggedPanelIsReported() {
        panel.setPlugged(false);
        addCentral(panel.code, "1234");
        startMain();
        awaitDialogText(android.R.id.message, app.getString(R.string.error_offline_device));
    }

    @Test
    public void busyPanelWaitsUntilAborted() {
        panel.setOccupied(true);
        addCentral(panel.code, "1234");
        MainActivity_ main = startMain();
        awaitDialogText(android.R.id.text1, app.getString(R.string.waiting_busy_device));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true condition makes await return at its first check. It is called only for
        // the work await runs before checking, after which the stopped service and the absence of
        // a started screen are read.
        await(() -> true);
        Intent stopped = shadowOf(main).getNextStoppedService();
        assertEquals(CommunicationService.class.getName(), stopped.getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Waits until the latest dialog shows the expected text in the given view. */
    private static void awaitDialogText(int id, String expected) {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // A missing or hidden dialog yields a null view, so the condition stays false and
            // polling goes on instead of failing with a null pointer.
            TextView tv = d == null || !d.isShowing() ? null : (TextView) d.findViewById(id);
            return tv != null && expected.equals(tv.getText().toString());
        });
    }
}
