/*
 * Drives one session with an alarm central through a bound communication service: it sends bus and
 * cyclic commands as serialized messages and handles the replies in onServiceMessage. Start-up
 * runs as phases in a fixed order: panel version, first keep-alive, user rights plus names and
 * settings, then live state. Boolean flags route each reply to the handler of the phase that is
 * running until that phase's pending-reply map has no false value left. After that, bus replies
 * update the in-memory zones, inputs, outputs, troubles, events and terminal dialogs, and local
 * broadcasts filtered by category tell the pager fragments to redraw. Names, inputs, troubles and
 * event rows are also kept in a cache and the database, so a later session can skip blocks that
 * have not changed.
 */
package pl.bralelix.versacontrol.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.AboutCentralDialog;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.activity.abs.CommunicationActivity;
import pl.bralelix.versacontrol.central.CentralComponent;
import pl.bralelix.versacontrol.central.Input;
import pl.bralelix.versacontrol.central.Output;
import pl.bralelix.versacontrol.central.Protocol;
import pl.bralelix.versacontrol.central.Self;
import pl.bralelix.versacontrol.central.Zone;
import pl.bralelix.versacontrol.communication.central.CentralAliveCommand;
import pl.bralelix.versacontrol.communication.central.CentralBusCommand;
import pl.bralelix.versacontrol.communication.central.CentralCommand;
import pl.bralelix.versacontrol.communication.central.CentralCyclicCommand;
import pl.bralelix.versacontrol.dao.CameraDao;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.Event;
import pl.bralelix.versacontrol.dao.EventDao;
import pl.bralelix.versacontrol.dao.Name;
import pl.bralelix.versacontrol.dao.NotifDao;
import pl.bralelix.versacontrol.dao.Trouble;
import pl.bralelix.versacontrol.dao.Version;
import pl.bralelix.versacontrol.encoding.CharsetProvider;
import pl.bralelix.versacontrol.fragment.EventsFragment_;
import pl.bralelix.versacontrol.fragment.InputsFragment_;
import pl.bralelix.versacontrol.fragment.OutputsFragment_;
import pl.bralelix.versacontrol.fragment.TroublesFragment_;
import pl.bralelix.versacontrol.fragment.ZonesFragment_;
import pl.bralelix.versacontrol.fragment.abs.CentralComponentsFragment;
import pl.bralelix.versacontrol.fragment.abs.CentralFragment;
import pl.bralelix.versacontrol.helper.CacheManager;
import pl.bralelix.versacontrol.helper.DatabaseHelper;
import pl.bralelix.versacontrol.helper.event.EventHelper;
import pl.bralelix.versacontrol.service.CommunicationService;
import pl.bralelix.versacontrol.util.ByteUtils;
import pl.bralelix.versacontrol.util.HexUtils;
import pl.bralelix.versacontrol.util.IntroUtils;
import pl.bralelix.versacontrol.util.ToolbarUtils;
import pl.bralelix.onvifcamera.widget.ProgressDialogBuilder;

import ru.noties.debug.Debug;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * Extras, views and menu items marked with these annotations are injected by the generated
 * CentralActivity_ subclass, which also applies the layout and options menu named here. This is
 * why other screens are started through MainActivity_ and VideoActivity_ builders rather than the
 * plain classes.
 */
@EActivity(R.layout.a_central)
@OptionsMenu(R.menu.central_actions)
public class CentralActivity extends CommunicationActivity {

    /**
     * MAC of the central named by a CONNECT_TO_CENTRAL intent; it is compared with the loaded
     * central's MAC to tell a request for the open session from a request for another central.
     */
    @Extra
    protected String mac;
    /**
     * Database id of the central; setupCentral loads it, and every cache lookup and camera count
     * is keyed by it.
     */
    @Extra
    protected long centralId;
    /**
     * Full-screen view shown while an intro step plays; it takes the intro clicks that move on to
     * the next step.
     */
    @ViewById(R.id.block_view)
    protected View blockView;

    /**
     * Local broadcast actions for the fragments; each is sent together with one of the CATEGORY
     * values, so only the fragment of that page reacts.
     */
    public static final String ACTION_REFRESH_FINISHED = "refresh_finished";
    public static final String ACTION_REFRESH = "refresh";
    public static final String ACTION_REFRESH_SINGLE = "refresh_single";
    public static final String ACTION_UPDATE_INFO = "update_info";
    public static final String ACTION_UPDATE_FOOTER = "update_buttons";
    public static final String ACTION_SHOW_REFRESHING_TOP = "show_refreshing_top";
    public static final String ACTION_HIDE_REFRESHING_TOP = "hide_refreshing_top";
    /**
     * Action passed to the main screen when an error dialog closes while the app is blocked.
     */
    public static final String APP_LOCK = "app_lock";

    /**
     * Categories pick the receiving fragment; ZONES also carries the header info, which the
     * sabotage and trouble handlers refresh.
     */
    public static final String CATEGORY_ZONES = "zones";
    public static final String CATEGORY_INPUTS = "inputs";
    public static final String CATEGORY_OUTPUTS = "outputs";
    public static final String CATEGORY_TROUBLES = "troubles";
    public static final String CATEGORY_EVENTS = "events";

    @Bean
    protected CacheManager cacheManager;

    /**
     * Fixed component counts. The constructor creates this many entries per list, so a component's
     * number is also its list index, and the bit loops stop at MAX_INPUTS - 1 and MAX_OUTPUTS - 1.
     */
    private static final int MAX_ZONES = 2;
    private static final int MAX_INPUTS = 31;
    private static final int MAX_OUTPUTS = 12;
    private static final int MAX_EXPANDERS = 24;
    private static final int MAX_USERS = 31;
    private static final int MAX_PHONES = 8;
    private static final int MAX_TIMERS = 4;

    /**
     * Current contextual action mode, set and cleared by onActionModeStarted and
     * onActionModeFinished.
     */
    private ActionMode actionMode;
    /**
     * True only while onPageSelected runs; fragments read it through isSwitchingPage.
     */
    private boolean switchingPage = false;
    private LocalBroadcastManager localBroadcast;
    @Extra
    protected boolean startedFromVideo = false;
    /**
     * Cleared when the service reports a successful connect, so onDestroy leaves the service
     * running for the screen that follows.
     */
    private boolean stopServiceOnDestroy = true;
    /**
     * Seconds shown in the warning toasts; resetInactivityTimeout sets it to 10 and each UI tick
     * lowers it by one.
     */
    private int inactivityTimeLeftSeconds;
    /**
     * Single background thread for the inactivity ticks; each tick moves its UI work to the main
     * thread with runOnUiThread.
     */
    private ScheduledExecutorService inactivityTimeoutExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Future of the pending tick. It is volatile because the main thread replaces it while the
     * executor thread reads it, and each UI tick compares it with the future it started from.
     */
    private volatile ScheduledFuture<?> inactivityTimeoutFuture;
    /**
     * Null until the initial state has been shown, which keeps resetInactivityTimeout from doing
     * anything before then.
     */
    private Runnable inactivityTimeoutRunnable;
    private Toast inactivityWarnToast;
    @ViewById(R.id.toolbar)
    protected Toolbar toolbar;
    @ViewById(R.id.tabs)
    protected TabLayout tabs;
    @ViewById(R.id.pager)
    protected ViewPager pager;
    @ViewById(R.id.ll_waiting)
    protected View waitingView;
    @OptionsMenuItem(R.id.action_help)
    protected MenuItem menuHelp;
    @ViewById(R.id.drawer_layout)
    protected DrawerLayout drawerLayout;
    @ViewById(R.id.drawer)
    protected NavigationView drawer;
    @ViewById(R.id.fl_logo)
    protected View logoView;

    /**
     * Created in setupViewPager once the initial state is in; until then it is null.
     */
    private ViewPagerAdapter pagerAdapter;

    /**
     * Replaced by the protocol from the first keep-alive; it decides whether the timer and phone
     * name blocks are applied.
     */
    private Protocol protocol = Protocol.getDefault();
    /**
     * These lists are filled in the constructor and never resized; handlers only change the fields
     * of their entries.
     */
    private final List<Zone> zones = new ArrayList<>();
    private final List<Input> inputs = new ArrayList<>();
    private final List<Output> outputs = new ArrayList<>();
    private final List<CentralComponent> expanders = new ArrayList<>();
    private final List<CentralComponent> users = new ArrayList<>();
    private final List<CentralComponent> phones = new ArrayList<>();
    private final List<CentralComponent> timers = new ArrayList<>();
    /**
     * Window Y of the bottom logo, measured once after layout and compared with each page's
     * content end to decide whether the logo shows.
     */
    private int logoPosY;

    /**
     * Checksum handed to fetchTroubles; it is stored with the trouble list when the walk ends.
     */
    private String fetchingTroublesCrc;
    /**
     * Index sent in the latest trouble request; a reply echoing any other index is dropped.
     */
    private String requestTroubleIdx;
    /**
     * Troubles received so far, keyed by index in arrival order, so the first key can detect the
     * wrap-around.
     */
    private final Map<String,String> fetchedTroubles = new LinkedHashMap<>();
    /**
     * First keep-alive from the service; it supplies the protocol and module version and is passed
     * to the cache calls that decide and record which blocks are stale.
     */
    private CentralAliveCommand firstKeepAlive;

    /**
     * Address one record past the newest event the panel reports. Each event takes 8 address
     * units, so the newest sits at nextEventAddr - 8.
     */
    private int nextEventAddr;
    /**
     * Address of the newest event stored when the screen opened; finishEventsFetching treats it as
     * the border between new events and older gaps.
     */
    private int newestDbEventAddr;
    /**
     * Start address of the pending event read; a reply for another address is ignored, and it is
     * set back to null when its reply arrives.
     */
    private Integer requestedEventsAddr;
    /**
     * Gap-filling state for finishEventsFetching: whether the list of events lacking S1 or S2 has
     * been built, whether it has been drained, and the events still to read.
     */
    private Boolean fetchingUnmonitoredEvents = false;
    private Boolean fetchedUnmonitoredEvents = false;
    private List<Event> unmonitoredEventsToFetch = null;

    /**
     * Index of the next intro step; onIntroClickListener raises it after each click.
     */
    private int introStep = 0;
    @ViewById(R.id.fl_skip)
    FrameLayout skip;
    /**
     * mDismissTutorialHandler holds the skip control and mTutorialHandler the step that is
     * playing.
     */
    public TourGuide mDismissTutorialHandler, mTutorialHandler;

    /**
     * Set and cleared by the terminal on and off codes; terminal text opens dialogs only while it
     * is set.
     */
    private boolean terminalMode = false;
    /**
     * Button label mapped to terminal key for the open terminal dialog, in button order.
     */
    private final Map<String,String> currentTerminalCommands = new LinkedHashMap<>();
    private final List<Button> terminalDialogButtons = new ArrayList<>();
    /**
     * The two halves of a two-line terminal message; whichever half arrives second shows the
     * dialog, and then both are emptied.
     */
    private String terminalWriteLine1 = "";
    private String terminalLetter2 = "";
    /**
     * Matches a digit, '=', then one or more non-space characters, stopping before the next digit
     * that is followed by '='. For example "1=Arm2=Off" yields "1=Arm" and "2=Off".
     */
    private final Pattern termialCommandPattern = Pattern.compile("\\d=((?!\\d=)\\S)+");
    private AlertDialog terminalMessageDialog;
    private AlertDialog terminalWaitingDialog;

    /**
     * Subsets shown by the fragments, filled once by listVisibleComponents from access rights and
     * existence flags.
     */
    private final List<Zone> visibleZones = new ArrayList<>();
    private final List<Input> visibleInputs = new ArrayList<>();
    private final List<Output> visibleOutputs = new ArrayList<>();
    /**
     * Troubles start from the cache and are replaced whenever a trouble walk finishes.
     */
    private List<Trouble> visibleTroubles = new ArrayList<>();
    /**
     * Every event row of the central from the database, ordered newest first by sortEvents and
     * wrapped around at the panel's latest address.
     */
    private List<Event> events = new ArrayList<>();

    /**
     * Rights of the logged-in user, taken from the Self reply.
     */
    private final Self self = new Self();
    /**
     * Phase flags tested in this order by onServiceMessage. Each phase clears its own flag before
     * the next one sets its own, so exactly one handler sees a reply during start-up.
     */
    private boolean fetchingInitialVersion = true;
    private boolean fetchingInitialData = false;
    private boolean fetchingInitialState = false;
    /**
     * Maps the code or header of each request of a phase to whether its reply has come; the phase
     * ends once no false value is left.
     */
    private final Map<Integer, Boolean> initialData = new HashMap<>();
    private final Map<Integer, Boolean> initialState = new HashMap<>();

    /**
     * Bit 0 of byte 0 of the CanT reply; the troubles footer reads it.
     */
    private boolean canClearTroubles;
    private boolean serviceMode;
    private boolean centralSabotage = false;

    /**
     * Loaded with its related rows in setupCentral and dereferenced by most handlers.
     */
    private Central central;
    /**
     * Chosen from the panel's language code in onReceivedInitialVersion and used to decode every
     * name and message afterwards.
     */
    private Charset charset;

    /**
     * True from fetchTroubles until the trouble walk finishes.
     */
    private boolean fetchingTroubles = false;

    /**
     * Creates every component up front with its number, so list index equals number. Phones and
     * timers get 1-based default names, "1" to "8" and "1" to "4", which stay unless a cached name
     * or a name block replaces them; those blocks are applied only from protocol V1_01 on.
     */
    public CentralActivity() {
        for (int i = 0; i < MAX_ZONES; i++) {
            zones.add(new Zone(i));
        }
        for (int i = 0; i < MAX_INPUTS; i++) {
            inputs.add(new Input(i));
        }
        for (int i = 0; i < MAX_OUTPUTS; i++) {
            outputs.add(new Output(i));
        }
        for (int i = 0; i < MAX_EXPANDERS; i++) {
            expanders.add(new CentralComponent(i));
        }
        for (int i = 0; i < MAX_USERS; i++) {
            users.add(new CentralComponent(i));
        }
        for (int i = 0; i < MAX_PHONES; i++) {
            CentralComponent phone = new CentralComponent(i);
            phone.name = Integer.toString(i + 1);
            phones.add(phone);
        }
        for (int i = 0; i < MAX_TIMERS; i++) {
            CentralComponent timer = new CentralComponent(i);
            timer.name = Integer.toString(i + 1);
            timers.add(timer);
        }
    }

    /**
     * Each click ends the step that is playing and starts the next: tabs, help, side menu, then
     * the pager; any later click ends the intro and records it as shown. introStep is raised after
     * the switch, so case 0 handles the click on the names step started by setupViewPager.
     */
    View.OnClickListener onIntroClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (introStep) {
                    case 0:
                        cleanUpIntro(false);
                        startIntroForTabs();
                        break;
                    case 1:
                        cleanUpIntro(false);
                        startIntroForHelp();
                        break;
                    case 2:
                        cleanUpIntro(false);
                        startIntroForSideMenu();
                        break;
                    case 3:
                        if (zones.size() != 0) {
                            cleanUpIntro(false);
                            startIntroForInteractiveView();
                        } else {
                            cleanUpIntro(true);
                        }
                        break;
                    default:
                        cleanUpIntro(true);
                        break;
                }
                introStep++;
            }
        };
    }

    /**
     * The service is bound here so that its registration message can start the version request,
     * and the broadcast manager exists before any reply handler sends a broadcast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        bindCommuniactionService();
    }

    /**
     * Runs after the extras are injected: load the central and the cached data first, then act on
     * a connect request if the intent carries one.
     */
    @AfterExtras
    protected void setupAndConnectToCentral() {
        setupCentral();
        executeConnectToCentralFromExtra();
    }

    /**
     * For a CONNECT_TO_CENTRAL intent, once the app is unlocked: the same MAC refreshes the events
     * and opens their page; a screen opened from the video view restarts the main screen in a new
     * task with the same action; any other MAC starts a connection to that central.
     */
    protected void executeConnectToCentralFromExtra() {
        if ("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL".equals(getIntent().getAction()))
            whenAppUnlocked(new Runnable() {
                @Override
                public void run() {
                    if (central.getMac().equals(mac)) {
                        fetchTopEvents();
                        goToPage(4);
                    } else if (startedFromVideo) {
                        MainActivity_.intent(CentralActivity.this).mac(mac).action(getIntent().getAction())
                                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
                        finish();
                    } else {
                        connectToCentral(mac);
                    }
                }
            });
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Only a CONNECT_TO_CENTRAL intent replaces getIntent(), so its extras reach executeConnectToCentralFromExtra;
        // other intents leave getIntent() as it was.
        if ("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction()))
            setIntent(intent);
        // A notification tap is passed on to the main screen after unlock, and this screen closes.
        if ("pl.bralelix.versacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction())) {
            whenAppUnlocked(new Runnable() {
                @Override
                public void run() {
                    MainActivity_.intent(CentralActivity.this).action(intent.getAction()).start();
                    finish();
                }
            });
        }
    }

    /**
     * Runs only for an intent without an action. It loads the central or throws if the id is
     * unknown, then the event rows, then copies cached input settings, names and troubles into the
     * pre-built lists by component number, so the pages have data before the panel answers.
     */
    protected void setupCentral() {
        if (getIntent().getAction() == null) {
            central = app.getDao().getCentralDao().loadDeep(centralId);

            if (central == null) {
                throw new IllegalArgumentException("Central with id = " + centralId + " not found.");
            }

            fetchDbEvents();

            for (pl.bralelix.versacontrol.dao.Input cachedInput : cacheManager.getAllInputs(centralId)) {
                // The cached number indexes straight into the fixed list, so a number outside its
                // size throws IndexOutOfBoundsException here.
                Input input = inputs.get(cachedInput.getNumber());
                input.name = cachedInput.getName();
                input.exists = cachedInput.getExists();
                input.firstZone = cachedInput.getFirstZone();
                input.secondZone = cachedInput.getSecondZone();
                input.activeDay = cachedInput.getActiveDay();
                input.activeNight = cachedInput.getActiveNight();
            }

            loadCachedNames(CacheManager.NamedComponent.USERS, users);
            loadCachedNames(CacheManager.NamedComponent.OUTPUTS, outputs);
            loadCachedNames(CacheManager.NamedComponent.ZONES, zones);
            loadCachedNames(CacheManager.NamedComponent.EXPANDERS, expanders);
            loadCachedNames(CacheManager.NamedComponent.PHONES, phones);
            loadCachedNames(CacheManager.NamedComponent.TIMERS, timers);

            visibleTroubles.addAll(cacheManager.getAllTroubles(centralId));
        }
    }

    /**
     * Copies each cached name onto the component whose list index equals the cached number.
     */
    private void loadCachedNames(CacheManager.NamedComponent namedComponent, List<? extends CentralComponent> list) {
        for (Name n : cacheManager.getAllNames(centralId, namedComponent)) {
            CentralComponent toUpdate = list.get(n.getNumber());
            toUpdate.name = n.getName();
        }
    }

    /**
     * The title is the central's name, and the navigation icon opens the drawer.
     */
    @AfterViews
    protected void setupToolbar() {
        toolbar.setTitle(central.getName());
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });
    }

    /**
     * The header item with the central's name does nothing. Other items close the drawer and then
     * switch to a page by fixed index, show the about dialog, log out through onBackPressed, or
     * restart the main screen in a new task with the exit flag.
     */
    @AfterViews
    protected void setupDrawer() {
        drawer.getMenu().findItem(R.id.central_name).setTitle(central.getName());
        drawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.central_name) {
                    return true;
                }
                drawerLayout.closeDrawers();
                switch (menuItem.getItemId()) {
                    case R.id.action_zones:
                        goToPage(0);
                        return true;
                    case R.id.action_inputs:
                        goToPage(1);
                        return true;
                    case R.id.action_outputs:
                        goToPage(2);
                        return true;
                    case R.id.action_troubles:
                        goToPage(3);
                        return true;
                    case R.id.action_events:
                        goToPage(4);
                        return true;
                    case R.id.action_about:
                        new AboutCentralDialog(CentralActivity.this, central).show();
                        return true;
                    case R.id.action_logout:
                        onBackPressed();
                        return true;
                    case R.id.action_exit:
                        MainActivity_.intent(CentralActivity.this)
                                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .exitApp(true).start();
                        finish();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Measures once: the listener removes itself on the first layout pass and keeps the logo's Y
     * in window coordinates for the logo fade.
     */
    @AfterViews
    protected void measureBottomLogoLocation() {
        logoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                logoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                final int[] location = new int[2];
                logoView.getLocationInWindow(location);
                logoPosY = location[1];
            }
        });
    }

    /**
     * Help stays hidden until the panel version has arrived; showAfterFetchedInitialState shows it
     * later. Cameras are hidden when no camera row refers to this central.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (fetchingInitialVersion) {
            menu.findItem(R.id.action_help).setVisible(false);
        }
        if (app.getDao().getCameraDao().queryBuilder().where(CameraDao.Properties.CentralId.eq(centralId)).count() == 0) {
            menu.findItem(R.id.action_cameras).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Logging out stops the countdown, deletes this central's notifications from the database and
     * from memory, and returns to the main screen with CLEAR_TOP.
     */
    @Override
    public void onBackPressed() {
        stopInactivityTimeout();
        app.getDao().getNotifDao()
                .queryBuilder()
                .where(NotifDao.Properties.CentralId.eq(central.getId()))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        central.resetNotifList();
        MainActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        finish();
    }

    /**
     * Builds the pager only after the initial state, because the adapter picks its pages from
     * self.review. Tabs carry icons only and stay invisible until the waiting view has faded out.
     */
    protected void setupViewPager() {
        pagerAdapter = new ViewPagerAdapter(getFragmentManager());
        pager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(pager);

        tabs.setVisibility(View.INVISIBLE); // Visible at the end of initializing animation
        // Icons
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).setIcon(pagerAdapter.getPageIcon(i));
        }

        // Keeps the logo's alpha in step with the swipe, and the action mode and drawer checks in
        // step with the selected page.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The logo shows (alpha 1) when it lies below the page's content end. On the last
                // page there is no next page to blend with, so the alpha just snaps.
                CentralFragment currentFragment = (CentralFragment) pagerAdapter.getItem(position);
                boolean currentNeedsWhiteLogo = logoPosY > currentFragment.getContentEndPosY();

                if (position == pagerAdapter.getCount() - 1) {
                    logoView.setAlpha(currentNeedsWhiteLogo ? 1 : 0);
                    return;
                }

                CentralFragment nextFragment = (CentralFragment) pagerAdapter.getItem(position + 1);
                boolean nextNeedsWhiteLogo = logoPosY > nextFragment.getContentEndPosY();

                // When the two pages disagree, the alpha follows the swipe offset: if the current
                // page shows the logo, the next does not, and the offset is 0.25, the alpha is
                // 0.75.
                if (currentNeedsWhiteLogo != nextNeedsWhiteLogo) {
                    if (currentNeedsWhiteLogo) {
                        logoView.setAlpha(1 - positionOffset);
                    } else {
                        logoView.setAlpha(positionOffset);
                    }
                } else {
                    if (logoView.getAlpha() != (currentNeedsWhiteLogo ? 1 : 0)) {
                        logoView.setAlpha(currentNeedsWhiteLogo ? 1 : 0);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Raised for the body of this callback and read through isSwitchingPage, which
                // covers the action mode that finishActionMode ends just below.
                switchingPage = true;

                finishActionMode();

                // Page 4 is the events page; selecting it asks the panel for its newest event
                // address.
                if (position == 4) {
                    fetchTopEvents();
                }

                // A components page that still has selected entries gets its action mode back.
                Fragment f = pagerAdapter.getItem(position);
                if (f instanceof CentralComponentsFragment) {
                    CentralComponentsFragment cF = (CentralComponentsFragment) f;
                    if (cF.countSelectedComponents() > 0 && actionMode == null) {
                        startActionMode(cF.getActionModeCallback());
                    }
                }

                // Uncheck all menu items
                SubMenu subMenu = drawer.getMenu()
                        .findItem(R.id.central_name)
                        .getSubMenu();
                for (int i = 0; i < subMenu.size(); i++) {
                    subMenu.getItem(i).setChecked(false);
                }

                // Check proper item for opened fragment
                subMenu.getItem(position).setChecked(true);
                // Re-apply the title of the last drawer item
                MenuItem sectionLabelMenuItem = drawer.getMenu().getItem(drawer.getMenu().size() - 1);
                sectionLabelMenuItem.setTitle(sectionLabelMenuItem.getTitle());

                switchingPage = false;
            }
        });

        // First run only: blockView clicks move the intro on, the skip control is set up, and the
        // first step plays on the toolbar.
        if (!prefs.centralConnectionIntroShown().get()) {
            blockView.setOnClickListener(onIntroClickListener());
            dismissIntro();
            startIntroForNames();
        }
    }

    /**
     * Stops the countdown and shuts down its thread. The service is unbound only when the screen
     * is finishing, and it is stopped unless a successful connect handed it on to the next screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopInactivityTimeout();
        inactivityTimeoutExecutor.shutdown();

        if (isFinishing()) {
            unbindCommunicationService();
        }

        if (stopServiceOnDestroy) stopCommunicationService();
    }


    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        actionMode = mode;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        actionMode = null;
    }

    /**
     * Any touch or key press restarts the full countdown.
     */
    @Override
    public void onUserInteraction() {
        resetInactivityTimeout();
    }

    /**
     * Shows the waiting dialog and asks the service to connect with the central's id, MAC and
     * code; the results come back through onServiceMessage.
     */
    @Override
    public void connectToCentral(Central central) {
        showWaitingDialog();

        Bundle bundle = new Bundle();
        bundle.putLong("id", central.getId());
        bundle.putString("mac", central.getMac());
        bundle.putString("code", central.getCode());

        sendMessageToService(CommunicationService.MSG_CONNECT, bundle);
    }

    /**
     * After an error the screen closes; when the app is blocked, the main screen is opened with
     * APP_LOCK.
     */
    @Override
    protected void onErrorDialogDismiss() {
        super.onErrorDialogDismiss();
        if (!appBlock) {
            finish();
        } else {
            MainActivity_.intent(this).action(APP_LOCK).start();
        }
    }

    @OptionsItem(R.id.action_help)
    protected void onHelpAction() {
        showHelp(pager.getCurrentItem());
    }

    /**
     * Stops the countdown before leaving for the camera view, so the video screen is not cut off
     * by this screen's disconnect.
     */
    @OptionsItem(R.id.action_cameras)
    protected void onCamerasAction() {
        stopInactivityTimeout();
        VideoActivity_.intent(this)
                .centralId(centralId)
                .startedFromCentral(true)
                .start();
    }

    /**
     * Applies the same rule as onPageScrolled to the current page alone, without blending.
     */
    public void updateLogoVisibilityOnCurrentPage() {
        int currentTab = getCurrentTab();
        CentralFragment fragment = (CentralFragment) pagerAdapter.getItem(currentTab);
        boolean currentNeedsWhiteLogo = logoPosY > fragment.getContentEndPosY();
        logoView.setAlpha(currentNeedsWhiteLogo ? 1 : 0);
    }

    protected int getCurrentTab() {
        return pager.getCurrentItem();
    }

    /**
     * Maps a page index to a title and a layout; any index above 3 falls to the events help.
     */
    private void showHelp(int position) {
        int dialogLayout;
        int titleId;
        switch (position) {
            case 0:
                titleId = R.string.navigation_zones;
                dialogLayout = R.layout.d_central_help_zones;
                break;
            case 1:
                titleId = R.string.navigation_inputs;
                dialogLayout = R.layout.d_central_help_inputs;
                break;
            case 2:
                titleId = R.string.navigation_outputs;
                dialogLayout = R.layout.d_central_help_outputs;
                break;
            case 3:
                titleId = R.string.navigation_troubles;
                dialogLayout = R.layout.d_central_help_troubles;
                break;
            default:
                titleId = R.string.navigation_events;
                dialogLayout = R.layout.d_central_help_events;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogContent = LayoutInflater.from(builder.getContext()).inflate(dialogLayout, null);
        builder.setTitle(getString(R.string.help) + ": " + getString(titleId))
                .setView(dialogContent)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Switches the pager to the given page with smooth scrolling, if it is not already shown.
     * @param index page index
     */
    public void goToPage(final int index) {
        if (pager.getCurrentItem() != index) {
            pager.setCurrentItem(index, true);
        }
    }

    public void finishActionMode() {
        if (actionMode != null) actionMode.finish();
    }

    /**
     * Acts only once the initial state has set the runnable. It cancels any pending tick and
     * toast, sets the count to 10 and schedules the first tick 110000 ms ahead. Warnings therefore
     * start after 110 s without input, and the disconnect follows about 10 s later.
     */
    private void resetInactivityTimeout() {
        if (inactivityTimeoutRunnable != null) {
            stopInactivityTimeout();
            inactivityTimeLeftSeconds = 10;
            inactivityTimeoutFuture = inactivityTimeoutExecutor
                    .schedule(inactivityTimeoutRunnable,
                            110000L,
                            TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancelling without interrupt and setting the future to null also stops a UI tick that was
     * already posted, because that tick compares its own future with this field.
     */
    private void stopInactivityTimeout() {
        if (inactivityWarnToast != null) inactivityWarnToast.cancel();
        if (inactivityTimeoutFuture != null) inactivityTimeoutFuture.cancel(false);
        inactivityTimeoutFuture = null;
    }

    /**
     * Every bus command carries the central's user as a plain password; with null data, setData is
     * not called.
     */
    private void sendBusCommand(int code, byte[] data) {
        CentralBusCommand command = new CentralBusCommand(code);
        command.setPlainPassword(central.getUser());
        if (data != null) {
            command.setData(data);
        }
        sendCommand(command);
    }

    /**
     * Sends an empty payload rather than null.
     */
    private void sendBusCommand(int code) {
        sendBusCommand(code, new byte[0]);
    }

    /**
     * The payload arrives as a hex string and is turned into bytes.
     */
    private void sendBusCommand(int code, String hexString) {
        sendBusCommand(code, HexUtils.toByteArray(hexString));
    }

    /**
     * A cyclic read is named only by its block header.
     */
    private void sendCyclicCommand(int header) {
        sendCommand(new CentralCyclicCommand(header));
    }

    /**
     * Commands reach the service serialized in a bundle under the "command" key.
     */
    private void sendCommand(CentralCommand command) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("command", command);
        sendMessageToService(CommunicationService.MSG_SEND_COMMAND, bundle);
    }

    /**
     * Registration starts the version request; a successful connect hands the service on and
     * closes the screen; each received command goes to the handler of the running start-up phase
     * or else to the live branches below; the first keep-alive starts the data phase.
     */
    @Override
    protected void onServiceMessage(Message message) {
        switch (message.what) {
            case CommunicationService.MSG_CLIENT_REGISTERED: // client registered
                Debug.d("MSG_CLIENT_REGISTERED");
                // The panel version comes first because its language code picks the charset for
                // all later text.
                sendBusCommand(CentralBusCommand.CODE_MN_Version);
                break;
            case CommunicationService.MSG_CONNECTED_SUCCESSFUL: // connected successfully
                Debug.d("MSG_CONNECTED_SUCCESSFUL");
                // Clearing the flag before finish keeps onDestroy from stopping the service.
                stopServiceOnDestroy = false;
                finish();
                super.onServiceMessage(message);
                break;
            case CommunicationService.MSG_RECEIVED_COMMAND: // received command
                CentralCommand command = (CentralCommand) message.getData().getSerializable("command");

                if (command instanceof CentralBusCommand) {
                    Debug.d("MSG_RECEIVED_COMMAND - bus: " + command.toString());
                } else if (command instanceof CentralCyclicCommand) {
                    Debug.d("MSG_RECEIVED_COMMAND - cyclic data: " + command.toString());
                }

                // An exception from any handler is logged and swallowed here, so one malformed
                // reply does not end the session.
                try {
                    // While a start-up phase runs, each command goes only to its handler, and the
                    // live branches are skipped.
                    if (fetchingInitialVersion) {
                        onReceivedInitialVersion(command);
                        break;
                    }

                    if (fetchingInitialData) {
                        onReceivedInitialData(command);
                        break;
                    }

                    if (fetchingInitialState) {
                        onReceivedInitialState(command);
                        break;
                    }

                    if (command instanceof CentralBusCommand) {
                        // Bus replies are dispatched on their code read as an int.
                        int code = ByteUtils.getInt(((CentralBusCommand) command).getCode());

                        if (code == CentralBusCommand.CODE_CA_Nar0 || code == CentralBusCommand.CODE_CA_Nar1) {
                            // Inputs - violated or watched
                            onCAStateReceived(command, code);
                        } else if (code == CentralBusCommand.CODE_CA_Sab0) {
                            // Central sabotage and inputs sabotage
                            centralSabotage = command.getBit(3, 6);
                            sendLocalBroadcast(CATEGORY_ZONES, ACTION_UPDATE_INFO);
                            onCAStateReceived(command, code);
                        } else if (code == CentralBusCommand.CODE_CA_PamAl0 || code == CentralBusCommand.CODE_CA_PamAlSab0 || code == CentralBusCommand.CODE_CA_AwWeLong0) {
                            // Inputs - alarm, sabotage or long violation memory
                            onCAStateReceived(command, code);
                        } else if (code == CentralBusCommand.CODE_CA_WeBlok0 || code == CentralBusCommand.CODE_CA_WeBlok1 || code == CentralBusCommand.CODE_CA_AwWeBrak0) {
                            // Inputs - locked, permanently locked or not violating
                            onCAStateReceived(command, code);
                        } else if (code == CentralBusCommand.CODE_VRS_EvAsk) {
                            // Events - new event address
                            int previousAddr = nextEventAddr;
                            // Bytes 1 and 2 hold the next write address. An unchanged address
                            // means nothing is new, so only the refresh ends; otherwise rows from
                            // the panel's newest back to the newest stored event lose their code
                            // and the list is wrapped again. finishEventsFetching then starts
                            // reading whatever is still missing.
                            nextEventAddr = command.getInt(1, 2);
                            if (nextEventAddr == previousAddr) {
                                Debug.d("No new events.");
                                sendLocalBroadcast(CATEGORY_EVENTS, ACTION_REFRESH_FINISHED);
                            } else {
                                clearAndSortEvents(true);
                            }
                            finishEventsFetching();
                            sendLocalBroadcast(CATEGORY_EVENTS, ACTION_HIDE_REFRESHING_TOP);
                        } else if (code == CentralBusCommand.CODE_VRS_EvRead) {
                            // Events - last stored events data
                            int address = command.getInt(0, 2);
                            // Only the reply to the pending request counts. Its four 8-byte
                            // records follow the 2-byte address and are handled newest first, i =
                            // 3 down to 0: for a request at 19968, the record at offset 26 is
                            // address 19992. A record equal to either fill pattern ends the read
                            // and returns without requesting more.
                            if (requestedEventsAddr != null && address == requestedEventsAddr) {
                                requestedEventsAddr = null;
                                for (int i = 3; i >= 0; i--) {
                                    String hexEvent = command.getHex(2 + i * 8, 8);
                                    if (hexEvent.equals("FFFFFFFFFFFFFFFF") || hexEvent.equals("0000000000000000")) {
                                        Debug.d("Reached end of events.");
                                        sendLocalBroadcast(CATEGORY_EVENTS, ACTION_REFRESH_FINISHED);
                                        return;
                                    }

                                    // Each parsed record takes over the database row with the same
                                    // central and address, so the update writes into that row, and
                                    // the record leaves the gap list if it was on it.
                                    Event event = EventHelper.parse(hexEvent);
                                    event.setAddress(address + i*8);
                                    event.setCentralId(central.getId());

                                    if (unmonitoredEventsToFetch != null && unmonitoredEventsToFetch.size() > 0) {
                                        for (Event unmonitored : unmonitoredEventsToFetch) {
                                            if (unmonitored.getAddress() == event.getAddress()) {
                                                unmonitoredEventsToFetch.remove(unmonitored);
                                                break;
                                            }
                                        }
                                    }

                                    Event databaseEvent = app.getDao().getEventDao().queryBuilder().where(
                                            EventDao.Properties.CentralId.eq(event.getCentralId()),
                                            EventDao.Properties.Address.eq(event.getAddress())
                                    ).uniqueOrThrow();
                                    event.setId(databaseEvent.getId());
                                    event.setIsBeingDownloaded(false);

                                    // The head of the list is the newest event, so a record
                                    // landing at index 0 also becomes the central's latest event.
                                    int eventIdx = events.indexOf(databaseEvent);
                                    events.set(eventIdx, event);
                                    sendLocalBroadcast(CATEGORY_EVENTS, ACTION_REFRESH_SINGLE, eventIdx);
                                    app.getDao().update(event);

                                    if (eventIdx == 0) {
                                        central.setLatestEvent(events.get(0));
                                        central.update();
                                    }
                                }
                            }
                            // Requests the next block that is still missing, if any; this call
                            // chains the reads, since each EvRead reply comes back here.
                            finishEventsFetching();
                        } else if (code == CentralBusCommand.CODE_CA_StrCzu) {
                            // Outputs state or zones state
                            if (command.getDataLength() == 2) {
                                // Outputs - active/inactive
                                for (int y = 0; y < 2; y++) {
                                    // Output index is byte * 8 + bit. The break at index 11 (byte
                                    // 1, bit 3) ends the inner loop, and since y = 1 is the last
                                    // byte, the whole walk.
                                    for (int x = 0; x < 8; x++) {
                                        outputs.get(y * 8 + x).active = command.getBit(y, x);
                                        if (y * 8 + x == MAX_OUTPUTS - 1) break;
                                    }
                                }
                                sendLocalBroadcast(CATEGORY_OUTPUTS, ACTION_REFRESH);
                                sendLocalBroadcast(CATEGORY_OUTPUTS, ACTION_UPDATE_FOOTER);
                            } else if (command.getDataLength() == 11) {
                                // Zones - state and alarm
                                for (int i = 0; i < MAX_ZONES; i++) {
                                    // For zone i: byte i is the state, byte 2 + i the alarm, byte
                                    // 6 + i the exit time and byte 8 + i the entry time. A zone
                                    // counts as armed when bit 2 of its state byte is set or its
                                    // exit time is nonzero. Bit 7 of byte 10 is service mode.
                                    Zone toUpdate = zones.get(i);
                                    toUpdate.setStateByte(command.getHex(i, 1));
                                    toUpdate.armed = command.getBit(i, 2) || command.getByte(6 + i) != 0;
                                    toUpdate.timeToExit = command.getInt(6 + i);
                                    toUpdate.timeToEnter = command.getInt(8 + i);
                                    toUpdate.setAlarmByte(command.getHex(2 + i, 1));
                                }

                                serviceMode = command.getBit(10, 7);

                                sendLocalBroadcast(CATEGORY_ZONES, ACTION_REFRESH);
                                sendLocalBroadcast(CATEGORY_ZONES, ACTION_UPDATE_FOOTER);
                                sendLocalBroadcast(CATEGORY_ZONES, ACTION_UPDATE_INFO);
                            }
                            // Either kind of state change is followed by a new request for the
                            // input lock rights.
                            sendBusCommand(CentralBusCommand.CODE_VRS_ZnAsk);
                        } else if (code == CentralBusCommand.CODE_CA_ReadCRC) {
                            // Troubles - refresh using the received checksum
                            fetchTroubles(command.getHex(0, 2));
                        } else if (code == CentralBusCommand.CODE_VRS_NxTrbl) {
                            // Bytes 0-1 are this trouble's index, and bytes 2-3 echo the index
                            // that was requested.
                            String currentIdx = command.getHex(0, 2);
                            String requestedIdx = command.getHex(2, 2);

                            if (!requestedIdx.equals(requestTroubleIdx)) {
                                Debug.w("Received unexpected trouble. Idx: " + currentIdx + ". Request idx: " + requestedIdx + ". Expected request idx: " + requestTroubleIdx);
                                break;
                            }

                            // The first fetched index came back again
                            boolean receivedDuplicate =
                                    fetchedTroubles.size() > 0 &&
                                    currentIdx.equals(fetchedTroubles.entrySet().iterator().next().getKey());

                            // Finished on a duplicate or on an all-zero trouble text
                            if (receivedDuplicate || command.getHex(4, 32).replace("0", "").equals("")) {
                                Debug.d("Fetched all troubles.");

                                // The ordered map becomes a numbered list. For indices A, B and
                                // then A again, the walk ends with two troubles numbered 0 and 1,
                                // cached under the checksum the walk started with.
                                visibleTroubles.clear();
                                int i = 0;
                                for (Map.Entry<String, String> entry : fetchedTroubles.entrySet()) {
                                    Trouble trouble = new Trouble(null, i, entry.getKey(), entry.getValue(), central.getId());
                                    visibleTroubles.add(trouble);
                                    i++;
                                }

                                fetchedTroubles.clear();
                                cacheManager.saveTroubles(centralId, visibleTroubles, fetchingTroublesCrc);

                                // Resetting the walk state and then sending CanT refreshes the
                                // clear-troubles footer.
                                fetchingTroubles = false;
                                fetchingTroublesCrc = null;
                                requestTroubleIdx = null;
                                sendLocalBroadcast(CATEGORY_TROUBLES, ACTION_HIDE_REFRESHING_TOP);
                                sendLocalBroadcast(CATEGORY_TROUBLES, ACTION_REFRESH);
                                sendLocalBroadcast(CATEGORY_ZONES, ACTION_UPDATE_INFO);
                                sendBusCommand(CentralBusCommand.CODE_VRS_CanT);
                            } else {
                                // The text is bytes 4 to 35. The next request carries the index
                                // just received, so each reply moves the walk one trouble on.
                                fetchedTroubles.put(currentIdx, command.getAscii(4, 32, charset));
                                requestTroubleIdx = currentIdx;
                                sendBusCommand(CentralBusCommand.CODE_VRS_NxTrbl, requestTroubleIdx);
                            }
                        } else if (code == CentralBusCommand.CODE_VRS_CanT) {
                            // Troubles - state (exists/not)
                            canClearTroubles = command.getBit(0, 0);
                            sendLocalBroadcast(CATEGORY_TROUBLES, ACTION_UPDATE_FOOTER);
                        } else if (code == CentralBusCommand.CODE_CA_Letter) {
                            Debug.d("CODE_CA_Letter");
                            // Terminal
                            showTerminalMessageDialog(command.getAscii(1, 32, charset));
                        } else if (code == CentralBusCommand.CODE_CA_Letter2) {
                            Debug.d("CODE_CA_Letter2");
                            // Terminal
                            if (terminalMode) {
                                terminalLetter2 = command.getAscii(1, 16, charset).trim();
                                if (terminalWriteLine1.length() > 0) {
                                    showTerminalMessageDialog(terminalWriteLine1 + "\n" + terminalLetter2);
                                    terminalLetter2 = "";
                                    terminalWriteLine1 = "";
                                }
                            }
                        } else if (code == CentralBusCommand.CODE_CA_TerminalOn) {
                            Debug.d("Terminal On");
                            terminalMode = true;
                        } else if (code == CentralBusCommand.CODE_CA_TerminalOff) {
                            Debug.d("Terminal Off");
                            terminalMode = false;
                            // Either dialog may not have been built yet, since both are created
                            // lazily; the null case is absorbed.
                            try {
                                terminalMessageDialog.dismiss();
                                terminalWaitingDialog.dismiss();
                            } catch (NullPointerException e) {
                                // Ignore
                            }
                        } else if (code == CentralBusCommand.CODE_CA_WriteLine1) {
                            Debug.d("CODE_CA_WriteLine1");
                            // Terminal
                            if (terminalMode) {
                                terminalWriteLine1 = command.getAscii(0, 16, charset).trim();
                                if (terminalLetter2.length() > 0) {
                                    showTerminalMessageDialog(terminalWriteLine1 + "\n" + terminalLetter2);
                                    terminalLetter2 = "";
                                    terminalWriteLine1 = "";
                                }
                            }
                        } else if (code == CentralBusCommand.CODE_CA_WriteLine2) {
                            Debug.d("CODE_CA_WriteLine2");
                            // Terminal
                            showTerminalMessageDialog(command.getAscii(0, 16, charset));
                        } else if (code == CentralBusCommand.CODE_VRS_ZnAsk) {
                            // Inputs - can lock temporary, permanently and unlock
                            for (int y = 0; y < 4; y++) {
                                // Lock rights come as three 4-byte bit sets: temporary from byte
                                // y, permanent from byte 4 + y, unlock from byte 8 + y. Each
                                // input's selection is also cleared, so selections on the inputs
                                // page reset on every refresh.
                                for (int x = 0; x < 8; x++) {
                                    Input toUpdate = inputs.get(y * 8 + x);
                                    toUpdate.canLockTemporary = command.getBit(y, x);
                                    toUpdate.canLockPermanently = command.getBit(4 + y, x);
                                    toUpdate.canUnlock = command.getBit(8 + y, x);
                                    toUpdate.selected = false;
                                    if (y * 8 + x == MAX_INPUTS - 1) break;
                                }
                            }
                            sendLocalBroadcast(CATEGORY_INPUTS, ACTION_REFRESH);
                            sendLocalBroadcast(CATEGORY_INPUTS, ACTION_UPDATE_FOOTER);
                        } else if (code == CentralBusCommand.CODE_VRS_ZnExe) {
                            // Refresh input data
                            sendBusCommand(CentralBusCommand.CODE_VRS_ZnAsk);
                        } else if (code == CentralBusCommand.CODE_VRS_ArmEtc) {
                            // A one-byte reply carries an error code and only shows a toast; any
                            // longer reply re-reads the input lock rights.
                            if (command.getDataLength() == 1) {
                                Debug.w("ArmEtc returned error code: %s", command.getHex(0, 1));
                                Toast.makeText(this, getString(R.string.forbidden_activity), Toast.LENGTH_SHORT).show();
                            } else {
                                sendBusCommand(CentralBusCommand.CODE_VRS_ZnAsk);
                            }
                        }
                    }
                } catch (Exception e) {
                    Debug.e(e, "Exception during command processing.");
                }
                break;
            case CommunicationService.MSG_FIRST_KEEP_ALIVE: // received first keep-alive
                // The keep-alive may be null; then protocol keeps its default and no module
                // version is stored.
                firstKeepAlive = (CentralAliveCommand) message.getData().getSerializable("command");

                if (firstKeepAlive != null) {
                    protocol = firstKeepAlive.getProtocol();

                    Date compilation = null;
                    try {
                        Calendar cal = Calendar.getInstance();
                        cal.clear();
                        // Byte 2 is the year counted from 2000, followed by month and day. Each
                        // byte's hex digits are parsed as decimal, so 0x12 gives 12; digits A-F
                        // throw NumberFormatException, which is caught and leaves the date null.
                        int year = 2000 + Integer.parseInt(firstKeepAlive.getHex(2, 1));
                        int month = Integer.parseInt(firstKeepAlive.getHex(3, 1)) - 1;
                        int day = Integer.parseInt(firstKeepAlive.getHex(4, 1));
                        cal.set(year, month, day);
                        compilation = cal.getTime();
                    } catch (NumberFormatException e) {
                        Debug.e(e);
                    }

                    // An existing version row is reused, keeping its id for insertOrReplace.
                    Version version = central.getModuleVersion() == null ?
                            new Version() : central.getModuleVersion();
                    version.setMajor(firstKeepAlive.getInt(0));
                    version.setMinor(firstKeepAlive.getInt(1));
                    version.setCompilation(compilation);

                    app.getDao().insertOrReplace(version);
                    central.setModuleVersion(version);
                    app.getDao().update(central);

                    Debug.i("Module version is %s", formatVersion(central.getModuleVersion()));
                }

                Debug.i("Central uses protocol " + protocol);

                // The data phase begins with Self, whose reply sends the remaining data requests.
                fetchingInitialData = true;

                sendBusCommand(CentralBusCommand.CODE_VRS_Self);
                break;
            default:
                super.onServiceMessage(message);
        }
    }

    /**
     * Acts only on the CA_Version reply and ignores everything else while this phase runs. Byte 0
     * is the panel type, bytes 1-2 major and minor, bytes 3-4 the four-digit year with hex digits
     * parsed as decimal, bytes 5-6 month and day, and byte 7 the language code.
     */
    private void onReceivedInitialVersion(CentralCommand command) {
        if (command instanceof CentralBusCommand && ByteUtils.getInt(((CentralBusCommand) command).getCode()) == CentralBusCommand.CODE_CA_Version) {
            Date compilation = null;
            try {
                Calendar cal = Calendar.getInstance();
                cal.clear();
                int year = Integer.parseInt(command.getHex(3, 2));
                int month = Integer.parseInt(command.getHex(5, 1)) - 1;
                int day = Integer.parseInt(command.getHex(6, 1));
                cal.set(year, month, day);
                compilation = cal.getTime();
            } catch (NumberFormatException e) {
                Debug.e(e);
            }

            Version version = central.getPanelVersion() == null ?
                    new Version() : central.getPanelVersion();
            version.setMajor(command.getInt(1));
            version.setMinor(command.getInt(2));
            version.setCompilation(compilation);

            app.getDao().insertOrReplace(version);
            central.setPanelVersion(version);
            central.setPanelTypeCode(command.getInt(0));
            central.setLangCode(command.getInt(7));
            app.getDao().update(central);

            Debug.i("Central version is %s", formatVersion(central.getPanelVersion()));

            charset = CharsetProvider.forCountryNumber(central.getLangCode());
            Debug.i("Central's lang is "+ central.getLangCode());
            // The flag is cleared before the keep-alive request so that later replies reach the
            // next phase.
            fetchingInitialVersion = false;

            getFirstKeepAlive();
        }
    }

    /**
     * The service answers with MSG_FIRST_KEEP_ALIVE.
     */
    private void getFirstKeepAlive() {
        sendMessageToService(CommunicationService.MSG_GET_FIRST_KEEP_ALIVE, null);
    }

    /**
     * Registers each request as pending before sending it: three bus queries, then one cyclic read
     * for each block the cache reports as stale.
     */
    private void fetchInitialData(List<Integer> cachedComponentsToRefresh) {
        int[] fetchCodes = new int[] {
                CentralBusCommand.CODE_VRS_OutAsk,
                CentralBusCommand.CODE_VRS_EvAsk,
                CentralBusCommand.CODE_VRS_CanT
        };
        for (int fetchCode : fetchCodes) {
            initialData.put(fetchCode, false);
            sendBusCommand(fetchCode);
        }
        for (int i : cachedComponentsToRefresh) {
            initialData.put(i, false);
            sendCyclicCommand(i);
        }
    }

    /**
     * Marks the reply's code or header as received, then applies its data.
     */
    private void onReceivedInitialData(CentralCommand command) {
        if (command instanceof CentralBusCommand) {
            int code = ByteUtils.getInt(((CentralBusCommand) command).getCode());
            // Self is never registered, so its own reply does not count towards completion.
            if (initialData.containsKey(code)) {
                initialData.put(code, true);
            }

            if (code == CentralBusCommand.CODE_VRS_Self) {
                // Byte 0 is the user number, and zero ends the session with the user-not-found
                // error. Bits 0-1 of byte 1 give zone access, and bytes 2-3 hold the user's
                // rights.
                if (command.getByte(0) == 0) {
                    unbindCommunicationService();
                    showErrorDialog(R.string.error_user_not_found);
                    return;
                } else {
                    zones.get(0).hasAccess = command.getBit(1, 0);
                    zones.get(1).hasAccess = command.getBit(1, 1);
                    self.number = command.getInt(0);
                    self.arm = command.getBit(2, 0);
                    self.disarm = command.getBit(2, 1);
                    self.resetAlarm = command.getBit(2, 2);
                    self.lockTemporary = command.getBit(2, 5);
                    self.lockPermanently = command.getBit(3, 6);
                    self.outputControl = command.getBit(3, 0);
                    self.review = command.getBit(3, 3);
                    for (Output o : getOutputs()) {
                        o.control = self.outputControl;
                    }

                    // Only now are the other requests sent, so initialData stays empty until Self
                    // has been handled.
                    fetchInitialData(cacheManager.calculateNamesToRefresh(centralId, firstKeepAlive));
                }
            } else if (code == CentralBusCommand.CODE_VRS_OutAsk) {
                // Outputs - access rights (to control)
                for (int y = 0; y < 2; y++) {
                    for (int x = 0; x < 8; x++) {
                        outputs.get(y*8 + x).hasAccess = command.getBit(y, x);
                        if (y*8 + x == MAX_OUTPUTS-1) break;
                    }
                }
            } else if (code == CentralBusCommand.CODE_VRS_EvAsk) {
                // Events - last event address
                nextEventAddr = command.getInt(1, 2);
                // Wraps the rows at the new address and, with true, broadcasts the list refresh.
                clearAndSortEvents(true);
            } else if (code == CentralBusCommand.CODE_VRS_CanT) {
                // Troubles - state (exists/not)
                canClearTroubles = command.getBit(0, 0);
            }
        } else if (command instanceof CentralCyclicCommand) {
            // The header is marked received even when no case below uses it, so an unknown block
            // cannot hold the phase open.
            CentralCyclicCommand ccc = (CentralCyclicCommand) command;
            int header = ccc.getHeader();
            initialData.put(header, true);
            switch (header) {
                case CentralCyclicCommand.BLOCK_ZONE_NAMES:
                    // Zones
                    updateNamedComponents(ccc, zones, 0);
                    break;
                case CentralCyclicCommand.BLOCK_INPUT_NAMES_1:
                    // Inputs 1-10
                    updateInputs(ccc, inputs, 0);
                    break;
                case CentralCyclicCommand.BLOCK_INPUT_NAMES_2:
                    // Inputs 11-20
                    updateInputs(ccc, inputs, 10);
                    break;
                case CentralCyclicCommand.BLOCK_INPUT_NAMES_3:
                    // Inputs 21-30
                    updateInputs(ccc, inputs, 20);
                    break;
                case CentralCyclicCommand.BLOCK_EXPANDER_NAMES_1:
                    // Expanders 1-12
                    updateNamedComponents(ccc, expanders, 0);
                    break;
                case CentralCyclicCommand.BLOCK_EXPANDER_NAMES_2:
                    // Expanders 13-24
                    updateNamedComponents(ccc, expanders, 12);
                    break;
                case CentralCyclicCommand.BLOCK_OUTPUT_NAMES:
                    // Outputs 1-12
                    updateNamedComponents(ccc, outputs, 0);
                    break;
                case CentralCyclicCommand.BLOCK_INPUT_NAMES_4:
                    // Inputs 31
                    updateInputs(ccc, inputs, 30);
                    break;
                case CentralCyclicCommand.BLOCK_USER_NAMES_1:
                    // Users 1-15
                    updateNamedComponents(ccc, users, 0);
                    break;
                case CentralCyclicCommand.BLOCK_USER_NAMES_2:
                    // Users 16-30
                    updateNamedComponents(ccc, users, 15);
                    break;
                case CentralCyclicCommand.BLOCK_USER_NAMES_3:
                    // Users 31
                    updateNamedComponents(ccc, users, 30);
                    break;
                default:
                    // Timer and phone names are applied only from protocol V1_01 on.
                    if (protocol.atLeast(Protocol.Version.V1_01)) {
                        switch (header) {
                            case CentralCyclicCommand.BLOCK_TIMER_NAMES:
                                updateNamedComponents(ccc, timers, 0);
                                break;
                            case CentralCyclicCommand.BLOCK_PHONE_NAMES:
                                updateNamedComponents(ccc, phones, 0);
                                break;
                        }
                    } else {
                        break;
                    }
            }
        }
        // The size check keeps the phase from ending while the map is still empty.
        if (!initialData.containsValue(false) && initialData.size() > 0) {
            fetchingInitialData = false;

            // Clear notifications
            app.getDao().getNotifDao()
                    .queryBuilder()
                    .where(NotifDao.Properties.CentralId.eq(central.getId()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();

            // The freshly read inputs and names go to the cache along with the keep-alive, the
            // same value calculateNamesToRefresh receives at the next start.
            cacheManager.saveInputs(centralId, firstKeepAlive, inputs);
            cacheManager.saveNamed(centralId, firstKeepAlive, CacheManager.NamedComponent.USERS, users);
            cacheManager.saveNamed(centralId, firstKeepAlive, CacheManager.NamedComponent.OUTPUTS, outputs);
            cacheManager.saveNamed(centralId, firstKeepAlive, CacheManager.NamedComponent.ZONES, zones);
            cacheManager.saveNamed(centralId, firstKeepAlive, CacheManager.NamedComponent.EXPANDERS, expanders);
            cacheManager.saveNamed(centralId, firstKeepAlive, CacheManager.NamedComponent.PHONES, phones);
            cacheManager.saveNamed(centralId, firstKeepAlive, CacheManager.NamedComponent.TIMERS, timers);

            if (toolbar != null) {
                // self.number is 1-based, so user 1 is entry 0.
                toolbar.setSubtitle(users.get(self.number - 1).name);
            }
            fetchInitialState();
        }
    }

    /**
     * Names are 16 bytes each, so 192 bytes hold 12 names, and the second expander block writes
     * them to entries 12-23. Padding is trimmed and inner runs of spaces shrink to one; an index
     * past the list is logged and skipped.
     */
    private void updateNamedComponents(CentralCyclicCommand command, List<? extends CentralComponent> listToUpdate, int startIndex) {
        int componentsCount = command.getDataLength() / 16;
        for (int i = 0; i < componentsCount; i++) {
            String name = command.getAscii(i*16, 16, charset).trim().replaceAll(" +", " ");
            int componentIndex = i + startIndex;
            try {
                listToUpdate.get(componentIndex).name = name;
            } catch (IndexOutOfBoundsException e) {
                Debug.e("There is no " + componentIndex + " element on components list.");
            }
        }
    }

    /**
     * Input records are 24 bytes: the name in bytes 0-15, byte 16 nonzero when the input exists,
     * byte 17 bits 6 and 7 for the two zones, byte 22 bits 3 and 4 for day and night activity. A
     * 240-byte block with start 10 fills inputs 10-19.
     */
    private void updateInputs(CentralCyclicCommand command, List<? extends Input> listToUpdate, int startIndex) {
        int inputsCount = command.getDataLength() / 24;
        for (int i = 0; i < inputsCount; i++) {
            String name = command.getAscii(i*24, 16, charset).trim().replaceAll(" +", " ");
            int inputIndex = i + startIndex;
            try {
                Input input = listToUpdate.get(inputIndex);
                input.name = name;
                input.exists = command.getByte(i * 24 + 16) != 0;
                input.firstZone = command.getBit(i * 24 + 17, 6);
                input.secondZone = command.getBit(i * 24 + 17, 7);
                input.activeDay = command.getBit(i * 24 + 22, 3);
                input.activeNight = command.getBit(i * 24 + 22, 4);
            } catch (IndexOutOfBoundsException e) {
                Debug.e("There is no " + inputIndex + " element on inputs list.");
            }
        }
    }

    /**
     * Registers both requests before sending them, so the state phase ends only once both replies
     * are in.
     */
    private void fetchInitialState() {
        fetchingInitialState = true;
        // Zones, outputs and inputs state
        initialState.put(CentralCyclicCommand.BLOCK_STATE, false);
        sendCyclicCommand(CentralCyclicCommand.BLOCK_STATE);

        // Inputs - lock and unlock permissions
        initialState.put(CentralBusCommand.CODE_VRS_ZnAsk, false);
        sendBusCommand(CentralBusCommand.CODE_VRS_ZnAsk);
    }

    /**
     * Any bus code is recorded as received; codes other than ZnAsk add an entry that is already
     * true and cannot hold the phase open.
     */
    private void onReceivedInitialState(CentralCommand command) {
        if (command instanceof CentralBusCommand) {
            // Inputs - lock and unlock permissions
            int code = ByteUtils.getInt(((CentralBusCommand) command).getCode());
            initialState.put(code, true);
            if (code == CentralBusCommand.CODE_VRS_ZnAsk) {
                for (int y = 0; y < 4; y++) {
                    for (int x = 0; x < 8; x++) {
                        Input toUpdate = inputs.get(y*8 + x);
                        toUpdate.canLockTemporary = command.getBit(y, x);
                        toUpdate.canLockPermanently = command.getBit(4+y, x);
                        toUpdate.canUnlock = command.getBit(8+y, x);
                        if (y*8 + x == MAX_INPUTS-1) break;
                    }
                }
            }
        } else if (command instanceof CentralCyclicCommand) {
            // Zones, outputs and inputs state
            int header = ((CentralCyclicCommand) command).getHeader();
            initialState.put(header, true);
            if (header == CentralCyclicCommand.BLOCK_STATE) {
                // BLOCK_STATE layout used here: bytes 0-35 are nine 4-byte input bit sets, 36-37
                // zone state, 38-39 zone alarm, 42-43 exit time, 44-45 entry time, byte 46 bits
                // 4-5 for zone enabled and bit 7 for service mode, bytes 47-48 outputs.
                for (int i = 0; i < MAX_ZONES; i++) {
                    Zone toUpdate = zones.get(i);
                    toUpdate.setStateByte(command.getHex(36+i, 1));
                    toUpdate.armed = command.getBit(36+i, 2) || command.getByte(42+i) != 0;
                    toUpdate.timeToExit = command.getInt(42+i);
                    toUpdate.timeToEnter = command.getInt(44+i);

                    // If zone is not disabled
                    toUpdate.exists = command.getBit(46, 4+i);

                    toUpdate.setAlarmByte(command.getHex(38+i, 1));
                }

                serviceMode = command.getBit(46, 7);

                for (int y = 0; y < 2; y++) {
                    for (int x = 0; x < 8; x++) {
                        outputs.get(y*8 + x).active = command.getBit(47+y, x);
                        if (y*8 + x == MAX_OUTPUTS-1) break;
                    }
                }

                // Set k starts at byte 4k, so bit x of byte 4k + y belongs to input 8y + x; the
                // walk stops after input 30.
                for (int y = 0; y < 4; y++) {
                    for (int x = 0; x < 8; x++) {
                        Input toUpdate = inputs.get(y*8 + x);
                        toUpdate.violated = command.getBit(y, x);
                        toUpdate.watching = command.getBit(4+y, x);
                        toUpdate.sabotage = command.getBit(8+y, x);
                        toUpdate.alarmMemory = command.getBit(12+y, x);
                        toUpdate.sabotageMemory = command.getBit(16+y, x);
                        toUpdate.locked = command.getBit(20+y, x);
                        toUpdate.lockedPermanently = command.getBit(24+y, x);
                        toUpdate.noViolation = command.getBit(28+y, x);
                        toUpdate.longViolation = command.getBit(32+y, x);
                        if (y*8 + x == MAX_INPUTS-1) break;
                    }
                }

                // Bit 6 of byte 11 lies in the sabotage set that starts at byte 8, matching bit 6
                // of byte 3 in a CA_Sab0 reply.
                centralSabotage = command.getBit(11, 6);
            }
        }
        // Once every state reply is in, the screen is built, troubles are re-read with the cache's
        // checksum if the cache reports them stale, and event syncing starts only when self.review
        // is set.
        if (!initialState.containsValue(false)) {
            fetchingInitialState = false;
            showAfterFetchedInitialState();
            Pair<Boolean, String> toRefreshPair = cacheManager.troublesNeedRefreshing(centralId, firstKeepAlive);
            if (toRefreshPair.first) {
                fetchTroubles(toRefreshPair.second);
            }
            if (self.review) {
                finishEventsFetching();
            }
        }
    }

    private void showAfterFetchedInitialState() {
        // At this point we fetched all the data needed to show viewpager screens
        // with valid data.
        setupViewPager();
        drawer.getMenu().setGroupVisible(R.id.group_central, true);
        drawer.getMenu().findItem(R.id.action_about).setVisible(true);
        sendLocalBroadcast(CATEGORY_ZONES, ACTION_UPDATE_INFO);
        listVisibleComponents();
        menuHelp.setVisible(true);
        // The waiting view fades out over 500 ms, and the tabs appear when the fade ends.
        waitingView.animate()
                .alpha(0)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        waitingView.setVisibility(View.GONE);
                        tabs.setVisibility(View.VISIBLE);
                    }
                });
        // Each tick with seconds left posts a toast with the count and schedules the next tick one
        // second later; at zero the service is unbound and the screen closes. After a reset,
        // toasts show 10 down to 1 from 110 s to 119 s, and the tick at about 120 s disconnects.
        inactivityTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Debug.d("%d seconds to inactivity disconnection", inactivityTimeLeftSeconds);
                    if (inactivityTimeLeftSeconds > 0) {
                        // The future this tick belongs to, captured on the executor thread so the
                        // UI runnable can tell whether a reset or stop came in between.
                        final ScheduledFuture<?> tick = inactivityTimeoutFuture;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A reset or stop since this tick replaced or cleared its future;
                                // the countdown then does not go on.
                                if (tick != inactivityTimeoutFuture) return;
                                if (inactivityWarnToast == null) {
                                    inactivityWarnToast = Toast.makeText(CentralActivity.this, "", Toast.LENGTH_SHORT);
                                }
                                inactivityWarnToast.setText(getString(R.string.inactivity_warn_device, String.valueOf(inactivityTimeLeftSeconds)));
                                inactivityWarnToast.show();
                                inactivityTimeLeftSeconds--;
                                inactivityTimeoutFuture = inactivityTimeoutExecutor
                                        .schedule(inactivityTimeoutRunnable, 1000, TimeUnit.MILLISECONDS);
                            }
                        });
                    } else {
                        // The toast exists here, because the count starts above zero and the
                        // earlier ticks that counted it down created it.
                        inactivityWarnToast.cancel();
                        Debug.i("Inactivity disconnection");
                        unbindCommunicationService();
                        finish();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CentralActivity.this, R.string.inactivity_disconnection_device, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    Debug.e(e);
                }
            }
        };
        // Starts the first countdown.
        resetInactivityTimeout();
    }

    /**
     * Runs once after the initial state. Zones need both access and existence, outputs need
     * access, and inputs take their access from the zones they belong to.
     */
    private void listVisibleComponents() {
        for (Zone zone : zones) {
            if (zone.hasAccess && zone.exists) {
                visibleZones.add(zone);
            }
        }
        sendLocalBroadcast(CATEGORY_ZONES, ACTION_UPDATE_FOOTER);

        for (Output output : outputs) {
            if (output.hasAccess) {
                visibleOutputs.add(output);
            }
        }

        for (Input input : inputs) {
            if (!input.firstZone && !input.secondZone) continue;
            if (input.number == 30) continue; // the last input is never listed
            // An input in both zones needs access to either one; otherwise the xor picks its
            // single zone: firstZone gives 1 ^ 1 = 0, and secondZone alone gives 0 ^ 1 = 1.
            if (input.firstZone && input.secondZone) {
                input.hasAccess = zones.get(0).hasAccess || zones.get(1).hasAccess;
            } else {
                int index = (input.firstZone ? 1 : 0) ^ 1;
                input.hasAccess = zones.get(index).hasAccess;
            }
            if (input.hasAccess && input.exists) {
                visibleInputs.add(input);
            }
        }

        sendLocalBroadcast(CATEGORY_ZONES, ACTION_REFRESH);
        sendLocalBroadcast(CATEGORY_OUTPUTS, ACTION_REFRESH);
        sendLocalBroadcast(CATEGORY_INPUTS, ACTION_REFRESH);
    }

    /**
     * Writes the one flag named by the reply code on inputs 0 to 30; input 8y + x comes from bit x
     * of byte y.
     */
    private void onCAStateReceived(CentralCommand command, int code) {
        // Each bit of the first four bytes is the state of one input
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 8; x++) {
                Input toUpdate = inputs.get(y*8 + x);
                boolean inputState = command.getBit(y, x);
                switch (code) {
                    case CentralBusCommand.CODE_CA_Nar0:
                        toUpdate.violated = inputState;
                        break;
                    case CentralBusCommand.CODE_CA_Nar1:
                        toUpdate.watching = inputState;
                        break;
                    case CentralBusCommand.CODE_CA_Sab0:
                        toUpdate.sabotage = inputState;
                        break;
                    case CentralBusCommand.CODE_CA_PamAl0:
                        toUpdate.alarmMemory = inputState;
                        break;
                    case CentralBusCommand.CODE_CA_PamAlSab0:
                        toUpdate.sabotageMemory = inputState;
                        break;
                    case CentralBusCommand.CODE_CA_WeBlok0:
                        toUpdate.locked = inputState;
                        break;
                    case CentralBusCommand.CODE_CA_WeBlok1:
                        toUpdate.lockedPermanently = inputState;
                        break;
                    case CentralBusCommand.CODE_CA_AwWeBrak0:
                        toUpdate.noViolation = inputState;
                        break;
                    case CentralBusCommand.CODE_CA_AwWeLong0:
                        toUpdate.longViolation = inputState;
                        break;
                }
                if (y*8 + x == MAX_INPUTS-1) break;
            }
        }
        sendLocalBroadcast(CATEGORY_INPUTS, ACTION_REFRESH);
    }

    /**
     * Receivers filter on action and category; the int extra carries an event index for single-row
     * refreshes.
     */
    private void sendLocalBroadcast(String category, String action, int param) {
        Intent intent = new Intent(action);
        intent.addCategory(category);
        intent.putExtra("IntLocalArgument", param);
        localBroadcast.sendBroadcast(intent);
    }

    private void sendLocalBroadcast(String category, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(category);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Built once and reused. Its abort button sends the asterisk key, and the dialog is dismissed
     * when the next terminal message or terminal off arrives.
     */
    private void showTerminalWaitingDialog() {
        if (terminalWaitingDialog == null) {
            terminalWaitingDialog = new ProgressDialogBuilder(this)
                    .setMessage(R.string.waiting)
                    .setCancelable(false)
                    .setPositiveButton(R.string.abort_connecting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendBusCommand(CentralBusCommand.CODE_BTN_ASTERISK);
                        }
                    })
                    .create();
        }
        terminalWaitingDialog.show();
    }

    /**
     * Button order matches label order in currentTerminalCommands, so the index picks the key.
     * Digit 4 is sent as the asterisk and opens the inputs page; other digits are offset by 16, so
     * 2 becomes 18. Symbols map to their button codes, and unknown ones fall back to the asterisk.
     * Any key other than the asterisk waits for the panel's next message.
     */
    private void onTerminalDialogButtonClick(int buttonIndex) {
        terminalMessageDialog.dismiss();

        List<String> commands = new ArrayList<>(currentTerminalCommands.values());
        String terminalCommand = commands.get(buttonIndex);
        int buttonToSend;
        boolean goToInputsTab = false;
        try {
            buttonToSend = Integer.parseInt(commands.get(buttonIndex));
            if (buttonToSend == 4) {
                buttonToSend = CentralBusCommand.CODE_BTN_ASTERISK;
                goToInputsTab = true;
            } else {
                buttonToSend += 16;
            }
        } catch (NumberFormatException e) {
            switch (terminalCommand) {
                case "*":
                    buttonToSend = CentralBusCommand.CODE_BTN_ASTERISK;
                    break;
                case "#":
                    buttonToSend = CentralBusCommand.CODE_BTN_HASH;
                    break;
                case "^":
                    buttonToSend = CentralBusCommand.CODE_BTN_UP;
                    break;
                case "v":
                    buttonToSend = CentralBusCommand.CODE_BTN_DOWN;
                    break;
                default:
                    Debug.e("Unsupported terminal button: " + terminalCommand);
                    buttonToSend = CentralBusCommand.CODE_BTN_ASTERISK;
                    break;
            }
        }

        sendBusCommand(buttonToSend);

        if (goToInputsTab) {
            goToPage(1);
        }

        if (CentralBusCommand.CODE_BTN_ASTERISK != buttonToSend) {
            showTerminalWaitingDialog();
        }
    }

    /**
     * Works only in terminal mode: it dismisses the waiting dialog, turns each digit=label match
     * into a button and cuts the text before the first match. "Choose 1=Arm 2=Off" gives the text
     * "Choose" and the buttons Arm, Off and resign. With no match, the buttons are up, down,
     * resign and back; unused buttons are hidden.
     */
    private void showTerminalMessageDialog(String message) {
        if (terminalMessageDialog == null) {
            terminalMessageDialog = buildTerminalMessageDialog();
        }

        if (terminalMode) {
            try {
                terminalWaitingDialog.dismiss();
            }
            catch (NullPointerException e){
                // Ignore
            }
            currentTerminalCommands.clear();

            Matcher matcher = termialCommandPattern.matcher(message);
            int commandCount = 0;
            // The start value matters only when a match exists, and the first match then lowers it
            // to its own offset.
            int textLength = 99;
            while (matcher.find()) {
                commandCount++;
                if (matcher.start() < textLength) {
                    textLength = matcher.start();
                }
                String key = matcher.group().substring(0, matcher.group().indexOf("="));
                String value = matcher.group().substring(matcher.group().indexOf("=")+1);
                // Keyed by label, so two commands with the same label share one button.
                currentTerminalCommands.put(value, key);
            }
            if (commandCount > 0) {
                message = message.substring(0, textLength);
            } else {
                currentTerminalCommands.put("\u2191", "^");
                currentTerminalCommands.put("\u2193", "v");
            }
            // Extra spaces and a trailing colon are dropped from the text shown.
            message = message.trim().replaceAll(" +", " ").replaceAll(":$", "");
            currentTerminalCommands.put(getString(R.string.terminal_resign), "*");

            if (commandCount == 0) {
                currentTerminalCommands.put(getString(R.string.terminal_back), "#");
            }

            List<String> labels = new ArrayList<>(currentTerminalCommands.keySet());
            for (int i = 0; i < terminalDialogButtons.size(); i++) {
                Button button = terminalDialogButtons.get(i);
                if (currentTerminalCommands.size() > i) {
                    button.setVisibility(View.VISIBLE);
                    button.setText(labels.get(i));
                } else {
                    button.setVisibility(View.GONE);
                }
            }
            terminalMessageDialog.setMessage(message);
            terminalMessageDialog.show();
        }
    }

    /**
     * Collects the four buttons in a fixed order that matches the label indices; cancelling the
     * dialog sends the asterisk key to the panel.
     */
    private AlertDialog buildTerminalMessageDialog() {
        ViewGroup contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.d_terminal_buttons, null);
        int[] buttonIds = {android.R.id.button1, android.R.id.button2, android.R.id.button3, R.id.button4};
        for (int id : buttonIds) {
            terminalDialogButtons.add((Button) contentView.findViewById(id));
        }
        for (int i = 0; i < terminalDialogButtons.size(); i++) {
            final int buttonIndex = i;
            terminalDialogButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTerminalDialogButtonClick(buttonIndex);
                }
            });
        }

        return new AlertDialog.Builder(this)
                .setView(contentView)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        sendBusCommand(CentralBusCommand.CODE_BTN_ASTERISK);
                    }
                })
                .create();
    }

    /**
     * Walks the events newest first and requests at most one block per call; each EvRead reply
     * calls it again. Before the newest stored event is passed, the first row without a code is
     * read. From there, rows that have a code but lack S1 or S2 are read one block at a time, then
     * later rows without a code. Reaching the last entry ends the sync and resets the gap state.
     */
    private void finishEventsFetching() {
        boolean uncachedFound = false;
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            if (i == events.size() - 1) {
                // Reached the end of the list
                sendLocalBroadcast(CATEGORY_EVENTS, ACTION_REFRESH_FINISHED);
                fetchedUnmonitoredEvents = false;
                fetchingUnmonitoredEvents = false;
                unmonitoredEventsToFetch = null;
                break;
            }
            if (event.getAddress() == newestDbEventAddr)
                uncachedFound = true;

            if (event.getCode() == null && !uncachedFound) {
                // Found not synced event without gap
                fetchEventsPart(event.getAddress() + 8);
                break;
            } else if (!fetchedUnmonitoredEvents && uncachedFound) {
                // If all events between top event and newest DB event are synced, fetch all gaps
                if (!fetchingUnmonitoredEvents) {
                    fetchingUnmonitoredEvents = true;
                    unmonitoredEventsToFetch = getAllUnmonitoredEvents();
                }
                if (unmonitoredEventsToFetch != null && unmonitoredEventsToFetch.size() > 0) {
                    fetchEventsPart(unmonitoredEventsToFetch.get(0).getAddress() + 8);
                    break;
                } else {
                    // No gaps are left, so later rows without a code fall to the last branch.
                    fetchedUnmonitoredEvents = true;
                }
            } else if (event.getCode() == null) {
                // Found not synced event with gap
                fetchEventsPart(event.getAddress() + 8);
                break;
            }
        }
    }

    /**
     * Starts a trouble walk from index FFFF and stores the checksum; the replies carry on in the
     * NxTrbl branch.
     */
    private void fetchTroubles(String trCrc) {
        fetchingTroubles = true;
        fetchingTroublesCrc = trCrc;
        fetchedTroubles.clear();
        sendLocalBroadcast(CATEGORY_TROUBLES, ACTION_SHOW_REFRESHING_TOP);
        requestTroubleIdx = "FFFF";
        sendBusCommand(CentralBusCommand.CODE_VRS_NxTrbl, requestTroubleIdx);
    }

    /**
     * Rows that have a code but whose S1 or S2 is null or zero.
     */
    public List<Event> getAllUnmonitoredEvents() {
        List<Event> unmonitoredEvents = new ArrayList<>();
        for (Event event : events) {
            if (event.getCode() != null && (event.getS1() == null || event.getS1() == 0
                    || event.getS2() == null || event.getS2() == 0)) {
                unmonitoredEvents.add(event);
            }
        }
        return unmonitoredEvents;
    }

    /**
     * Hex payloads from the callers are sent unchanged under the matching bus code; the ArmEtc and
     * ZnExe replies lead to a lock-rights refresh.
     */
    public void changeZones(String code) {
        sendBusCommand(CentralBusCommand.CODE_VRS_ArmEtc, code);
    }

    public void changeLockedInputs(String code) {
        sendBusCommand(CentralBusCommand.CODE_VRS_ZnExe, code);
    }

    public void changeActiveOutputs(String code) {
        sendBusCommand(CentralBusCommand.CODE_VRS_OutExe, code);
    }

    public void clearTroubles() {
        sendBusCommand(CentralBusCommand.CODE_VRS_ClrT, "69");
    }

    /**
     * Shows the top spinner, which the EvAsk reply hides again.
     */
    public void fetchTopEvents() {
        sendLocalBroadcast(CATEGORY_EVENTS, ACTION_SHOW_REFRESHING_TOP);
        sendBusCommand(CentralBusCommand.CODE_VRS_EvAsk);
    }

    /**
     * Loads all event rows, highest address first; fewer than 2047 rows rebuilds them from
     * scratch. With a stored latest event, the next address is one record (8) past it, and the
     * list is rotated to start there without a broadcast.
     */
    public void fetchDbEvents() {
        events = app.getDao().getEventDao().queryBuilder()
                .where(EventDao.Properties.CentralId.eq(central.getId()))
                .orderDesc(EventDao.Properties.Address)
                .list();
        if (events.size() < 2047) {
            DatabaseHelper.removeAllEventsForCentral(app.getDao(), central);
            DatabaseHelper.addEmptyEventsToCentral(app.getDao(), central);
            events = app.getDao().getEventDao().queryBuilder()
                    .where(EventDao.Properties.CentralId.eq(central.getId()))
                    .orderDesc(EventDao.Properties.Address)
                    .list();
            Debug.d("Central does not have 2047 events - this should never happen!");
        }
        if (central.getLatestEvent() != null) {
            nextEventAddr = central.getLatestEvent().getAddress() + 8;
            newestDbEventAddr = central.getLatestEvent().getAddress();
            sortEvents(false);
        }
    }

    /**
     * In one transaction, codes are cleared from the panel's newest row on down the list through
     * the newest row that had a code, so finishEventsFetching reads them again; then the list is
     * wrapped again. Any failure is logged and the transaction is rolled back without being marked
     * successful.
     */
    public void clearAndSortEvents(boolean checkGap) {

        app.getDao().getDatabase().beginTransaction();

        try {

            Event latestEventFromPanel = app.getDao().getEventDao().queryBuilder().where(
                    EventDao.Properties.CentralId.eq(central.getId()),
                    EventDao.Properties.Address.eq(nextEventAddr - 8)).uniqueOrThrow();

            Event newestEventFromDB = app.getDao().getEventDao().queryBuilder().where(
                    EventDao.Properties.CentralId.eq(central.getId()),
                    EventDao.Properties.Code.isNotNull()).
                    orderDesc(EventDao.Properties.Address).
                    limit(1).unique();
            if (newestEventFromDB != null) {
                int latestEventFromPanelIdx = events.indexOf(latestEventFromPanel);
                int newestEventFromDBIdx = events.indexOf(newestEventFromDB);
                for (int i = latestEventFromPanelIdx; i < events.size(); i++) {
                    Event event = events.get(i);
                    event.setCode(null);
                    event.setIsBeingDownloaded(false);
                    app.getDao().update(event);
                    if (events.get(i).getAddress() == events.get(newestEventFromDBIdx).getAddress()) {
                        break;
                    }
                }
            }
            sortEvents(checkGap);

            app.getDao().getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            Debug.e(e, "Exception during sorting events.");
        } finally {
            app.getDao().getDatabase().endTransaction();
        }
    }

    /**
     * Sorts by address, highest first, then moves every row above the panel's newest address to
     * the end. Addresses 40, 32, 24, 16 with nextEventAddr 32 become 24, 16, 40, 32.
     */
    public void sortEvents(boolean notify) {
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event o1, Event o2) {
                return o2.getAddress() < o1.getAddress() ? -1 : o2.getAddress() > o1.getAddress() ? 1 : 0;
            }
        });
        List<Event> topEvents = new ArrayList<>();
        Event tmp = events.get(0);
        while (tmp.getAddress() != nextEventAddr - 8) {
            events.remove(tmp);
            topEvents.add(tmp);
            if (events.size() > 0) {
                tmp = events.get(0);
            }
        }
        events.addAll(topEvents);
        if(notify) sendLocalBroadcast(CATEGORY_EVENTS, ACTION_REFRESH);
    }

    /**
     * Asks for four 8-byte records ending at position: position 20000 requests 32 bytes from
     * 19968, covering 19968 to 19992. The start is never lower than 16384, and the rows from
     * position - 8 on are marked as downloading.
     */
    private void fetchEventsPart(int position) {
        requestedEventsAddr = position - 8*4;
        requestedEventsAddr = requestedEventsAddr < 16384 ? 16384 : requestedEventsAddr;
        sendBusCommand(CentralBusCommand.CODE_VRS_EvRead, HexUtils.fromInt(requestedEventsAddr, 2) + HexUtils.fromInt(8*4, 1));
        setFetchedEvents(position - 8);
    }

    /**
     * Marks up to four rows, starting at the given address and moving down the list, but only rows
     * still missing a code, S1 or S2, and broadcasts each change. It stops before the last list
     * entry.
     */
    private void setFetchedEvents(int position) {
        Event fetching = app.getDao().getEventDao().queryBuilder().where(
                EventDao.Properties.CentralId.eq(central.getId()),
                EventDao.Properties.Address.eq(position)).uniqueOrThrow();

        int firstIndex = events.indexOf(fetching);
        for (int i = 0; i <= 3; i++) {
            int index = firstIndex + i;
            if (index >= events.size() - 1) {
                return;
            }

            Event event = events.get(index);
            if (event != null && (event.getCode() == null || event.getS1() == null || event.getS1() == 0
                    || event.getS2() == null || event.getS2() == 0)) {
                event.setIsBeingDownloaded(true);
                sendLocalBroadcast(CATEGORY_EVENTS, ACTION_REFRESH_SINGLE, index);
            }

        }
    }

    /**
     * Holds one fragment instance per page, created once, with its tab icon. The first three pages
     * are fixed; troubles and events are added only when self.review is set, and otherwise their
     * drawer items are hidden, so page indices 3 and 4 exist only then.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private Fragment currentFragment;
        private final List<Position> positions = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager fm) {
            super(fm);
            setupPositions();
        }

        private void setupPositions() {
            positions.add(new Position(ZonesFragment_.builder().build(), R.drawable.central_white_24dp));
            positions.add(new Position(InputsFragment_.builder().build(), R.drawable.inputs_white_24dp));
            positions.add(new Position(OutputsFragment_.builder().build(), R.drawable.outputs_white_24dp));
            if (self.review) {
                positions.add(new Position(TroublesFragment_.builder().build(), R.drawable.troubles_white_24dp));
                positions.add(new Position(EventsFragment_.builder().build(), R.drawable.events_white_24dp));
            } else {
                drawer.getMenu().findItem(R.id.action_events).setVisible(false);
                drawer.getMenu().findItem(R.id.action_troubles).setVisible(false);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return positions.get(position).fragment;
        }

        private Drawable getPageIcon(int index) {
            return positions.get(index).icon;
        }

        @Override
        public int getCount() {
            return positions.size();
        }

        @Override
        public CharSequence getPageTitle(int index) {
            // Null titles leave the tabs with icons only.
            return null;
        }

        /**
         * Remembers the fragment the pager reports as primary.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        /**
         * Get the current fragment
         */
        private Fragment getCurrentFragment() {
            return currentFragment;
        }

        /**
         * Pairs a page's fragment with its icon drawable, resolved when the adapter is built.
         */
        private class Position {
            final Fragment fragment;
            final Drawable icon;

            private Position(Fragment fragment, final int drawableId) {
                this.fragment = fragment;
                this.icon = getResources().getDrawable(drawableId);
            }

        }

    }

    /**
     * Major version, minor version padded to two digits and the compilation date in ISO form;
     * major 1 and minor 5 give v1.05 followed by the date.
     */
    private String formatVersion(Version version) {
        return new Formatter().format("v%d.%02d %tF", version.getMajor(), version.getMinor(), version.getCompilation()).toString();
    }

    /**
     * Ends the current step. With cleanUpAmbles it also removes the skip control, hides the click
     * blocker and records the intro as shown, so it does not run again.
     */
    protected void cleanUpIntro(boolean cleanUpAmbles) {
        mTutorialHandler.cleanUp();
        if (cleanUpAmbles) {
            mDismissTutorialHandler.cleanUp();
            blockView.setVisibility(View.GONE);
            prefs.centralConnectionIntroShown().put(true);
        }
    }

    /**
     * Each start method installs a click overlay that moves the intro on, shows the blocker and
     * plays the tooltip on its target view; this one targets the toolbar's navigation icon.
     */
    protected void startIntroForSideMenu() {
        mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getSmallCircleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(getString(R.string.intro_central_hamburger))
                        .setGravity(Gravity.BOTTOM | Gravity.RIGHT)
                );
        blockView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(ToolbarUtils.getToolbarNavigationIcon(this.toolbar));
    }

    protected void startIntroForInteractiveView() {
        mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(getString(R.string.intro_central_interactive))
                        .setGravity(Gravity.TOP));
        blockView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(pager);
    }

    protected void startIntroForNames() {
        mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(getString(R.string.intro_central_data_device))
                        .setGravity(Gravity.BOTTOM));
        blockView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(this.toolbar);
    }

    protected void startIntroForHelp() {
        mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getSmallCircleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(getString(R.string.intro_central_help))
                        .setGravity(Gravity.BOTTOM | Gravity.LEFT)
                );
        blockView.setVisibility(View.VISIBLE);
        // The help action's view is found in the view tree by its menu item id.
        View helpView = findViewById(R.id.action_help);
        mTutorialHandler.playOn(helpView);
    }

    protected void startIntroForTabs() {
        mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(getString(R.string.intro_central_tabs))
                        .setGravity(Gravity.BOTTOM));
        blockView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(this.tabs);
    }

    /**
     * Sets up the skip control, whose click ends the whole intro.
     */
    protected void dismissIntro() {
        mDismissTutorialHandler = IntroUtils.getSkipIntro(this, this.skip, onSkipClickListener());
    }

    View.OnClickListener onSkipClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDismissTutorialHandler.cleanUp();
                cleanUpIntro(true);
            }
        };
    }

    /**
     * The accessors return the live fields and lists, not copies, so fragments see every change
     * the handlers make.
     */
    public ActionMode getActionMode() {
        return actionMode;
    }

    public boolean isSwitchingPage() {
        return switchingPage;
    }

    public Central getCentral() {
        return central;
    }

    public Self getSelf() {
        return self;
    }

    public List<Input> getInputs() {
        return inputs;
    }

    public List<Output> getOutputs() {
        return outputs;
    }

    public List<Zone> getZones() {
        return zones;
    }

    public List<CentralComponent> getExpanders() {
        return expanders;
    }

    public List<CentralComponent> getUsers() {
        return users;
    }

    public List<CentralComponent> getPhones() {
        return phones;
    }

    public List<CentralComponent> getTimers() {
        return timers;
    }

    public List<Input> getVisibleInputs() {
        return visibleInputs;
    }

    public List<Output> getVisibleOutputs() {
        return visibleOutputs;
    }

    public List<Zone> getVisibleZones() {
        return visibleZones;
    }

    public List<Trouble> getVisibleTroubles() {
        return visibleTroubles;
    }

    public List<Event> getEvents() {
        return events;
    }

    public boolean isFetchingTroubles() {
        return fetchingTroubles;
    }

    public boolean isCanClearTroubles() {
        return canClearTroubles;
    }

    public boolean isServiceMode() {
        return serviceMode;
    }

    public boolean isCentralSabotage() {
        return centralSabotage;
    }
}
