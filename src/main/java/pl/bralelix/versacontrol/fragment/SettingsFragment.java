/*
 * Settings screen built from R.xml.preferences through AndroidAnnotations, whose generated
 * subclass routes preference clicks, changes and activity results to the annotated methods. Backup
 * export and import are chained by request codes: export asks for a password (EXPORT_PASSWORD),
 * then on KitKat and later for a target document (EXPORT_FILE), keeping the password in a field
 * between the steps. Import picks the file first (IMPORT_FILE), keeps its Uri, then asks for the
 * password (IMPORT_PASSWORD) and merges the loaded centrals. Enabling password protection stores a
 * fresh salt and hash in prefs, and reset wipes the app data and restarts at the splash screen.
 */
package pl.bralelix.versacontrol.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterPreferences;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.PreferenceByKey;
import org.androidannotations.annotations.PreferenceChange;
import org.androidannotations.annotations.PreferenceClick;
import org.androidannotations.annotations.PreferenceScreen;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.bralelix.versacontrol.PasswordHelper;
import pl.bralelix.versacontrol.PasswordPreference;
import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.activity.SettingsActivity;
import pl.bralelix.versacontrol.activity.SplashActivity_;
import pl.bralelix.versacontrol.backup.BackupModel;
import pl.bralelix.versacontrol.backup.BackupPasswordDialog_;
import pl.bralelix.versacontrol.backup.Importer;
import pl.bralelix.versacontrol.backup.ToDefaultDirectoryExporter;
import pl.bralelix.versacontrol.backup.ToUriExporter;
import pl.bralelix.versacontrol.dao.Camera;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.CentralDao;
import pl.bralelix.versacontrol.dao.DaoSession;
import pl.bralelix.versacontrol.helper.DatabaseHelper;

/**
 * Application settings: the password switch, data and intro reset, backup export and import, and
 * the entry to the notification settings.
 */
@EFragment
@PreferenceScreen(R.xml.preferences)
public class SettingsFragment extends PreferenceFragment {

    /**
     * Request codes telling apart the four results that come back to this fragment, from system
     * pickers and from the password dialog.
     */
    private static final int EXPORT_FILE = 1;
    private static final int IMPORT_FILE = 2;
    private static final int EXPORT_PASSWORD = 3;
    private static final int IMPORT_PASSWORD = 4;

    @Pref
    protected Prefs_ prefs;

    @App
    protected Versa app;

    /**
     * The library's layout has no toolbar; the host activity holds it, so this stays null.
     */
    @ViewById(R.id.toolbar)
    protected Toolbar toolbar;

    @PreferenceByKey(R.string.preference_key_password_enabled)
    protected PasswordPreference passwordPref;

    /**
     * Kept between the password prompt and the file chooser.
     */
    private String exportPassword;
    private Uri importUri;

    @AfterPreferences
    protected void setupPasswordPref() {
        // Runs once the preferences are inflated, so the preference starts out with the salt the
        // stored hash was made with.
        passwordPref.setSalt(prefs.salt().get());
    }

    @PreferenceChange(R.string.preference_key_password_enabled)
    protected boolean onPasswordPrefChange(Preference preference, Boolean enabled) {
        if (enabled) {
            // Each enabling makes a new salt and stores it together with the hash of the
            // preference's new password in one edit.
            String salt = PasswordHelper.generateSalt();
            prefs.edit().salt().put(salt).password().put(PasswordHelper.generateHash(passwordPref.getNewPassword(), salt)).apply();
            // the disable dialog checks the old password with this salt
            passwordPref.setSalt(salt);
        } else {
            // Versa turns the lock back on while a password is stored
            prefs.edit().password().put("").apply();
        }
        // Returning true in both branches lets the preference keep the new value.
        return true;
    }

    @PreferenceClick(R.string.preference_key_reset)
    protected void onResetPrefClick() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reset_confirmation_title)
                .setMessage(R.string.reset_confirmation)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.clearAllData();
                        // NEW_TASK with CLEAR_TASK drops the whole back stack, so no screen built
                        // on the cleared data stays reachable; finish ends this activity as well.
                        SplashActivity_.intent(getActivity()).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
                        getActivity().finish();
                    }
                })
                .show();
    }

    @PreferenceClick(R.string.preference_key_intro_reset)
    protected void onIntroResetPrefClick() {
        // All five intro-shown flags are cleared in a single apply.
        prefs.edit().centralDataIntroShown().put(false)
                .centralEnabledNotificationIntroShown().put(false)
                .centralDisabledNotificationIntroShown().put(false)
                .centralConnectionIntroShown().put(false)
                .centralCameraIntroShown().put(false)
                .apply();
    }

    @PreferenceClick(R.string.preference_key_export)
    protected void onExportPrefClick() {
        showPasswordDialog(R.string.backup_export_password, EXPORT_PASSWORD);
    }

    @PreferenceClick(R.string.preference_key_import)
    protected void onImportPrefClick() {
        Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, IMPORT_FILE);
    }

    @PreferenceClick(R.string.preference_notifications)
    protected void onNotificationsPrefClick() {
        ((SettingsActivity) getActivity()).showNotificationSettings();
    }

    @OnActivityResult(EXPORT_PASSWORD)
    protected void onExportPassword(int resultCode, @OnActivityResult.Extra("password") String password) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Kept because on KitKat and later the export is only written in onExportFileChoosed,
        // after the document picker returns.
        exportPassword = password;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TITLE, createFileName());
            startActivityForResult(intent, EXPORT_FILE);
        } else {
            // Before KitKat there is no document picker, so the backup is written straight away
            // under a generated name.
            new ToDefaultDirectoryExporter(getActivity(), password).setFileName(createFileName()).setModel(createBackupModel()).export();
        }
    }

    @OnActivityResult(EXPORT_FILE)
    protected void onExportFileChoosed(int resultCode, Intent data) {
        // A cancelled picker or a result without a Uri ends the flow and nothing is written.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            new ToUriExporter(getActivity(), exportPassword).setUri(data.getData()).setModel(createBackupModel()).export();
        }
    }

    @OnActivityResult(IMPORT_FILE)
    protected void onImportFileChoosed(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // Held until the password result arrives in onImportPassword, which opens the file
            // with it.
            importUri = data.getData();
            showPasswordDialog(R.string.backup_import_password, IMPORT_PASSWORD);
        }
    }

    @OnActivityResult(IMPORT_PASSWORD)
    protected void onImportPassword(int resultCode, @OnActivityResult.Extra("password") String password) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // A null model from load() ends the import without a toast; otherwise the centrals are
        // merged and the number added is shown.
        BackupModel model = new Importer(getActivity(), importUri).setPassword(password).load();
        if (model != null) {
            int count = addCentrals(model);
            Toast.makeText(getActivity(), getString(R.string.import_successful, count), Toast.LENGTH_SHORT).show();
        }
    }

    private void showPasswordDialog(int titleRes, int requestCode) {
        // setTargetFragment sends the dialog's result to this fragment's onActivityResult with
        // requestCode, which selects the handler annotated with that code.
        DialogFragment dialog = BackupPasswordDialog_.builder().titleRes(titleRes).build();
        dialog.setTargetFragment(this, requestCode);
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    private String createFileName() {
        // Locale.US keeps the formatted digits ASCII on any device locale; names follow
        // backup_yyyyMMdd_HHmmss.bin in local time, so two exports in the same second get the same
        // name.
        return "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".bin";
    }

    private BackupModel createBackupModel() {
        // Every central is exported, ordered by Number.
        return new BackupModel(app.getDao().getCentralDao().queryBuilder().orderAsc(CentralDao.Properties.Number).list());
    }

    /**
     * Adds the imported centrals, numbered after the existing ones, each with its empty events and
     * its cameras. A central whose MAC or name is already taken is skipped. Push centrals stay
     * unsynchronized, so the list offers to register them with the notifications server.
     *
     * @return number of centrals added
     */
    private int addCentrals(BackupModel model) {
        DaoSession dao = app.getDao();
        // Copied into a new list so imported centrals can be added to it, which also catches
        // duplicates inside the backup itself.
        List<Central> taken = new ArrayList<>(dao.getCentralDao().loadAll());
        Central last = dao.getCentralDao().queryBuilder().orderDesc(CentralDao.Properties.Number).limit(1).unique();
        // Numbers continue after the highest one: with a highest Number of 4 the first imported
        // central gets 5 and the next 6; an empty table starts at 0.
        long number = last == null ? 0 : last.getNumber() + 1;
        int count = 0;

        // All inserts share one transaction; if any throws, endTransaction runs without
        // setTransactionSuccessful, so the whole import is rolled back and the exception
        // propagates.
        dao.getDatabase().beginTransaction();
        try {
            for (Pair<Central, List<Camera>> entry : model) {
                Central central = entry.first;
                if (isTaken(taken, central)) {
                    continue;
                }
                central.setNumber(number++);
                central.setSynchronizedWithNotificationsServer(!central.getPush());
                dao.insert(central);
                // Runs after the insert, so the central already carries its new id.
                DatabaseHelper.addEmptyEventsToCentral(dao, central);

                List<Camera> cameras = entry.second;
                for (int i = 0; i < cameras.size(); i++) {
                    Camera camera = cameras.get(i);
                    // Cameras are linked to the new central id and renumbered from 0 in backup
                    // order, e.g. three cameras get 0, 1 and 2.
                    camera.setCentralId(central.getId());
                    camera.setNumber(i);
                    dao.insert(camera);
                }
                taken.add(central);
                count++;
            }
            dao.getDatabase().setTransactionSuccessful();
        } finally {
            dao.getDatabase().endTransaction();
        }
        return count;
    }

    private boolean isTaken(List<Central> taken, Central central) {
        for (Central c : taken) {
            // MAC is compared ignoring case and name exactly; a match on either one marks the
            // central as taken.
            if (c.getMac().equalsIgnoreCase(central.getMac()) || c.getName().equals(central.getName())) {
                return true;
            }
        }
        return false;
    }
}
