/*
 * Extends SettingsFragment by filling its fields and routing framework callbacks to its handler
 * methods. In onCreate it puts its own notifier in place while init_ sets prefs and app and
 * registers this fragment as a view listener, then loads the preferences XML. The
 * addPreferencesFromResource override attaches change and click listeners to entries found by key,
 * then calls setupPasswordPref. Once the view exists, onViewCreated fires the notifier,
 * onViewChanged looks up the toolbar, and onDestroyView clears both view references.
 * onActivityResult sends request codes 1 to 4 to the export and import handlers.
 */
package pl.bralelix.versacontrol.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.PasswordPreference;
import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa_;

public final class SettingsFragment_
  extends SettingsFragment
  implements HasViews, OnViewChangedListener
{

  /**
   * Key that request codes 3 and 4 read from the result extras; must equal
   * BackupPasswordDialog.EXTRA_PASSWORD.
   */
  public static final String PASSWORD_EXTRA = "password";
  /**
   * Holds the listeners registered during onCreate; onViewCreated fires it once for each created
   * view.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Set in onCreateView and cleared in onDestroyView; while it is null, internalFindViewById
   * returns null for every id.
   */
  private View contentView_;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Making this notifier the current one means registerOnViewChangedListener in init_ adds to
    // it; the previous notifier is restored after the preferences are loaded.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Runs before super.onCreate, so prefs and app are already set when the superclass onCreate
    // runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    if (contentView_ == null) {
      return null;
    }
    return ((T) contentView_.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Keeps the view the superclass returns; no layout is inflated here, so a null result leaves
    // all view lookups returning null.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView_ = null;
    // Dropping the toolbar along with the content view stops the fragment from holding a destroyed
    // view; onViewChanged sets it again for the next view.
    toolbar = null;
  }

  private void init_(Bundle savedInstanceState) {
    prefs = new Prefs_(getActivity());
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    app = Versa_.getInstance();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Calls onViewChanged on each registered listener, which here is this fragment.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  public void onViewChanged(HasViews hasViews) {
    // Searches only the fragment's own content view, so the toolbar stays null if that view has no
    // R.id.toolbar.
    toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Codes 1 and 2 pass the raw result to the file handlers; codes 3 and 4 first pull out a
    // password; any other code gets only the superclass handling.
    switch (requestCode) {
      case  1 : {
        onExportFileChoosed(resultCode, data);
        break;
      }
      case  2 : {
        onImportFileChoosed(resultCode, data);
        break;
      }
      case  3 : {
        // An empty Bundle stands in when there is no intent or no extras, so getString yields null
        // instead of throwing; for example, a result with data null reaches onExportPassword as
        // (resultCode, null).
        final Bundle extras = ((data!= null)&&(data.getExtras()!= null))?data.getExtras():new Bundle();
        final String password = extras.getString(PASSWORD_EXTRA);
        onExportPassword(resultCode, password);
        break;
      }
      case  4 : {
        // Same extraction as code 3, but the result goes to the import password handler.
        final Bundle extras = ((data!= null)&&(data.getExtras()!= null))?data.getExtras():new Bundle();
        final String password = extras.getString(PASSWORD_EXTRA);
        onImportPassword(resultCode, password);
        break;
      }
    }
  }

  @Override
  public void addPreferencesFromResource(int preferencesResId) {
    super.addPreferencesFromResource(preferencesResId);
    {
      // The cast fails if this key is bound to any other preference type. The listener casts
      // newValue to Boolean and returns the handler's result, which the Preference API uses to
      // accept or reject the change.
      passwordPref = ((PasswordPreference) findPreference(getString(R.string.preference_key_password_enabled)));
      if (passwordPref!= null) {
        passwordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {


          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            return SettingsFragment_.this.onPasswordPrefChange(preference, ((Boolean) newValue));
          }

        }
        );
      }
    }
    {
      // Each block finds its entry by key and skips it when the key is missing. Every click
      // listener returns true, so the click counts as handled.
      final Preference pref = findPreference(getString(R.string.preference_key_reset));
      if (pref!= null) {
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {


          @Override
          public boolean onPreferenceClick(Preference preference) {
            SettingsFragment_.this.onResetPrefClick();
            return true;
          }

        }
        );
      }
    }
    {
      final Preference pref = findPreference(getString(R.string.preference_key_intro_reset));
      if (pref!= null) {
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {


          @Override
          public boolean onPreferenceClick(Preference preference) {
            SettingsFragment_.this.onIntroResetPrefClick();
            return true;
          }

        }
        );
      }
    }
    {
      final Preference pref = findPreference(getString(R.string.preference_key_export));
      if (pref!= null) {
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {


          @Override
          public boolean onPreferenceClick(Preference preference) {
            SettingsFragment_.this.onExportPrefClick();
            return true;
          }

        }
        );
      }
    }
    {
      final Preference pref = findPreference(getString(R.string.preference_key_import));
      if (pref!= null) {
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {


          @Override
          public boolean onPreferenceClick(Preference preference) {
            SettingsFragment_.this.onImportPrefClick();
            return true;
          }

        }
        );
      }
    }
    {
      final Preference pref = findPreference(getString(R.string.preference_notifications));
      if (pref!= null) {
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {


          @Override
          public boolean onPreferenceClick(Preference preference) {
            SettingsFragment_.this.onNotificationsPrefClick();
            return true;
          }

        }
        );
      }
    }
    // Runs last, after every listener above is attached to the loaded preferences.
    setupPasswordPref();
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, SettingsFragment>
  {


    @Override
    public SettingsFragment build() {
      // Builds the subclass rather than SettingsFragment, so the wiring above applies; args holds
      // whatever was set on the builder.
      SettingsFragment_ fragment_ = new SettingsFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }

  }

}
