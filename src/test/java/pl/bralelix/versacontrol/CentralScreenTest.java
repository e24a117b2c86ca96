/*
 * Tests the central screen's actions against the panel. Each test connects and triggers one action
 * through a row's action mode, the options menu or the drawer. It waits until the activity's own
 * lists reflect the result, then reads the panel to see that the change arrived there too.
 */
package pl.bralelix.versacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.ActionMode;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.bralelix.versacontrol.activity.CentralActivity_;
import pl.bralelix.versacontrol.activity.MainActivity_;
import pl.bralelix.versacontrol.fragment.InputsFragment;
import pl.bralelix.versacontrol.fragment.OutputsFragment;
import pl.bralelix.versacontrol.fragment.ZonesFragment;
import pl.bralelix.versacontrol.fragment.abs.CentralComponentsFragment;

/** The central screen's actions, each changing or reading the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class CentralScreenTest extends PanelTestBase {

    /** Taps row n of the page and picks the action from the action mode's menu. */
    private static void act(CentralActivity_ central, CentralComponentsFragment<?> page, int row, int action) {
        // The row tap opens the action mode; the page's callback is then called directly with the
        // menu item looked up by id, skipping the menu's click dispatch.
        tapRow(page, row);
        ActionMode mode = central.getActionMode();
        page.getActionModeCallback().onActionItemClicked(mode, mode.getMenu().findItem(action));
    }

    @Test
    public void armsAndDisarmsZone() {
        CentralActivity_ central = connect();
        ZonesFragment zones = page(central, ZonesFragment.class);

        act(central, zones, 0, R.id.action_arm_full_no_delay);
        // Waiting on the activity's zone first means the reply has come back before the panel's
        // fields are read.
        await(() -> central.getZones().get(0).armed);
        // Panel fields are read while holding the panel's monitor, the same lock the test takes
        // for every panel read.
        synchronized (panel) {
            assertEquals(1, panel.zones.get(0).mode);
            assertTrue(panel.zones.get(0).armed);
        }

        act(central, zones, 0, R.id.action_disarm);
        await(() -> !central.getZones().get(0).armed);
        assertEquals("disarmed", 0, central.getZones().get(0).mode);
        synchronized (panel) {
            assertEquals(0, panel.zones.get(0).mode);
        }
    }

    @Test
    public void locksInputTemporarily() {
        CentralActivity_ central = connect();
        act(central, page(central, InputsFragment.class), 1, R.id.action_lock_temporary);

        await(() -> central.getInputs().get(1).locked);
        synchronized (panel) {
            assertTrue(panel.inputs.get(1).locked);
            // The temporary lock must leave lockedPermanently false, which tells it apart from a
            // permanent lock.
            assertFalse(panel.inputs.get(1).lockedPermanently);
        }
    }

    @Test
    public void switchesOutputOn() {
        CentralActivity_ central = connect();
        central.goToPage(2);
        // The no-op await lets the page switch settle before page() looks up the outputs fragment.
        await(() -> true);
        act(central, page(central, OutputsFragment.class), 0, R.id.action_arm);

        await(() -> central.getOutputs().get(0).active);
        synchronized (panel) {
            assertTrue(panel.outputs.get(0).on);
        }
    }

    @Test
    public void clearsTroubles() {
        CentralActivity_ central = connect();
        central.goToPage(3);
        await(() -> central.isCanClearTroubles());

        shadowOf(central).clickMenuItem(R.id.action_clear_troubles);
        // Also requiring isFetchingTroubles to be false keeps an empty list seen mid-refetch from
        // passing early.
        await(() -> central.getVisibleTroubles().isEmpty() && !central.isFetchingTroubles());
        synchronized (panel) {
            assertTrue(panel.troubles.isEmpty());
        }
    }

    @Test
    public void pagesEventsAndSharesThem() {
        CentralActivity_ central = connect();
        central.goToPage(4);
        await(() -> central.getEvents().get(5).getCode() != null);
        assertEquals(401, (int) central.getEvents().get(5).getCode());

        shadowOf(central).clickMenuItem(R.id.action_send);
        Intent chooser = shadowOf(central).getNextStartedActivity();
        // The share goes out wrapped in a chooser, and the actual send intent is its EXTRA_INTENT
        // extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(app.getString(R.string.event_code_661_restore)));
        assertTrue(text, text.contains(app.getString(R.string.event_code_401_restore)));
    }

    @Test
    public void panelChangesShowLive() {
        CentralActivity_ central = connect();

        panel.setViolated(2, true);
        panel.addTrouble("Tamper", true, "Keypad");

        // Both changes come from the panel with no user action. The null check on getCode comes
        // first because comparing a null Integer with 300 would throw while unboxing. Three
        // troubles are the two present after connecting plus the added one.
        await(() -> central.getInputs().get(2).violated && central.getVisibleTroubles().size() == 3
                && central.getEvents().get(0).getCode() != null && central.getEvents().get(0).getCode() == 300);
    }

    @Test
    public void terminalAsksBeforeArmingOverViolatedInput() {
        CentralActivity_ central = connect();
        panel.setViolated(0, true);
        await(() -> central.getInputs().get(0).violated);

        act(central, page(central, ZonesFragment.class), 0, R.id.action_arm_full_no_delay);
        // A one-element array lets the polling lambda hand the found dialog out, since lambdas
        // cannot assign a local variable. The terminal dialog is told apart by its button4 view.
        final Dialog[] terminal = new Dialog[1];
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            terminal[0] = d != null && d.isShowing() && d.findViewById(R.id.button4) != null ? d : null;
            return terminal[0] != null;
        });
        Button arm = terminal[0].findViewById(android.R.id.button1);
        assertEquals("Arm", arm.getText().toString());
        arm.performClick();

        // Pressing Arm confirms despite the violated input, and the zone must end armed both in
        // the activity and on the panel.
        await(() -> central.getZones().get(0).armed);
        synchronized (panel) {
            assertTrue(panel.zones.get(0).armed);
        }
    }

    @Test
    public void showsAboutAndHelpThenLogsOut() {
        CentralActivity_ central = connect();
        NavigationView drawer = central.findViewById(R.id.drawer);

        drawer.getMenu().performIdentifierAction(R.id.action_about, 0);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("VERSA Plus", ((TextView) about.findViewById(R.id.tv_central_type)).getText().toString());
        // Only the version's prefix is fixed, so anything after v1.06 is accepted.
        assertTrue(((TextView) about.findViewById(R.id.tv_central_version)).getText().toString().startsWith("v1.06"));
        about.dismiss();

        shadowOf(central).clickMenuItem(R.id.action_help);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        drawer.getMenu().performIdentifierAction(R.id.action_logout, 0);
        Intent main = shadowOf(central).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        // Logging out both starts MainActivity_ and finishes the central screen.
        assertTrue(central.isFinishing());
    }
}
