/*
 * Drives the settings screen through its preference list. Tests switch the password lock on and
 * off, export a password-protected backup to a file, reset the data, import the backup again,
 * reset the intro tours and open the notification settings. click() taps a preference row by key,
 * and dialogs are read through ShadowDialog's latest dialog. File choosers are answered with a
 * file Uri through receiveResult. describeCentrals() snapshots every stored field in list order,
 * so a snapshot taken before export can be compared with one taken after import.
 */
package pl.bralelix.versacontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.app;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.enterDialogPassword;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.idle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pl.bralelix.versacontrol.PasswordHelper;
import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.dao.Camera;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.CentralDao;
import pl.bralelix.versacontrol.fragment.NotificationSettingsFragment;
import pl.bralelix.versacontrol.fragment.SettingsFragment;
import pl.bralelix.versacontrol.helper.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Set by open(); click() and chooseFile() use it, so open() must run before them.
     */
    private SettingsActivity_ activity;

    private SettingsActivity_ open() {
        activity = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        idle();
        return activity;
    }

    /** Clicks the preference row with the given key, as a tap on the list does. */
    private void click(String key) {
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_settings);
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        // Walks the adapter positions and matches items that are Preferences by key, then performs
        // the click at that position as a tap would. A key that no row carries fails with an
        // AssertionError.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Dialogs that fail validation stay open, so the same dialog object can be filled and
     * submitted again.
     */
    private void submit(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void passwordSwitchEnablesAndDisablesTheLock() {
        Prefs_ prefs = new Prefs_(app());
        open();
        click(activity.getString(R.string.preference_key_password_enabled));
        // The enable dialog takes a new password and a repeat. A mismatch keeps it open with
        // error_repeat_not_match on the repeat field's TextInputLayout.
        AlertDialog enable = dialog();
        ((EditText) enable.findViewById(R.id.et_password_new)).setText("secret1");
        submit(enable, R.id.et_repeat_new, "secret2");
        assertTrue(enable.isShowing());
        assertEquals(activity.getString(R.string.error_repeat_not_match),
                ((TextInputLayout) enable.findViewById(R.id.et_repeat_new_til)).getError());
        submit(enable, R.id.et_repeat_new, "secret1");
        assertFalse(enable.isShowing());
        assertTrue(prefs.passwordEnabled().get());
        // Only the hash of the password with the stored salt is saved, so the test computes the
        // same hash to compare.
        assertEquals(PasswordHelper.generateHash("secret1", prefs.salt().get()), prefs.password().get());

        click(activity.getString(R.string.preference_key_password_enabled));
        AlertDialog disable = dialog();
        // Turning the lock off asks for the old password. A wrong one keeps the dialog open and
        // the lock on; the right one turns it off and stores "" as the password.
        submit(disable, R.id.old_password, "secret9");
        assertTrue(disable.isShowing());
        assertTrue(prefs.passwordEnabled().get());
        submit(disable, R.id.old_password, "secret1");
        assertFalse(disable.isShowing());
        assertFalse(prefs.passwordEnabled().get());
        assertEquals("", prefs.password().get());
    }

    /**
     * Each central's number is the central count before its insert, so the first call gets 0 and
     * the next one 1. Camera i gets its own host, port 554+i, password and number i, and only
     * camera 0 uses the central's address.
     */
    private void insertCentral(String name, String mac, int icon, String filters, boolean push, String... cameras) {
        CentralDao dao = app().getDao().getCentralDao();
        Central central = new Central(null, name, mac, "0102030405060708", "1234", icon, false, push, filters, true, false,
                dao.count(), null, null, null, null, null);
        app().getDao().insert(central);
        for (int i = 0; i < cameras.length; i++) {
            app().getDao().insert(new Camera(null, cameras[i], "cam" + i + ".local", i == 0, 554 + i, "/live", "admin", "pw" + i,
                    i, central.getId()));
        }
    }

    /** Every stored value the backup carries, central by central in list order. */
    private List<String> describeCentrals() {
        // Clears the session cache so that the snapshot shows database rows, not cached objects.
        app().getDao().clear();
        List<String> result = new ArrayList<>();
        for (Central c : app().getDao().getCentralDao().queryBuilder().orderAsc(CentralDao.Properties.Number).list()) {
            // One line per central and one indented line per camera under it. Equal lists
            // therefore mean every field, camera and position came back.
            result.add(c.getNumber() + " " + c.getName() + " " + c.getMac() + " " + c.getCode() + " " + c.getUser() + " "
                    + c.getIcon() + " " + c.getPush() + " " + c.getPushFilters() + " " + c.getNotificationsDisabled());
            for (Camera camera : c.getCameraList()) {
                result.add("  " + camera.getNumber() + " " + camera.getName() + " " + camera.getAddress() + " "
                        + camera.getUseCentralAddress() + " " + camera.getPort() + " " + camera.getPath() + " "
                        + camera.getLogin() + " " + camera.getPassword());
            }
        }
        return result;
    }

    /** Answers the file chooser the last preference click opened with the given file. */
    private void chooseFile(String action, File file) {
        // Takes the chooser intent the click started for a result and checks its action. It then
        // returns RESULT_OK with the file's Uri, as a picked document would.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void backupExportedWithPasswordImportsIntoEmptyApp() {
        // Home has two cameras, while Shop has none and push on, with different icons and filters,
        // so the snapshot covers both shapes.
        insertCentral("Home", "0A1B2C3D4E5F", 1, "1010001", false, "Gate", "Yard");
        insertCentral("Shop", "0A1B2C3D4E60", 3, "0111110", true);
        List<String> exported = describeCentrals();
        File file = new File(app().getCacheDir(), "backup.bin");

        open();
        click(activity.getString(R.string.preference_key_export));
        // the backup password needs 6 characters: a shorter one is refused and the dialog stays
        enterDialogPassword(activity, "abc");
        // The dialog tagged "dialog" is still there after the refused password.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        enterDialogPassword(activity, "secret1");
        chooseFile(Intent.ACTION_CREATE_DOCUMENT, file);
        assertTrue(file.length() > 0);

        // reset all data: the app starts empty
        click(activity.getString(R.string.preference_key_reset));
        // Confirming the reset leaves no centrals at all.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, app().getDao().getCentralDao().count());

        open();
        click(activity.getString(R.string.preference_key_import));
        chooseFile(Intent.ACTION_OPEN_DOCUMENT, file);
        // A wrong password shows import_invalid and imports nothing.
        enterDialogPassword(activity, "secret2");
        assertEquals(activity.getString(R.string.import_invalid),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, app().getDao().getCentralDao().count());

        click(activity.getString(R.string.preference_key_import));
        chooseFile(Intent.ACTION_OPEN_DOCUMENT, file);
        enterDialogPassword(activity, "secret1");
        assertEquals(exported, describeCentrals());
        // Each imported central gets 2047 events: 2 × 2047 = 4094.
        assertEquals(2 * 2047, app().getDao().getEventDao().count());
    }

    @Test
    public void importSkipsTakenCentralsAndNumbersAfterTheExistingOnes() {
        insertCentral("Home", "0A1B2C3D4E5F", 0, "0000000", false);
        insertCentral("Shop", "0A1B2C3D4E60", 0, "0000000", false, "Door");
        File file = new File(app().getCacheDir(), "backup.bin");
        open();
        click(activity.getString(R.string.preference_key_export));
        enterDialogPassword(activity, "secret1");
        chooseFile(Intent.ACTION_CREATE_DOCUMENT, file);

        // After export, central 0 (Home) is deleted, so Shop is the only one left.
        Central home = app().getDao().getCentralDao().queryBuilder().where(CentralDao.Properties.Number.eq(0)).unique();
        DatabaseHelper.deleteCentralWithAllData(app().getDao(), home, true);
        click(activity.getString(R.string.preference_key_import));
        chooseFile(Intent.ACTION_OPEN_DOCUMENT, file);
        enterDialogPassword(activity, "secret1");

        // Shop's MAC is still taken, so only Home is imported. The snapshot then holds three
        // lines: "0 Shop", Shop's "Door" camera line, and "1 Home", numbered after the existing
        // central.
        List<String> centrals = describeCentrals();
        assertEquals(3, centrals.size());
        assertEquals("0 Shop", centrals.get(0).substring(0, 6));
        assertEquals("1 Home", centrals.get(2).substring(0, 6));
    }

    @Test
    public void introResetAndNotificationsEntry() {
        ManageTestSupport.skipIntros();
        open();
        // Intro reset clears the shown flags; centralDataIntroShown is checked as one of them.
        click(activity.getString(R.string.preference_key_intro_reset));
        assertFalse(new Prefs_(app()).centralDataIntroShown().get());

        click(activity.getString(R.string.preference_notifications));
        // The notifications entry replaces the list in fl_settings with
        // NotificationSettingsFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_settings) instanceof NotificationSettingsFragment);
    }
}
