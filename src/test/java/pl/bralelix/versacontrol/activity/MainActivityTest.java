/*
 * Checks the list of centrals. With no central it opens the add screen, and with one it binds the
 * communication service and asks it to connect. It shows each row's name, notification badge and
 * video icon, and the badges refresh on a notification broadcast. Dragging saves the new order,
 * and the row menu can delete a central with its data or open it for editing. The drawer opens its
 * screens, and Back closes the drawer first and then needs two presses. setUp saves Home (number
 * 0) and Office (number 1), and tests delete them to reach the zero- and one-central cases.
 */
package pl.bralelix.versacontrol.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.CentralDao;
import pl.bralelix.versacontrol.dao.NotifDao;
import pl.bralelix.versacontrol.dao.Trouble;
import pl.bralelix.versacontrol.service.CommunicationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.versacontrol.activity.StartupTestSupport.*;

/** The list of centrals: where it leads at start, its rows, menus, drawer and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Central home;
    private Central office;

    /**
     * notFirstStart runs before the centrals are added, so every test starts from two saved
     * centrals.
     */
    @Before
    public void setUp() {
        notFirstStart();
        home = addCentral("Home", 0);
        office = addCentral("Office", 1);
    }

    /**
     * Builds the list and idles, so its rows are loaded and any activity or service it starts is
     * already recorded.
     */
    private MainActivity_ start() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Uses the row's view holder. A position with no holder gives null, and the next call fails.
     */
    private View row(MainActivity_ activity, int position) {
        RecyclerView list = activity.findViewById(android.R.id.list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Ordered by Number ascending, so the saved order reads the same way the list shows it.
     */
    private List<Central> byNumber() {
        return app().getDao().getCentralDao().queryBuilder().orderAsc(CentralDao.Properties.Number).list();
    }

    @Test
    public void noCentralOpensCreateCentral() {
        // With no centrals the list starts the add screen and also shows its own bt_new_central
        // button.
        app().getDao().getCentralDao().deleteAll();
        MainActivity_ activity = start();
        assertEquals(CreateCentralActivity_.class.getName(), target(nextStarted()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_new_central).getVisibility());
    }

    @Test
    public void oneCentralConnectsAtOnce() {
        app().getDao().getCentralDao().delete(office);
        // the service's side is a messenger that keeps the request, so no connection outlives the test
        Message[] request = new Message[1];
        // Message.obtain copies the request because the looper recycles the original message once
        // the handler returns.
        Messenger service = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            request[0] = Message.obtain(m);
            return true;
        }));
        // Binding to CommunicationService now gets this messenger's binder in place of the real
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CommunicationService.class), service.getBinder());
        start();
        boolean started = false;
        // Searches every started service for the communication service. |= keeps the flag true
        // once any intent matches.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            started |= CommunicationService.class.getName().equals(target(intent));
        }
        assertTrue("connecting to the only central", started);
        // The connect request carries the only central's MAC under "mac".
        assertEquals(home.getMac(), request[0].getData().getString("mac"));
    }

    @Test
    public void rowsShowNameBadgeAndVideo() {
        addNotifs(home, 120);
        addCamera(home);
        MainActivity_ activity = start();
        assertNull("two centrals: nothing opened", nextStarted());
        assertEquals(View.GONE, activity.findViewById(R.id.bt_new_central).getVisibility());

        View first = row(activity, 0);
        assertEquals("Home", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        // Home has 120 notifications, but its badge shows "99". Office has none, so its badge and
        // video icon stay hidden.
        assertEquals("99", ((TextView) first.findViewById(R.id.tv_notif_count)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_video).getVisibility());
        View second = row(activity, 1);
        assertEquals("Office", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.tv_notif_count).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.iv_video).getVisibility());

        addNotifs(office, 3);
        // Three new notifications for Office and the broadcast refresh row 1, whose badge then
        // shows "3".
        activity.sendBroadcast(new Intent("pl.bralelix.versacontrol.NOTIFICATION_INTENT"));
        idle();
        TextView badge = row(activity, 1).findViewById(R.id.tv_notif_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
    }

    @Test
    public void reorderSavesOrder() {
        MainActivity_ activity = start();
        // The start, move and end calls stand in for a drag. Moving position 1 to 0 puts Office at
        // number 0 and Home at 1 once the move ends.
        activity.adapter.onItemMoveStart();
        activity.adapter.onItemMove(1, 0);
        activity.adapter.onItemMoveEnd();
        // greenDAO's clear() empties the session's entity cache, so the next query reads rows from
        // the database rather than objects already held in memory.
        app().getDao().clear();
        List<Central> saved = byNumber();
        assertEquals("Office", saved.get(0).getName());
        assertEquals(0, saved.get(0).getNumber());
        assertEquals("Home", saved.get(1).getName());
        assertEquals(1, saved.get(1).getNumber());
    }

    @Test
    public void deleteRemovesCentralWithAllData() {
        addNotifs(home, 2);
        addCamera(home);
        // A trouble row is added and checked as linked to Home, so its removal can be confirmed
        // after the delete.
        app().getDao().getTroubleDao().insert(new Trouble(null, 1, "0", "trouble", home.getId()));
        assertEquals(1, app().getDao().getCentralDao().load(home.getId()).getTroubleList().size());
        MainActivity_ activity = start();
        // Row 0 is Home. Its menu's remove item opens a dialog, and its positive button performs
        // the delete.
        row(activity, 0).findViewById(R.id.iv_central_actions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_centrals_remove));
        idle();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(activity.getString(R.string.deleted_device), ShadowToast.getTextOfLatestToast());
        app().getDao().clear();
        List<Central> left = byNumber();
        assertEquals(1, left.size());
        assertEquals("Office", left.get(0).getName());
        // Office moves from number 1 to 0 once Home is removed.
        assertEquals("renumbered", 0, left.get(0).getNumber());
        assertEquals(0, app().getDao().getNotifDao().queryBuilder()
                .where(NotifDao.Properties.CentralId.eq(home.getId())).count());
        assertEquals(0, app().getDao().getCameraDao().count());
        assertEquals(0, app().getDao().getTroubleDao().count());
        // The list's adapter drops the deleted row too.
        assertEquals(1, ((RecyclerView) activity.findViewById(android.R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void rowMenuEditOpensModify() {
        MainActivity_ activity = start();
        // Row 1 is Office, so the edit intent must carry Office's id under "centralId".
        row(activity, 1).findViewById(R.id.iv_central_actions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_centrals_edit));
        Intent edit = nextStarted();
        assertEquals(ModifyCentralActivity_.class.getName(), target(edit));
        assertEquals(office.getId(), edit.getSerializableExtra("centralId"));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity_ activity = start();
        // Each drawer item is run through the menu. The first three are checked one by one through
        // the next started activity.
        activity.drawer.getMenu().performIdentifierAction(R.id.action_add_central, 0);
        assertEquals(CreateCentralActivity_.class.getName(), target(nextStarted()));
        activity.drawer.getMenu().performIdentifierAction(R.id.action_notifcation, 0);
        assertEquals(SystemNotificationsActivity_.class.getName(), target(nextStarted()));
        activity.drawer.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity_.class.getName(), target(nextStarted()));
        activity.drawer.getMenu().performIdentifierAction(R.id.action_about, 0);
        idle();
        // The about item opens a dialog instead of a screen, and its version text is checked by
        // its start.
        TextView version = latestDialog().findViewById(R.id.tv_version);
        assertTrue(version.getText().toString().startsWith("v1.4.10 "));
        activity.drawer.getMenu().performIdentifierAction(R.id.action_exit, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesDrawerThenNeedsDoublePress() {
        MainActivity_ activity = start();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Opened without animation. The first Back should close the drawer rather than leave the
        // screen.
        drawerLayout.openDrawer(Gravity.LEFT, false);
        activity.onBackPressed();
        // 60 frames of 16 ms advance the clock by about 960 ms while the drawer settles.
        for (int frame = 0; frame < 60; frame++) {
            // no drawing here: run the drawer's settle animation frame by frame
            drawerLayout.computeScroll();
            idleFor(16);
        }
        assertFalse(drawerLayout.isDrawerVisible(Gravity.LEFT));
        assertFalse(activity.isFinishing());

        // With the drawer closed, the first Back only shows the back_again toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_again), ShadowToast.getTextOfLatestToast());
        // After 2100 ms the earlier press no longer counts, so the next Back acts as a first press
        // again, and only the one after it finishes.
        idleFor(2100);
        activity.onBackPressed();
        assertFalse("the first press expired", activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
