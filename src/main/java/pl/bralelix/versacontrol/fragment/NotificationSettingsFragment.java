/*
 * Builds the notification settings screen: five ringtone rows, a reminder toggle and a reminder
 * interval row, all backed by Prefs_. After the preference XML loads, each ringtone row is bound
 * to a sound. On Android 8.0+ that sound is read from a notification channel, which is created
 * once per row using the stored ringtone; on older versions it is read straight from Prefs_.
 * getRingtone and getNotificationChannelID share one key mapping, so they must change together.
 * The interval row opens IntervalDialog with this fragment as target and request code
 * NOTIF_INTERVAL, and the result returns through onNotifIntervalDialog.
 */
package pl.bralelix.versacontrol.fragment;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.annotation.RequiresApi;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import org.androidannotations.annotations.AfterPreferences;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.PreferenceByKey;
import org.androidannotations.annotations.PreferenceChange;
import org.androidannotations.annotations.PreferenceClick;
import org.androidannotations.annotations.PreferenceScreen;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.bralelix.versacontrol.MyRingtonePreference;
import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.fragment.dialog.IntervalDialog;
import pl.bralelix.versacontrol.fragment.dialog.IntervalDialog_;

@PreferenceScreen(R.xml.notif_preferences)
@EFragment
public class NotificationSettingsFragment extends PreferenceFragment{
    /**
     * Request code given to the interval dialog as its target request code; onActivityResult
     * dispatches on it, so it must not collide with any other request code this fragment uses.
     */
    public static final int NOTIF_INTERVAL = 2;
    /**
     * Channel IDs, one per ringtone row. Android keeps a channel under its ID, so renaming one
     * makes setNotificationChannel create a fresh channel while the old one stays registered.
     */
    private static final String ARMING_CHANNEL = "arming_channel";
    private static final String ALARM_CHANNEL = "alarm_channel";
    private static final String DIAGNOSTICS_CHANNEL = "diagnostics_channel";
    private static final String BLOCKING_CHANNEL = "blocking_channel";
    private static final String REST_CHANNEL = "rest_channel";

    @App
    protected Versa app;
    @Pref
    protected Prefs_ prefs;

    @PreferenceByKey(R.string.alarm_ringtone)
    protected MyRingtonePreference alarmRingtonePreference;
    @PreferenceByKey(R.string.arming_ringtone)
    protected MyRingtonePreference armingRingtonePreference;
    @PreferenceByKey(R.string.block_ringtone)
    protected MyRingtonePreference blockRingtonePreference;
    @PreferenceByKey(R.string.diagnostics_ringtone)
    protected MyRingtonePreference diagnosticsRingtonePreference;
    @PreferenceByKey(R.string.rest_ringtone)
    protected MyRingtonePreference restRingtonePreference;
    @PreferenceByKey(R.string.preference_key_notif_interval)
    protected Preference notifIntervalPreference;

    @SystemService
    protected NotificationManager notificationManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterPreferences
    protected void setupRingtonePreferences(){
        setupPreferences(alarmRingtonePreference);
        setupPreferences(armingRingtonePreference);
        setupPreferences(blockRingtonePreference);
        setupPreferences(diagnosticsRingtonePreference);
        setupPreferences(restRingtonePreference);
        // The interval row is usable only while reminders are on; onNotifReminderPrefChange keeps
        // it in step after this.
        notifIntervalPreference.setEnabled(prefs.notificationReminder().get());
        // The interval is stored as a String and shown through a format resource; for example, a
        // stored "15" is substituted into notifications_interval_var.
        notifIntervalPreference.setSummary(getString(R.string.notifications_interval_var, prefs.notificationInterval().get()));
    }

    @AfterPreferences
    protected void setupAccessableViews() {
        // hide the notification category on devices with Android < 6.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PreferenceCategory channelSettings = (PreferenceCategory) findPreference(getString(R.string.preference_category_notification));
            getPreferenceScreen().removePreference(channelSettings);
        }
    }

    @PreferenceChange({R.string.alarm_ringtone, R.string.arming_ringtone, R.string.block_ringtone, R.string.diagnostics_ringtone, R.string.rest_ringtone})
    protected void onRingtonePrefChange(Preference preference, Object newValue) {
        // newValue is the picked ringtone URI as a String. An empty string means silence was
        // picked, which the next line shows as the ringtone_empty label instead of a title.
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse((String) newValue));

        preference.setSummary("".equals(newValue) ? getString(R.string.ringtone_empty) : ringtone.getTitle(getActivity()));
    }

    @PreferenceChange(R.string.preference_key_notif_reminder)
    protected void onNotifReminderPrefChange(Object newValue){
        // The reminder preference holds a boolean, so newValue is a Boolean; the interval row is
        // enabled or disabled to match before the value is saved.
        notifIntervalPreference.setEnabled((Boolean) newValue);
    }

    @PreferenceClick(R.string.preference_key_notif_interval)
    protected void onNotifIntervalPrefClick() {
        // The stored interval string becomes the dialog's starting value; Integer.parseInt throws
        // NumberFormatException if it is not a decimal integer.
        IntervalDialog oDialog = IntervalDialog_.builder()
                .currentValue(Integer.parseInt(prefs.notificationInterval().get()))
                .build();

        // Setting the target fragment with NOTIF_INTERVAL lets the dialog deliver its choice to
        // onActivityResult, which routes it to onNotifIntervalDialog.
        oDialog.setTargetFragment(this, NOTIF_INTERVAL);
        oDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @OnActivityResult(NOTIF_INTERVAL)
    protected void onNotifIntervalDialog(int resultCode, @OnActivityResult.Extra("interval") int interval){
        // Only RESULT_OK saves; a cancelled dialog leaves the stored interval and the summary
        // unchanged. The int is saved as a String to match how the interval is stored.
        if (resultCode == Activity.RESULT_OK){
            prefs.notificationInterval().put(String.valueOf(interval));
            notifIntervalPreference.setSummary(getString(R.string.notifications_interval_var, prefs.notificationInterval().get()));
        }
    }

    private void setupPreferences(MyRingtonePreference preference){

        Uri sound;

        // on Android 8.0+ the sound comes from the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setNotificationChannel(preference);
            // The channel exists here because setNotificationChannel creates it when it is
            // missing. getSound returns null for a channel with no sound, and the summary line
            // handles that case.
            sound = notificationManager.getNotificationChannel(getNotificationChannelID(preference)).getSound();
        } else {
            // Before 8.0 the stored URI string is used directly; an empty string parses to an
            // empty Uri, which the summary check treats as no ringtone.
            sound = Uri.parse(getRingtone(preference));
        }

        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), sound);

        // The "none" label follows the sound read above, so on Android 8.0+ it shows what the
        // channel really plays.
        preference.setSummary(sound == null || sound.toString().isEmpty() ? getString(R.string.ringtone_empty) : ringtone.getTitle(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // update ringtone for notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Running setup again re-reads each channel's sound, because the user can change it in
            // system settings while this screen is not in front.
            setupRingtonePreferences();
        }
    }

    private String getRingtone(MyRingtonePreference preference) {
        String dest;
        // Keys are matched literally and must equal the preference keys in notif_preferences. Any
        // other key, including the rest row's key, falls through to restRingtone. For example, key
        // "blockRingtone" reads prefs.blockRingtone().
        switch (preference.getKey()) {
            case "alarmRingtone":
                dest = prefs.alarmRingtone().get();
                break;
            case "armingRingtone":
                dest = prefs.armingRingtone().get();
                break;
            case "blockRingtone":
                dest = prefs.blockRingtone().get();
                break;
            case "diagnosticsRingtone":
                dest = prefs.diagnosticsRingtone().get();
                break;
            default:
                dest = prefs.restRingtone().get();
        }
        return dest;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setNotificationChannel(MyRingtonePreference preference){
        String notificationChannelID = getNotificationChannelID(preference);
        preference.setNotificationChannelID(notificationChannelID);
        NotificationChannel mChannel;

        mChannel = notificationManager.getNotificationChannel(notificationChannelID);
        if (mChannel != null) {
            // channel already exists => no extra work required
            return;
        }

        // New channels get high importance and the stored ringtone as their sound. Android does
        // not let an app change these on an existing channel, so a channel's sound is set only
        // from the ringtone stored when the channel is first created.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The channel's user-visible name comes from the preference's title resource.
        mChannel = new NotificationChannel(notificationChannelID, getString(preference.getTitleRes()), importance);

        // Notification usage with sonification content type makes the system play the sound as a
        // notification tone.
        AudioAttributes att = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        mChannel.setSound(Uri.parse(getRingtone(preference)), att);

        notificationManager.createNotificationChannel(mChannel);
    }

    private String getNotificationChannelID(MyRingtonePreference preference) {
        String id;

        // Uses the same key mapping as getRingtone. For example, "alarmRingtone" gives
        // ALARM_CHANNEL, and an unknown key gives REST_CHANNEL.
        switch (preference.getKey()) {
            case "alarmRingtone":
                id = ALARM_CHANNEL;
                break;
            case "armingRingtone":
                id = ARMING_CHANNEL;
                break;
            case "blockRingtone":
                id = BLOCKING_CHANNEL;
                break;
            case "diagnosticsRingtone":
                id = DIAGNOSTICS_CHANNEL;
                break;
            default://rest
                id = REST_CHANNEL;
                break;
        }

        return id;
    }

}
