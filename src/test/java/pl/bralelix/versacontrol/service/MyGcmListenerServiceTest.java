/*
 * Follows pushes from the notification server to what the user sees. A central is stored and
 * registered, the server sends an event, a text message or a system notice, and runPushServices
 * hands it on. The tests then check the posted notification, its channel and text, the stored
 * records and a broadcast. Taps are replayed through the click services, which start
 * SplashActivity_, MainActivity_ or SystemNotificationsActivity_. MainActivity_ then asks
 * CommunicationService, whose binder is a Messenger set up by the test, to connect to MAC. Each
 * test gets fresh NotifStandIns and a shadow of the app's NotificationManager.
 */
package pl.bralelix.versacontrol.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.versacontrol.NotifStandIns.CODE;
import static pl.bralelix.versacontrol.NotifStandIns.MAC;
import static pl.bralelix.versacontrol.NotifStandIns.app;
import static pl.bralelix.versacontrol.NotifStandIns.await;
import static pl.bralelix.versacontrol.NotifStandIns.runPushServices;
import static pl.bralelix.versacontrol.NotifStandIns.storeCentral;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import pl.bralelix.stand.notif.NotifServer;
import pl.bralelix.versacontrol.NotifStandIns;
import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.activity.CentralActivity_;
import pl.bralelix.versacontrol.activity.MainActivity_;
import pl.bralelix.versacontrol.activity.SplashActivity_;
import pl.bralelix.versacontrol.activity.SystemNotificationsActivity_;
import pl.bralelix.versacontrol.at.NotifServerRegistrationAT;
import pl.bralelix.versacontrol.at.NotifServerValidationATTest;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.SystemNotifDao;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {
    /** A panel event record: code EVENT_CODE, zone 0, 17 Dec 2026 14:30 UTC. */
    private static final int EVENT_CODE = 130;
    /**
     * Each %02X writes one byte as two uppercase hex digits. 130 >> 8 is 0 and 130 & 0xFF is 130,
     * giving 00 and 82. 17 gives 11. (12 << 4) | (870 >> 8) is 192 | 3 = 195, giving C3. 870 &
     * 0xFF is 102, giving 66. So EVENT is 0000008211C36626.
     */
    private static final String EVENT = String.format("0000%02X%02X%02X%02X%02X26",
            EVENT_CODE >> 8, EVENT_CODE & 0xFF, 17, (12 << 4) | (870 >> 8), 870 & 0xFF);

    private NotifStandIns standIns;
    /**
     * Shadow used to read posted notifications by id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        standIns = new NotifStandIns();
        notifications = shadowOf(app().getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() throws Exception {
        standIns.close();
    }

    @Test
    public void eventPushShowsNotificationCountsItAndTapConnects() throws Exception {
        Central central = storeCentral("Home", MAC, true, "1000000", true);
        // Registration with filter string "1000000" must be complete before the server is asked to
        // send events.
        register("1000000");

        // alarms are let through, arming is filtered out by the server
        assertEquals(0, standIns.server.eventHappened(MAC, EVENT, NotifServer.ARMING));
        assertEquals(1, standIns.server.eventHappened(MAC, EVENT, NotifServer.ALARMS));
        // Queued pushes are only delivered when runPushServices runs; the notification is posted
        // under the central's id, so the test polls for that id.
        runPushServices();
        int id = central.getId().intValue();
        await(() -> notifications.getNotification(id) != null);

        Notification notification = notifications.getNotification(id);
        assertEquals("Home", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("alarm_channel", notification.getChannelId());
        assertEquals(app().getString(R.string.event_code_130),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        central.resetNotifList();
        // After resetNotifList the central must list exactly one notification, whose text matches
        // the one shown.
        assertEquals(1, central.getNotifList().size());
        assertEquals(central.getNotifList().get(0).getText(),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The service also broadcasts an intent with action NOTIF_INTENT; it is polled for because
        // it need not have arrived with the notification.
        await(() -> shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> MyGcmListenerService.NOTIF_INTENT.equals(i.getAction())));

        // The intent saved in the notification's PendingIntent is fed straight to
        // HandleNotifClickService.onHandleIntent, which must start SplashActivity_ with the
        // connect action and the MAC.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildService(HandleNotifClickService.class, tap).create().get().onHandleIntent(tap);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashActivity_.class.getName(), started.getComponent().getClassName());
        assertEquals(HandleNotifClickService.ACTION_CONNECT_TO_CENTRAL, started.getAction());
        assertEquals(MAC, started.getStringExtra("mac"));

        // the splash hands on to the list of centrals, which connects to that central
        new Prefs_(app()).firstStart().put(false);
        storeCentral("Office", "0013A2B4C5D9", false, "0000000", true);
        Robolectric.buildActivity(SplashActivity_.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        // The binder mapping has to be registered before MainActivity_ is set up, because its bind
        // to CommunicationService is answered from that mapping.
        Message[] connect = bindCommunication();
        Robolectric.buildActivity(MainActivity_.class, main).setup();
        await(() -> connect[0] != null);
        assertEquals(3, connect[0].what);
        assertEquals(MAC, connect[0].getData().getString("mac"));
    }

    @Test
    public void tapWhileTheListIsOpenConnects() throws Exception {
        new Prefs_(app()).firstStart().put(false);
        storeCentral("Home", MAC, true, "1000000", true);
        storeCentral("Office", "0013A2B4C5D9", false, "0000000", true);
        // Registered before MainActivity_ is built, for the same reason as in the first test.
        Message[] connect = bindCommunication();
        // the click service hands the running list a new intent (NEW_TASK | SINGLE_TOP)
        Robolectric.buildActivity(MainActivity_.class).setup().newIntent(new Intent(app(), MainActivity_.class)
                .setAction(HandleNotifClickService.ACTION_CONNECT_TO_CENTRAL).putExtra("mac", MAC));
        await(() -> connect[0] != null);
        assertEquals(3, connect[0].what);
        assertEquals(MAC, connect[0].getData().getString("mac"));
    }

    @Test
    public void systemPushTappedWhileTheAppRunsOpensSystemNotifications() throws Exception {
        new Prefs_(app()).firstStart().put(false);
        Central home = storeCentral("Home", MAC, true, "1000000", true);
        storeCentral("Office", "0013A2B4C5D9", false, "0000000", true);
        bindCommunication();
        // the click service hands the running top activity a new intent with the action
        Intent tap = new Intent().setAction(HandleSystemNotifClickService.ACTION_OPEN_SYSTEM_NOTIF);
        Robolectric.buildActivity(MainActivity_.class).setup().newIntent(tap);
        // getNextStartedActivity removes the intent it returns, so the next check sees only
        // activities started after this one.
        assertEquals(SystemNotificationsActivity_.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // a central's screen hands the action on to the list of centrals and closes
        CentralActivity_ central = Robolectric.buildActivity(CentralActivity_.class,
                CentralActivity_.intent(app()).centralId(home.getId()).get()).setup().newIntent(
                new Intent().setAction(HandleSystemNotifClickService.ACTION_OPEN_SYSTEM_NOTIF)).get();
        // The central's screen must close itself and start MainActivity_. That intent is then used
        // to build MainActivity_, which must in turn start SystemNotificationsActivity_, showing
        // the action is passed along.
        assertTrue(central.isFinishing());
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity_.class, main).setup();
        assertEquals(SystemNotificationsActivity_.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Gives the app a fake CommunicationService. The Messenger's handler runs on the main looper
     * and copies each message into a one-slot array that the tests poll; only the latest message
     * is kept.
     */
    private static Message[] bindCommunication() {
        Message[] connect = new Message[1];
        Messenger communication = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            // Message.obtain(m) takes a copy because the looper recycles the handled message once
            // handleMessage returns.
            connect[0] = Message.obtain(m);
            return true;
        }));
        // Any bindService call for CommunicationService is answered with this Messenger's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), CommunicationService.class), communication.getBinder());
        return connect;
    }

    @Test
    public void textPushIsShownOnItsTypesChannel() throws Exception {
        Central central = storeCentral("Home", MAC, true, "1000000", true);
        Map<String, String> data = new HashMap<>();
        data.put("mac", MAC);
        data.put("text", "Zone 3 bypassed");
        data.put("datetime", "2026-12-17T14:30:00");
        data.put("event_type", "4");
        // The data is sent straight to the token with push.send, not through the server and
        // without register. event_type "4" must put the notification on blocking_channel, and the
        // text field becomes its text.
        standIns.push.send(standIns.token, data);
        runPushServices();
        int id = central.getId().intValue();
        await(() -> notifications.getNotification(id) != null);
        Notification notification = notifications.getNotification(id);
        assertEquals("Zone 3 bypassed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("blocking_channel", notification.getChannelId());
    }

    @Test
    public void systemPushIsStoredAndListedNewestFirst() throws Exception {
        storeCentral("Home", MAC, true, "1000000", true);
        register("1000000");
        SystemNotifDao dao = app().getDao().getSystemNotifDao();

        assertEquals(1, standIns.server.systemNotification("Maintenance", "Tonight 22:00\nAbout an hour",
                1797498000000L));
        runPushServices();
        await(() -> dao.count() == 1);
        // Pauses 5 ms, so the two deliveries happen at different wall-clock milliseconds.
        Thread.sleep(5);
        // Its time is 3,600,000 ms (one hour) after the first notice's; the notification's when
        // must carry it unchanged.
        standIns.server.systemNotification("New version", "Version 1.4.11", 1797501600000L);
        runPushServices();
        await(() -> dao.count() == 2);
        // Both system notices are posted under id 0, and the later one replaces the earlier, so id
        // 0 shows the newer title.
        Notification notification = notifications.getNotification(0);
        assertEquals("New version", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1797501600000L, notification.when);

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildService(HandleSystemNotifClickService.class, tap).create().get().onHandleIntent(tap);
        assertEquals(HandleSystemNotifClickService.ACTION_OPEN_SYSTEM_NOTIF,
                shadowOf(app()).getNextStartedActivity().getAction());

        SystemNotificationsActivity_ activity = Robolectric.buildActivity(SystemNotificationsActivity_.class)
                .setup().get();
        RecyclerView list = activity.findViewById(android.R.id.list);
        list.measure(0, 0);
        // Measuring and laying out by hand makes the RecyclerView create and bind its rows, so
        // getChildAt returns them.
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("New version", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        // Newest first: the later notice is row 0, the earlier one row 1.
        assertEquals("Maintenance", ((TextView) list.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());

        View second = list.getChildAt(1);
        second.performClick();
        // The expansion is checked only after half a second of main-looper time, so work the click
        // posted can run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.VISIBLE, second.findViewById(R.id.tv_text_full).getVisibility());

        // the expanded row's view bound to another notification shows that one collapsed
        list.getAdapter().onBindViewHolder(list.getChildViewHolder(second), 0);
        assertEquals(View.GONE, second.findViewById(R.id.tv_text_full).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.tv_text).getVisibility());

        // a notification without text is listed with an empty first line
        standIns.server.systemNotification("Notice", "", 1797505200000L);
        runPushServices();
        await(() -> dao.count() == 3);
        activity.refreshSystemNotifications();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The new notice is row 0 after the refresh and fresh layout; its empty text gives an
        // empty tv_text.
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.tv_text)).getText().toString());
    }

    /**
     * Registers MAC with CODE and the given filter string through NotifServerRegistrationAT, waits
     * for its result flag, then checks that the server holds the token for MAC.
     */
    private void register(String filters) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NotifServerValidationATTest.Result result = new NotifServerValidationATTest.Result();
        new NotifServerRegistrationAT(activity, MAC, CODE, result, filters);
        await(() -> result.ran);
        assertTrue(standIns.server.registrations(MAC).containsKey(standIns.token));
    }
}
