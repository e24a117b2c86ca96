/*
 * Declares, through AndroidAnnotations, the keys the app keeps in its default shared preferences,
 * with the value read when a key was never stored. Prefs_ gives typed read and write access to
 * these same keys. Where no default is annotated, as for salt, password and the ringtones, Prefs_
 * uses an empty string.
 */
package pl.bralelix.versacontrol;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.APPLICATION_DEFAULT)
public interface Prefs {

    /**
     * Defaults to true, so a fresh install, or one after clearAllData, reads as a first start.
     */
    @DefaultBoolean(true)
    boolean firstStart();

    String salt();

    String password();

    String alarmRingtone();
    String armingRingtone();
    String blockRingtone();
    String diagnosticsRingtone();
    String restRingtone();

    @DefaultBoolean(false)
    boolean passwordEnabled();

    @DefaultBoolean(false)
    boolean displayPasswordReset();

    @DefaultBoolean(false)
    boolean notificationReminder();

    /**
     * Kept as a string holding "5", so any numeric use must parse it.
     */
    @DefaultString("5")
    String notificationInterval();

    @DefaultBoolean(false)
    boolean centralDataIntroShown();

    @DefaultBoolean(false)
    boolean centralEnabledNotificationIntroShown();

    @DefaultBoolean(false)
    boolean centralDisabledNotificationIntroShown();

    @DefaultBoolean(false)
    boolean centralConnectionIntroShown();

    @DefaultBoolean(false)
    boolean centralCameraIntroShown();
}
