/*
 * Tests CheckLatestVersionAT against a StorePage that serves a store listing: the static
 * storeListingUrl is pointed at that page for each test and put back afterwards. Publishing 1.4.10
 * is expected to post no notification, while publishing 1.4.11 posts the "app-update" notification
 * with id 1. Tapping that notification goes through HandleUpdateService, which starts an
 * ACTION_VIEW intent for the package's store listing.
 */
package pl.bralelix.versacontrol.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.versacontrol.NotifStandIns.app;
import static pl.bralelix.versacontrol.NotifStandIns.await;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import pl.bralelix.stand.notif.StorePage;
import pl.bralelix.versacontrol.service.HandleUpdateService;

@RunWith(RobolectricTestRunner.class)
public class CheckLatestVersionATTest {
    private StorePage store;
    private String listingUrl;

    @Before
    public void setUp() throws Exception {
        store = new StorePage(0);
        // The field is static, so the original value is kept here and restored in tearDown;
        // otherwise later tests would keep using this page.
        listingUrl = CheckLatestVersionAT.storeListingUrl;
        CheckLatestVersionAT.storeListingUrl = store.listingUrl();
    }

    @After
    public void tearDown() {
        CheckLatestVersionAT.storeListingUrl = listingUrl;
        store.close();
    }

    @Test
    public void newerVersionInTheStoreIsNotifiedAndTapOpensTheListing() throws Exception {
        ShadowNotificationManager notifications = shadowOf(app().getSystemService(NotificationManager.class));
        String pkg = app().getPackageName();

        store.publish(pkg, "1.4.10");
        // get() waits for the task's background work; idling the main looper then runs whatever it
        // posted, so an absent notification really means none was posted.
        new CheckLatestVersionAT(app()).execute().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification("app-update", 1));

        store.publish(pkg, "1.4.11");
        new CheckLatestVersionAT(app()).execute().get();
        // Polls until the notification appears, since posting it can finish after get() returns.
        await(() -> notifications.getNotification("app-update", 1) != null);
        Notification notification = notifications.getNotification("app-update", 1);
        assertEquals(app().getString(pl.bralelix.versacontrol.R.string.notif_update_click, "1.4.11"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The intent saved in the notification's content intent is handed straight to the service,
        // as a tap would deliver it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Runs onStartCommand with flags 0 and start id 1 on a created service.
        Robolectric.buildService(HandleUpdateService.class, tap).create().startCommand(0, 1);
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent listing = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        // The data string is the store's details address for this app's package.
        assertEquals("market://details?id=" + pkg, listing.getDataString());
    }
}
