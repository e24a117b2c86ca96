/*
 * Runs the notification settings screen in a bare AppCompatActivity under Robolectric and follows
 * one path through it. The five channels must exist, turning the reminder on enables the interval
 * preference, and the interval dialog stores its picked value and sets the summary. The reminder
 * service then posts a shown notification again on that interval. The steps share one activity,
 * one NotificationManager and one Prefs_ store, so their order matters: the 2 picked in the dialog
 * is the interval the later timing checks expect.
 */
package pl.bralelix.versacontrol.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.NumberPicker;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.fragment.dialog.IntervalDialog;
import pl.bralelix.versacontrol.service.NotificationReminderService_;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsFragmentTest {

    @Test
    public void ringtoneChannelsReminderSwitchAndIntervalThenReminderRepostsNotifications() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NotificationSettingsFragment fragment = NotificationSettingsFragment_.builder().build();
        // commitNow attaches the fragment at once, so its preferences exist when findPreference
        // runs below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (String channel : new String[]{"alarm_channel", "arming_channel", "blocking_channel",
                "diagnostics_channel", "rest_channel"}) {
            // The channel id doubles as the failure message, so a failed run names the missing
            // channel.
            assertNotNull(channel, manager.getNotificationChannel(channel));
        }

        Preference reminder = fragment.findPreference(activity.getString(R.string.preference_key_notif_reminder));
        Preference interval = fragment.findPreference(activity.getString(R.string.preference_key_notif_interval));
        assertFalse(interval.isEnabled());
        // The change listener is called directly with true, as a switch toggle would call it; the
        // interval preference must become enabled.
        reminder.getOnPreferenceChangeListener().onPreferenceChange(reminder, true);
        assertTrue(interval.isEnabled());

        interval.getOnPreferenceClickListener().onPreferenceClick(interval);
        // The click shows the dialog through a fragment transaction; running pending transactions
        // makes it findable by the "dialog" tag right away.
        activity.getSupportFragmentManager().executePendingTransactions();
        IntervalDialog dialog = (IntervalDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((NumberPicker) dialog.getView().findViewById(R.id.numberPicker)).setValue(2);
        dialog.getView().findViewById(R.id.bt_positive).performClick();
        Prefs_ prefs = new Prefs_(activity);
        // The picker's value 2 is stored as the string "2", and the same string is formatted into
        // notifications_interval_var for the summary.
        assertEquals("2", prefs.notificationInterval().get());
        assertEquals(activity.getString(R.string.notifications_interval_var, "2"), interval.getSummary());

        // the reminder re-posts the shown notification every 2 minutes
        prefs.notificationReminder().put(true);
        manager.notify(5, new NotificationCompat.Builder(activity, "alarm_channel")
                .setSmallIcon(R.drawable.logo_simple_white_24dp).setContentTitle("Home").build());
        // The post time of the only active notification (id 5) is the baseline the reminder has to
        // move.
        long posted = manager.getActiveNotifications()[0].getPostTime();
        Robolectric.buildService(NotificationReminderService_.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // After the first of the two minutes the post time is unchanged, so the reminder has not
        // fired early.
        assertEquals(posted, manager.getActiveNotifications()[0].getPostTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // After the second minute the post time is later, showing the notification was posted
        // again.
        assertTrue(manager.getActiveNotifications()[0].getPostTime() > posted);
    }
}
