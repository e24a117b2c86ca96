/*
 * Robolectric tests of the video screen, where each camera stored under a central becomes a tab
 * with a VideoFragment page whose problem overlay is hidden once its stream plays. One test walks
 * from the central list's video button through paging, a snapshot to the Pictures folder, and a
 * reconnect after a failing stream; one checks that a connect action forwards to MainActivity with
 * the MAC and finishes; one checks that credentials with reserved characters are percent-encoded
 * into the stream address. playable, waitFor, USER and PASSWORD come from CameraStandIns, and a
 * NotifStandIns is opened before and closed after every test.
 */
package pl.bralelix.versacontrol.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.SubMenu;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.bralelix.onvifcamera.model.Camera;
import pl.bralelix.onvifcamera.video.VideoFragment;
import pl.bralelix.versacontrol.NotifStandIns;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa_;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.service.CommunicationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.onvifcamera.CameraStandIns.*;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * Opened in setUp and closed in tearDown, so nothing it holds carries over into the next test.
     */
    private NotifStandIns notifServer;

    @Before
    public void setUp() throws Exception {
        notifServer = new NotifStandIns();
    }

    @After
    public void tearDown() throws Exception {
        notifServer.close();
    }

    @Test
    public void camerasArePagedPlayedSnappedAndReconnected() throws Exception {
        // Yard uses the central's address, which the notification server knows (127.0.0.2)
        Central central = storeHome();
        // Gate has its own address, no credentials and number 0, so it becomes the first tab.
        Versa_.getInstance().getDao().getCameraDao().insert(new pl.bralelix.versacontrol.dao.Camera(
                null, "Gate", "127.0.0.1", false, 554, "gate", null, null, 0, central.getId()));
        // Yard has no address of its own, takes the central's, and has number 1 and credentials,
        // so it becomes the second tab.
        Versa_.getInstance().getDao().getCameraDao().insert(new pl.bralelix.versacontrol.dao.Camera(
                null, "Yard", null, true, 554, "yard", USER, PASSWORD, 1, central.getId()));
        // Only Gate's address plays at this point; Yard's stays failing until it is made playable
        // further down.
        playable("rtsp://127.0.0.1:554/gate");
        // Granted up front so the snapshot can be written without a permission prompt.
        shadowOf(Versa_.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Binding to CommunicationService from the app hands back the binder of an instance
        // created here, so activities can bind without a real service start.
        shadowOf(Versa_.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(Versa_.getInstance(), CommunicationService.class),
                Robolectric.buildService(CommunicationService.class).create().get().onBind(null));

        // the video button of the central's row in the list
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        RecyclerView centrals = main.findViewById(android.R.id.list);
        // Waits until the list has bound its first row, then taps that row's video button.
        waitFor(() -> centrals.findViewHolderForAdapterPosition(0)).itemView.findViewById(R.id.iv_video).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Built from the very intent MainActivity started, so the extras come from the list's own
        // path.
        VideoActivity_ video = Robolectric.buildActivity(VideoActivity_.class, started).setup().get();

        TabLayout tabs = video.findViewById(R.id.tabs);
        // Two stored cameras give two tabs, ordered by number: Yard, with number 1, is the second.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Yard", tabs.getTabAt(1).getText().toString());
        View gate = waitFor(() -> page(video, "Gate"));
        // The overlay going away is how the test knows Gate's stream plays.
        waitFor(() -> gate.findViewById(R.id.l_problem_wrapper).getVisibility() == View.GONE);

        gate.findViewById(R.id.iv_picture).performClick();
        // The snapshot lands in a folder named after the app under Pictures; exactly one file is
        // expected, named from the central and camera names, with a .jpg ending, no colon and
        // non-empty content.
        File[] pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                video.getString(R.string.app_name)).listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().startsWith("Home - Gate ") && pictures[0].getName().endsWith(".jpg"));
        assertFalse(pictures[0].getName().contains(":"));
        assertTrue(pictures[0].length() > 0);

        // the drawer's second camera; its stream fails until it plays, then a tap reconnects
        SubMenu cameras = ((NavigationView) video.findViewById(R.id.drawer)).getMenu().findItem(R.id.central_name).getSubMenu();
        ((MenuBuilder) cameras).performItemAction(cameras.getItem(1), 0);
        assertEquals(1, ((ViewPager) video.findViewById(R.id.pager)).getCurrentItem());
        View yard = waitFor(() -> page(video, "Yard"));
        // Yard's address is not playable yet, so its page shows the problem overlay.
        waitFor(() -> yard.findViewById(R.id.l_problem).getVisibility() == View.VISIBLE);
        // The address Yard's page has to build: its credentials plus the central's address,
        // because Yard uses the central's address.
        playable("rtsp://" + USER + ":" + PASSWORD + "@127.0.0.2:554/yard");
        // A tap on the overlay reconnects; the overlay going away proves the new attempt reached
        // the address that now plays.
        yard.findViewById(R.id.l_problem_wrapper).performClick();
        waitFor(() -> yard.findViewById(R.id.l_problem_wrapper).getVisibility() == View.GONE);
    }

    @Test
    public void connectActionFromAnotherCentralsScreenOpensTheListWithTheMac() {
        // a tapped push handed to this screen: no central is loaded, the list connects instead
        VideoActivity_ video = Robolectric.buildActivity(VideoActivity_.class, VideoActivity_.intent(Versa_.getInstance())
                .action("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL").mac(NotifStandIns.MAC)
                .startedFromCentral(true).get()).setup().get();
        // With this action no central is loaded; the screen starts MainActivity carrying the MAC
        // and finishes itself.
        Intent main = shadowOf(video).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        assertEquals(NotifStandIns.MAC, main.getStringExtra("mac"));
        assertTrue(video.isFinishing());
    }

    @Test
    public void aPasswordWithAtSignSlashAndColonPlays() throws Exception {
        Central central = storeHome();
        // The @, / and : in the password would otherwise break the user part of the stream
        // address.
        Versa_.getInstance().getDao().getCameraDao().insert(new pl.bralelix.versacontrol.dao.Camera(
                null, "Gate", "127.0.0.1", false, 554, "gate", USER, "p@ss/:1", 0, central.getId()));
        // the stream address carries the credentials percent-encoded
        playable("rtsp://" + USER + ":p%40ss%2F%3A1@127.0.0.1:554/gate");

        VideoActivity_ video = Robolectric.buildActivity(VideoActivity_.class,
                VideoActivity_.intent(Versa_.getInstance()).centralId(central.getId()).get()).setup().get();
        View gate = waitFor(() -> page(video, "Gate"));
        waitFor(() -> gate.findViewById(R.id.l_problem_wrapper).getVisibility() == View.GONE);
    }

    /** Home, whose MAC the notification server knows. */
    private static Central storeHome() {
        // Home is stored with the MAC and code of NotifStandIns, so the server there knows this
        // central.
        Central central = new Central(null, "Home", NotifStandIns.MAC, NotifStandIns.CODE, "1234", 0,
                false, false, "0000000", true, false, 0, null, null, null, null, null);
        Versa_.getInstance().getDao().getCentralDao().insert(central);
        return central;
    }

    private static View page(VideoActivity_ video, String camera) {
        // Returns the view of the VideoFragment whose camera argument has the given name, or null
        // while that page is not created yet, which lets waitFor poll on it.
        for (Fragment f : video.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoFragment && f.getView() != null
                    && camera.equals(((Camera) f.getArguments().getSerializable("camera")).getName())) {
                return f.getView();
            }
        }
        return null;
    }
}
