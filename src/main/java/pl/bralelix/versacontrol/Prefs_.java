/*
 * Gives typed access to the default SharedPreferences file for the keys listed in Prefs. Each read
 * accessor builds a field object bound to a key string and a default, so an unstored key reads as
 * that default: true for firstStart, "5" for notificationInterval, and an empty string or false
 * for the rest. Writes go either straight through a field's put, as Versa does for
 * passwordEnabled, or through edit(). The editor's per-key fields chain back to the editor, and
 * the changes are saved by a final apply(), as in
 * prefs.edit().displayPasswordReset().put(false).apply().
 */
package pl.bralelix.versacontrol;

import android.content.SharedPreferences;

public final class Prefs_
    extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper
{

    /**
     * Binds to the app-wide default preferences file for the context, so every Prefs_ instance, in
     * any activity, reads and writes the same entries.
     */
    public Prefs_(android.content.Context context_) {
        super(android.preference.PreferenceManager.getDefaultSharedPreferences(context_));
    }

    /**
     * Each call returns a new editor over the same preferences. clear() on it, as used by
     * Versa.clearAllData, removes every key in the file, including keys not listed here.
     */
    public Prefs_.PrefsEditor_ edit() {
        return new Prefs_.PrefsEditor_(getSharedPreferences());
    }

    /**
     * Reads true until something stores false, so a file that has been cleared counts as a first
     * start again.
     */
    public org.androidannotations.api.sharedpreferences.BooleanPrefField firstStart() {
        return booleanField("firstStart", true);
    }

    /**
     * Read together with password by the login check, which hashes the typed text with this salt
     * and compares the result with password.
     */
    public org.androidannotations.api.sharedpreferences.StringPrefField salt() {
        return stringField("salt", "");
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField password() {
        return stringField("password", "");
    }

    /**
     * This and the other four ringtone keys read as an empty string when unset.
     */
    public org.androidannotations.api.sharedpreferences.StringPrefField alarmRingtone() {
        return stringField("alarmRingtone", "");
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField armingRingtone() {
        return stringField("armingRingtone", "");
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField blockRingtone() {
        return stringField("blockRingtone", "");
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField diagnosticsRingtone() {
        return stringField("diagnosticsRingtone", "");
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField restRingtone() {
        return stringField("restRingtone", "");
    }

    /**
     * Versa.onCreate turns this to true at every start while a non-empty password is stored.
     */
    public org.androidannotations.api.sharedpreferences.BooleanPrefField passwordEnabled() {
        return booleanField("passwordEnabled", false);
    }

    /**
     * AuthorizationActivity reads this to show its reset button and to start its failure count at
     * 2. A third wrong attempt sets it, and a successful login clears it.
     */
    public org.androidannotations.api.sharedpreferences.BooleanPrefField displayPasswordReset() {
        return booleanField("displayPasswordReset", false);
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField notificationReminder() {
        return booleanField("notificationReminder", false);
    }

    /**
     * A stored value comes back as the exact string that was saved, with no check that it is
     * numeric.
     */
    public org.androidannotations.api.sharedpreferences.StringPrefField notificationInterval() {
        return stringField("notificationInterval", "5");
    }

    /**
     * This and the next four intro flags read false until set.
     */
    public org.androidannotations.api.sharedpreferences.BooleanPrefField centralDataIntroShown() {
        return booleanField("centralDataIntroShown", false);
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField centralEnabledNotificationIntroShown() {
        return booleanField("centralEnabledNotificationIntroShown", false);
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField centralDisabledNotificationIntroShown() {
        return booleanField("centralDisabledNotificationIntroShown", false);
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField centralConnectionIntroShown() {
        return booleanField("centralConnectionIntroShown", false);
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField centralCameraIntroShown() {
        return booleanField("centralCameraIntroShown", false);
    }

    /**
     * The editor fields take only the key, because defaults matter only when reading. The
     * self-typed EditorHelper makes each field's put return this editor, so several writes can
     * chain before one apply().
     */
    public static final class PrefsEditor_
        extends org.androidannotations.api.sharedpreferences.EditorHelper<Prefs_.PrefsEditor_>
    {

        /**
         * Package-private, so code outside this package gets an editor through Prefs_.edit(),
         * which passes in the preferences it reads from.
         */
        PrefsEditor_(SharedPreferences sharedPreferences_) {
            super(sharedPreferences_);
        }

        /**
         * These key strings must match the ones used by the read accessors above, so that writes
         * land where the reads look.
         */
        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<Prefs_.PrefsEditor_> firstStart() {
            return booleanField("firstStart");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<Prefs_.PrefsEditor_> salt() {
            return stringField("salt");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<Prefs_.PrefsEditor_> password() {
            return stringField("password");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<Prefs_.PrefsEditor_> alarmRingtone() {
            return stringField("alarmRingtone");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<Prefs_.PrefsEditor_> armingRingtone() {
            return stringField("armingRingtone");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<Prefs_.PrefsEditor_> blockRingtone() {
            return stringField("blockRingtone");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<Prefs_.PrefsEditor_> diagnosticsRingtone() {
            return stringField("diagnosticsRingtone");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<Prefs_.PrefsEditor_> restRingtone() {
            return stringField("restRingtone");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<Prefs_.PrefsEditor_> passwordEnabled() {
            return booleanField("passwordEnabled");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<Prefs_.PrefsEditor_> displayPasswordReset() {
            return booleanField("displayPasswordReset");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<Prefs_.PrefsEditor_> notificationReminder() {
            return booleanField("notificationReminder");
        }

        /**
         * Stores any string. Nothing here checks that it is a number.
         */
        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<Prefs_.PrefsEditor_> notificationInterval() {
            return stringField("notificationInterval");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<Prefs_.PrefsEditor_> centralDataIntroShown() {
            return booleanField("centralDataIntroShown");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<Prefs_.PrefsEditor_> centralEnabledNotificationIntroShown() {
            return booleanField("centralEnabledNotificationIntroShown");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<Prefs_.PrefsEditor_> centralDisabledNotificationIntroShown() {
            return booleanField("centralDisabledNotificationIntroShown");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<Prefs_.PrefsEditor_> centralConnectionIntroShown() {
            return booleanField("centralConnectionIntroShown");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<Prefs_.PrefsEditor_> centralCameraIntroShown() {
            return booleanField("centralCameraIntroShown");
        }

    }

}
