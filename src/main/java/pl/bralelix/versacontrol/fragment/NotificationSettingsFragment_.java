/*
 * Subclass of NotificationSettingsFragment that carries out the injection and listener wiring its
 * annotations ask for. onCreate fills prefs, notificationManager and app, then loads
 * notif_preferences. Loading runs the addPreferencesFromResource override, which binds each
 * preference field, attaches change and click listeners that call the base class handlers, and
 * runs the two setup methods last. onActivityResult unpacks the interval dialog's result, and
 * FragmentBuilder_ creates instances with their arguments set.
 */
package pl.bralelix.versacontrol.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.MyRingtonePreference;
import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa_;

public final class NotificationSettingsFragment_
    extends NotificationSettingsFragment
    implements HasViews
{

    /**
     * Extra key read in onActivityResult; must equal IntervalDialog.EXTRA_INTERVAL.
     */
    public final static String INTERVAL_EXTRA = "interval";
    /**
     * Root view returned by onCreateView, kept for internalFindViewById and cleared in
     * onDestroyView so a destroyed view hierarchy is not held.
     */
    private View contentView_;
    /**
     * Per-fragment notifier: onCreate makes it the current one while injecting, and onViewCreated
     * fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is saved here and restored on the last line, so the global
        // notifier is left as it was before this fragment was created.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ must run first, because the setup methods reached from addPreferencesFromResource
        // read prefs and notificationManager.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Loading the XML also binds fields, attaches listeners and runs the setup methods,
        // through the override below.
        addPreferencesFromResource(R.xml.notif_preferences);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView. The cast is unchecked, so a
        // wrong T fails only where the result is used.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        // getActivity() must be non-null here, which holds in onCreate because the fragment is
        // already attached.
        notificationManager = ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE));
        app = Versa_.getInstance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base class has set up the view, so listeners registered on the notifier
        // see a finished hierarchy.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case NOTIF_INTERVAL:
                // A missing Intent or missing extras become an empty Bundle, so getInt yields 0
                // instead of throwing; for example, RESULT_OK with no extras stores an interval of
                // "0".
                Bundle extras_ = ((data == null)?null:data.getExtras());
                if (extras_ == null) {
                    extras_ = new Bundle();
                }
                onNotifIntervalDialog(resultCode, extras_.getInt(INTERVAL_EXTRA));
                break;
            // Other request codes are ignored here, though they have already reached
            // super.onActivityResult above.
            default:
                break;
        }
    }

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);
        // Each cast assumes the XML declares a MyRingtonePreference under that key. Another type
        // throws ClassCastException, and an absent key leaves the field null.
        alarmRingtonePreference = ((MyRingtonePreference) findPreference(getString(R.string.alarm_ringtone)));
        armingRingtonePreference = ((MyRingtonePreference) findPreference(getString(R.string.arming_ringtone)));
        blockRingtonePreference = ((MyRingtonePreference) findPreference(getString(R.string.block_ringtone)));
        diagnosticsRingtonePreference = ((MyRingtonePreference) findPreference(getString(R.string.diagnostics_ringtone)));
        restRingtonePreference = ((MyRingtonePreference) findPreference(getString(R.string.rest_ringtone)));
        notifIntervalPreference = findPreference(getString(R.string.preference_key_notif_interval));
        {
            Preference preference = findPreference(getString(R.string.alarm_ringtone));
            // Listeners are attached only when the key is present. Each listener returns true, so
            // the new value is saved after the handler runs.
            if (preference!= null) {
                ((MyRingtonePreference) preference).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {


                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        NotificationSettingsFragment_.this.onRingtonePrefChange(preference, newValue);
                        return true;
                    }

                }
                );
            }
        }
        {
            Preference preference = findPreference(getString(R.string.arming_ringtone));
            if (preference!= null) {
                ((MyRingtonePreference) preference).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {


                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        NotificationSettingsFragment_.this.onRingtonePrefChange(preference, newValue);
                        return true;
                    }

                }
                );
            }
        }
        {
            Preference preference = findPreference(getString(R.string.block_ringtone));
            if (preference!= null) {
                ((MyRingtonePreference) preference).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {


                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        NotificationSettingsFragment_.this.onRingtonePrefChange(preference, newValue);
                        return true;
                    }

                }
                );
            }
        }
        {
            Preference preference = findPreference(getString(R.string.diagnostics_ringtone));
            if (preference!= null) {
                ((MyRingtonePreference) preference).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {


                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        NotificationSettingsFragment_.this.onRingtonePrefChange(preference, newValue);
                        return true;
                    }

                }
                );
            }
        }
        {
            Preference preference = findPreference(getString(R.string.rest_ringtone));
            if (preference!= null) {
                ((MyRingtonePreference) preference).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {


                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        NotificationSettingsFragment_.this.onRingtonePrefChange(preference, newValue);
                        return true;
                    }

                }
                );
            }
        }
        {
            Preference preference = findPreference(getString(R.string.preference_key_notif_reminder));
            if (preference!= null) {
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {


                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is passed on unchanged; onNotifReminderPrefChange casts it to
                        // Boolean.
                        NotificationSettingsFragment_.this.onNotifReminderPrefChange(newValue);
                        return true;
                    }

                }
                );
            }
        }
        {
            Preference preference = findPreference(getString(R.string.preference_key_notif_interval));
            if (preference!= null) {
                // A click listener is used here instead of a change listener, because the interval
                // is saved by onNotifIntervalDialog rather than by this preference.
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {


                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        NotificationSettingsFragment_.this.onNotifIntervalPrefClick();
                        return true;
                    }

                }
                );
            }
        }
        // Runs last because both setup methods read the preference fields bound above; ringtone
        // setup runs before the pre-6.0 category removal.
        this.setupRingtonePreferences();
        this.setupAccessableViews();
    }

    /**
     * Builds this subclass so that injection happens, and attaches the arguments collected by
     * FragmentBuilder before returning the fragment.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, NotificationSettingsFragment>
    {


        @Override
        public NotificationSettingsFragment build() {
            NotificationSettingsFragment_ fragment_ = new NotificationSettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
