/*
 * Shows the settings list in fl_settings under a toolbar with an up arrow.
 * showNotificationSettings swaps the notification settings in on the back stack, and up acts the
 * same as back, returning first to the settings list and then leaving the screen.
 */
package pl.bralelix.versacontrol.activity;

import android.support.v7.widget.Toolbar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.activity.abs.SecuredActivity;
import pl.bralelix.versacontrol.fragment.NotificationSettingsFragment_;
import pl.bralelix.versacontrol.fragment.SettingsFragment_;

/**
 * Hosts the settings screen and, on top of it, the notification settings.
 */
@EActivity(R.layout.a_settings)
public class SettingsActivity extends SecuredActivity {

    @ViewById(R.id.toolbar)
    protected Toolbar toolbar;

    @AfterViews
    protected void setupView() {
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because the toolbar was just installed as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // a recreated activity gets its fragment back from the fragment manager
        if (getSupportFragmentManager().findFragmentById(R.id.fl_settings) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_settings, SettingsFragment_.builder().build()).commit();
        }
    }

    /**
     * Adding to the back stack lets back or up return to the settings list instead of closing the
     * activity.
     */
    public void showNotificationSettings() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_settings, NotificationSettingsFragment_.builder().build())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed, so it pops the notification settings first and finishes
        // the activity only when the back stack is empty.
        onBackPressed();
        return true;
    }
}
