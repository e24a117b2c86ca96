/*
 * Shows live video for every camera of one central, one VideoFragment page per camera in a tabbed
 * pager, with a drawer that mirrors the page list in portrait and a touch-revealed control overlay
 * in landscape fullscreen. The central is loaded by id from the extras only when the intent has no
 * action. With the CONNECT_TO_CENTRAL or OPEN_SYSTEM_NOTIF actions, the screen hands off to a
 * connection or to MainActivity and shows no pages. Pages that need the central's address register
 * one-time callbacks. A single background lookup fills centralIp, then the callbacks run on the UI
 * thread and are dropped. Setup relies on an order: extras and central first, then the address
 * check, then the views.
 */
package pl.bralelix.versacontrol.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.onvifcamera.video.VideoFragment;
import pl.bralelix.versacontrol.AboutCentralDialog;
import pl.bralelix.versacontrol.Config;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.activity.abs.CommunicationActivity;
import pl.bralelix.versacontrol.dao.Camera;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.helper.NotifServerHelper;
import pl.bralelix.versacontrol.service.CommunicationService;
import pl.bralelix.versacontrol.util.CameraConverter;
import pl.bralelix.versacontrol.widget.NonSwipeableViewPager;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Implements VideoFragment.CentralIpCallback so pages can ask this activity for the central's
 * address.
 */
@EActivity(R.layout.a_video)
@OptionsMenu(R.menu.video_actions)
public class VideoActivity extends CommunicationActivity implements VideoFragment.CentralIpCallback {

    /**
     * Milliseconds the landscape controls stay visible after the last touch.
     */
    private static final int HIDE_FULLSCREEN_CONTROLS_DELAY = 2000;

    /**
     * Loaded with its camera list by setupCentral; stays null when the intent has an action, which
     * the toolbar, the drawer and the adapter count check for.
     */
    private Central central;

    @ViewById(R.id.app_bar)
    protected View appBar;

    @ViewById(R.id.toolbar)
    protected Toolbar toolbar;

    @ViewById(R.id.drawer_layout)
    protected DrawerLayout drawerLayout;

    @ViewById(R.id.drawer)
    protected NavigationView drawer;

    @ViewById(R.id.tabs)
    protected TabLayout tabs;

    @ViewById(R.id.pager)
    protected NonSwipeableViewPager pager;

    /**
     * Back handling, touch handling and the permission result all reach the visible page through
     * this adapter.
     */
    private ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

    /**
     * Saved across recreation so a restored screen skips a new lookup; volatile because the
     * background lookup writes it and the UI thread reads it.
     */
    @InstanceState
    protected volatile String centralIp;

    /**
     * Pages waiting for the address; each is called once and then removed.
     */
    private List<VideoFragment.OnIpOneTimeCallback> onIpOneTimeCallbacks = new ArrayList<>();

    /**
     * Set while a lookup runs, so further requests join the queue instead of starting a second
     * lookup.
     */
    private volatile boolean isGetAddressATExecuting = false;

    /**
     * Database id of the shown central; also compared with connection messages from the service
     * and with the central chosen in startCentralActivity.
     */
    @Extra
    protected long centralId;

    /**
     * When set, connecting again to the shown central finishes this screen instead of starting a
     * new connection.
     */
    @Extra
    protected boolean startedFromCentral;

    /**
     * MAC of the central to connect to; used only with the CONNECT_TO_CENTRAL action.
     */
    @Extra
    protected String mac;

    @Bean
    protected NotifServerHelper notifServerHelper;

    /**
     * Runs after every extras injection, including the one in setIntent; the connect work is
     * deferred through whenAppUnlocked.
     */
    @AfterExtras
    protected void executeConnectToCentralFromExtra() {
        if ("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL".equals(getIntent().getAction())) {
            whenAppUnlocked(new Runnable() {
                @Override
                public void run() {
                    // Connects here unless this screen came from a central whose MAC differs from
                    // the requested one, or that is not loaded. In that case MainActivity restarts
                    // in a fresh task with the same MAC and action.
                    if ((startedFromCentral && central != null && central.getMac().equals(mac)) || !startedFromCentral) {
                        connectToCentral(mac);
                    } else {
                        MainActivity_.intent(VideoActivity.this)
                                .mac(mac)
                                .action(getIntent().getAction())
                                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        |Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        |Intent.FLAG_ACTIVITY_NEW_TASK).start();
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Only a CONNECT_TO_CENTRAL intent replaces getIntent(), so its extras reach executeConnectToCentralFromExtra;
        // other intents leave getIntent() as it was.
        if ("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction()))
            setIntent(intent);
        // Opening a system notification is handed to MainActivity, and this screen closes so it is
        // not left behind.
        if ("pl.bralelix.versacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction())) {
            whenAppUnlocked(new Runnable() {
                @Override
                public void run() {
                    MainActivity_.intent(VideoActivity.this).action(intent.getAction()).start();
                    finish();
                }
            });
        }
    }

    /**
     * Setup central only when action is not specified.
     */
    @AfterExtras
    protected void setupCentral() {
        if (getIntent().getAction() == null) {
            central = app.getDao().getCentralDao().loadDeep(centralId);
            if (central == null) {
                // Pages, drawer and address lookup all need the central, so an unknown id fails at
                // once.
                throw new IllegalArgumentException("Central with id = " + centralId + " not found.");
            }
        }
    }

    /**
     * Starts the address lookup only if at least one camera uses the central's address. It is
     * skipped when an action is set (no central) or when centralIp was restored. It relies on
     * setupCentral having already run.
     */
    @AfterInject
    protected void setupCentralIp() {
        if (getIntent().getAction() != null || centralIp != null) {
            return;
        }
        // One lookup serves all such cameras, hence the break after the first match.
        for (Camera camera : central.getCameraList()) {
            if (camera.getUseCentralAddress()) {
                fetchCentralAddressIfNotRunning();
                break;
            }
        }
    }

    @AfterViews
    protected void setupLandscapeFullscreen() {
        // Landscape hides the status bar; portrait keeps the normal window.
        if (isLandscape()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Hide toolbar in landscape mode, otherwise set central name as title.
     */
    @AfterViews
    protected void setupToolbar() {
        if (isLandscape()) {
            appBar.setVisibility(View.GONE);
        } else {
            // setupCentral is called again as a guard; with an action it leaves central null, and
            // the title stays empty.
            if (central == null) {
                setupCentral();
            }
            toolbar.setTitle(central == null ? "" : central.getName());
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.openDrawer(Gravity.START);
                }
            });
        }
    }

    @AfterViews
    protected void setupDrawer() {
        if (isLandscape()) {
            // hide drawer in landscape mode
            drawerLayout.removeView(drawer);
        } else if (central != null) {
            // With an action no central is loaded (see setupCentral), so the drawer is left as
            // inflated.
            MenuItem item = drawer.getMenu().findItem(R.id.central_name);
            item.setTitle(central.getName());

            for (Camera camera : central.getCameraList()) {
                // Each camera becomes a drawer entry whose order is its camera number. Selecting
                // it passes that order to goToPage as a page index, so camera number 2 opens page
                // 2.
                item.getSubMenu().add(R.id.group_tabs, 0, (int) camera.getNumber(), camera.getName())
                        .setIcon(new ColorDrawable(Color.TRANSPARENT));
            }

            // The first entry starts checked to match page 0; exclusive checking in the group
            // keeps a single entry marked.
            item.getSubMenu().getItem(0).setChecked(true);
            item.getSubMenu().setGroupCheckable(R.id.group_tabs, true, true);

            // The About entry is hidden when the central reports no panel version.
            if (central.getPanelVersion() == null) {
                drawer.getMenu().findItem(R.id.action_about).setVisible(false);
            }

            drawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    if (item.getItemId() == R.id.central_name) {
                        // do nothing
                        return true;
                    }
                    // The drawer closes for every item except the central header before the item
                    // is handled.
                    drawerLayout.closeDrawers();

                    // Camera entries are matched by group, not by id, because all of them are
                    // added with id 0.
                    if (item.getGroupId() == R.id.group_tabs) {
                        goToPage(item.getOrder());
                        return true;
                    }

                    switch (item.getItemId()) {
                        case R.id.action_logout:
                            // CLEAR_TOP returns to an existing MainActivity in the task and drops
                            // the screens above it.
                            MainActivity_.intent(VideoActivity.this)
                                    .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .start();
                            return true;
                        case R.id.action_about:
                            new AboutCentralDialog(VideoActivity.this, central).show();
                            return true;
                        case R.id.action_exit:
                            // Exit restarts MainActivity alone in a new task with exitApp set and
                            // leaves the exit to it.
                            MainActivity_.intent(VideoActivity.this)
                                    .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            |Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            |Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .exitApp(true)
                                    .start();
                            finish();
                            return true;
                    }

                    // Returning false for unhandled items keeps them from being shown as selected.
                    return false;
                }
            });
        }
    }

    @AfterViews
    protected void setupViewPager() {
        pager.setAdapter(pagerAdapter);
        // ViewPager raises any limit below 1 to 1, so one neighbouring page on each side is still
        // kept alive.
        pager.setOffscreenPageLimit(0);
        tabs.setupWithViewPager(pager);

        if (isLandscape()) {
            // disallow video change by swiping in landscape mode
            pager.setSwipeEnabled(false);
        } else {
            // update drawer menu, when video changed
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Unchecks every camera entry, then checks the one at the new page index, so
                    // the drawer follows changes made by swipe or tab.
                    SubMenu subMenu = drawer.getMenu().findItem(R.id.central_name).getSubMenu();

                    for (int i = 0; i < subMenu.size(); i++) {
                        subMenu.getItem(i).setChecked(false);
                    }

                    subMenu.getItem(position).setChecked(true);

                    MenuItem exitItem = drawer.getMenu().getItem(drawer.getMenu().size()-1);
                    exitItem.setTitle(exitItem.getTitle());
                }
            });
        }
    }

    @OptionsItem(R.id.action_connect)
    protected void onConnectAction() {
        // Connects to the shown central; connectToCentral turns this into a plain finish when it
        // came from that central.
        connectToCentral(central);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The IJK native libraries must be loaded before any VideoFragment starts playback;
        // profiling begins here and ends in onStop.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
    }

    @Override
    protected void onStop() {
        super.onStop();
        IjkMediaPlayer.native_profileEnd();
    }

    @Override
    public void connectToCentral(Central central) {
        // For example, if the screen was opened from central X with startedFromCentral true,
        // connecting to X again just returns to the previous screen.
        if (central.equals(this.central) && startedFromCentral) {
            finish(); // back to central activity, because already came from this one
        } else {
            super.connectToCentral(central);
        }
    }

    @Override
    protected void startCentralActivity(long centralId) {
        // startedFromVideo is true only when the target is the central shown here: centralId 7 to
        // 7 gives true, 7 to 9 gives false.
        CentralActivity_.intent(this)
                .centralId(centralId)
                .startedFromVideo(centralId == this.centralId)
                .start();
    }

    @Override
    public void onBackPressed() {
        if (isLandscape()) {
            // In landscape, back leaves fullscreen through the current page instead of closing the
            // screen; it does nothing until the pager has set a primary page.
            VideoFragment currentFragment = (VideoFragment) pagerAdapter.getCurrentFragment();
            if (currentFragment != null) {
                currentFragment.onSwitchFullscreenClick();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onServiceMessage(Message message) {
        super.onServiceMessage(message);
        // message 104 about a different central closes this screen
        if (message.what == CommunicationService.MSG_CONNECTED_SUCCESSFUL) {
            if (message.getData().getLong("id") != centralId) {
                finish();
            }
        }
    }

//==============================
    //Fullscreen
    //==============================

    private boolean areFullscreenControlsShown = false;
    /**
     * Created while the activity is constructed on the main thread, so the hide runnable runs
     * there.
     */
    private Handler hideControlsHandler = new Handler();
    private Runnable hideControlsRunnable = new Runnable() {

        @Override
        public void run() {
            // The flag is cleared first so the next touch shows the controls again.
            areFullscreenControlsShown = false;
            VideoFragment currentFragment = (VideoFragment) pagerAdapter.getCurrentFragment();
            if (currentFragment != null) {
                currentFragment.hideFullscreenControls();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending hide so it cannot reach a page after the activity is destroyed.
        hideControlsHandler.removeCallbacks(hideControlsRunnable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isLandscape()) {
            // For example, touches at 0 ms and 1500 ms show the controls once and hide them at
            // 3500 ms.
            if (areFullscreenControlsShown == false) {
                // show controls when touched
                areFullscreenControlsShown = true;
                VideoFragment currentFragment = (VideoFragment) pagerAdapter.getCurrentFragment();
                if (currentFragment != null) {
                    currentFragment.showFullscreenControls();
                }
                // set delayed hide for controls
                hideControlsHandler.postDelayed(hideControlsRunnable, HIDE_FULLSCREEN_CONTROLS_DELAY);
            } else {
                // if controls already shown, simply delay hiding them
                hideControlsHandler.removeCallbacks(hideControlsRunnable);
                hideControlsHandler.postDelayed(hideControlsRunnable, HIDE_FULLSCREEN_CONTROLS_DELAY);
            }
        }
        // Every touch is still passed on, so the overlay logic never consumes input meant for the
        // views.
        return super.dispatchTouchEvent(event);
    }

//==============================
    //Fullscreen
    //==============================

    public boolean isLandscape() {
        return Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
    }

    public void goToPage(int pos) {
        // pos is a page index; the current page is skipped to avoid a redundant smooth scroll.
        if (pager.getCurrentItem() != pos) {
            pager.setCurrentItem(pos, true);
        }
    }

//==============================
    //Permissions
    //==============================

    private static final int REQUEST_WRITE_STORAGE = 112;

    @Override
    public void requestPermission() {
        // Request code 112 lets onRequestPermissionsResult recognise this request.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // Empty results come from an interrupted request and count as a refusal; on grant,
                // the current page retries the save.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((VideoFragment)pagerAdapter.getCurrentFragment()).saveFile();
                } else {
                    Toast.makeText(VideoActivity.this, R.string.picture_save_failure, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

//==============================
    //Permissions
    //==============================

    @Override
    public void addOnIpOneTimeCallback(VideoFragment.OnIpOneTimeCallback callack) {
        // With a known address the callback runs at once and is not stored; otherwise it waits for
        // the single shared lookup.
        if (centralIp != null) {
            callack.onIp(centralIp);
        } else {
            onIpOneTimeCallbacks.add(callack);
            fetchCentralAddressIfNotRunning();
        }
    }

    private void fetchCentralAddressIfNotRunning() {
        if (isGetAddressATExecuting == false) {
            fetchCentralAddress();
        }
    }

    @Background
    protected void fetchCentralAddress() {
        // Runs on a background thread through VideoActivity_; the flag brackets the blocking
        // lookup so concurrent requests do not start another one.
        isGetAddressATExecuting = true;
        centralIp = notifServerHelper.getCentralAddress(
                central.getMac(),
                central.getCode(),
                Config.NOTIFICATIONS_SERVER_ADDRESS);
        isGetAddressATExecuting = false;
        // Delivery moves to the UI thread, where the queued callbacks run.
        notifyAboutCentralAddress();
    }

    @UiThread
    protected void notifyAboutCentralAddress() {
        // Every queued callback receives the same address, then the list is emptied so each fires
        // once; later requests take the centralIp shortcut.
        for (VideoFragment.OnIpOneTimeCallback onIp : onIpOneTimeCallbacks) {
            onIp.onIp(centralIp);
        }
        onIpOneTimeCallbacks.clear();
    }

    /**
     * Builds one VideoFragment per camera, in camera-list order, and remembers which page the
     * pager marks as primary.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private Fragment currentFragment;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Camera centralCamera = central.getCameraList().get(i);
            // The database camera is converted to the player's model and passed serialized in the
            // fragment arguments.
            pl.bralelix.onvifcamera.model.Camera camera = CameraConverter.fromDbCamera(centralCamera);

            Fragment fragment = new VideoFragment();
            Bundle args = new Bundle();
            args.putBoolean("isDialog", false);
            args.putString("centralName", central.getName());
            args.putString("applicationName", "APPLICATION NAME");
            args.putSerializable("camera", camera);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return central.getCameraList().get(i).getName();
        }

        @Override
        public int getCount() {
            // No central is loaded with an action, so there are no pages.
            return central == null ? 0 : central.getCameraList().size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Called repeatedly by the pager; the reference changes only when the page changes,
            // and it stays null until the first call.
            if (getCurrentFragment() != object) {
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

    }
}
