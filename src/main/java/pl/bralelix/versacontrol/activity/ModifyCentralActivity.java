/*
 * Lets the user edit one stored central and its cameras across pager pages, keeping in-memory
 * edits on the `central` entity and the `cameras` list that the page fragments reach through
 * `getCentral` and `getCameras`. After the extras are injected it loads both from the database. On
 * Back or Save it compares them with a freshly loaded database copy, has the first page validate
 * them, and only after validation succeeds runs `saveCentral`. `saveCentral` registers,
 * unregisters or checks the central with the notification server, then persists the central,
 * rebuilds events or troubles if needed and replaces every camera row. Intents with the
 * CONNECT_TO_CENTRAL or OPEN_SYSTEM_NOTIF action only forward to `MainActivity` once the app is
 * unlocked. Two flags survive activity recreation.
 */
package pl.bralelix.versacontrol.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.ObjectUtils;

import pl.bralelix.onvifcamera.video.VideoFragment;
import pl.bralelix.versacontrol.CentralManagePagerAdapter;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.activity.abs.SecuredActivity;
import pl.bralelix.versacontrol.at.NotifServerRegistrationAT;
import pl.bralelix.versacontrol.at.NotifServerUnregistrationAT;
import pl.bralelix.versacontrol.at.NotifServerValidationAT;
import pl.bralelix.versacontrol.dao.Camera;
import pl.bralelix.versacontrol.dao.CameraDao;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.CrcDao;
import pl.bralelix.versacontrol.dao.TroubleDao;
import pl.bralelix.versacontrol.fragment.CamerasConfigFragment;
import pl.bralelix.versacontrol.fragment.CentralDataFragment;
import pl.bralelix.versacontrol.fragment.NotificationsFragment;
import pl.bralelix.versacontrol.fragment.dialog.QrCodePasswordDialog;
import pl.bralelix.versacontrol.helper.CacheManager;
import pl.bralelix.versacontrol.helper.DatabaseHelper;

import ru.noties.debug.Debug;

/**
 * The annotations here are read by `ModifyCentralActivity_`, which injects the fields below, runs
 * the annotated methods and is the class that intents start.
 */
@EActivity(R.layout.a_modify_central)
@OptionsMenu(R.menu.modify_central_actions)
public class ModifyCentralActivity extends SecuredActivity implements CentralDataProvider,
        CentralDataFragment.OnCentralDataValidationSuceededListener, VideoFragment.CentralIpCallback, QrCodePasswordDialog.QrCodePasswordObtained {

    @App
    protected Versa app;

    @ViewById(R.id.toolbar)
    protected Toolbar toolbar;

    @ViewById(R.id.tabs)
    protected TabLayout tabs;

    @ViewById(R.id.pager)
    protected ViewPager pager;

    @OptionsMenuItem(R.id.scan_qrcode)
    protected MenuItem qrcodeScan;

    @SystemService
    protected InputMethodManager inputMethodManager;

    @SystemService
    protected ConnectivityManager connectivityManager;

    @Extra
    protected Long centralId;

    @Extra
    protected String mac;

    /**
     * Set by `wasCentralModified` when name, MAC or code differ, and never cleared here.
     * `saveCentral` reads it to rebuild the central's events. It is kept in the saved state so a
     * recreated screen still knows.
     */
    @InstanceState
    protected boolean wasMacOrIdModified = false;

    /**
     * Stays true until the first notification-status request has been started. It is saved with
     * the instance state, so rotating the screen does not start a second request.
     */
    @InstanceState
    protected boolean initialNotifCheck = true;

    /**
     * Created in `onCreate` before `super.onCreate`, so it exists by the time the generated
     * subclass binds views and calls `setupViewPager`.
     */
    private CentralManagePagerAdapter pagerAdapter;

    /**
     * Null when the screen was started with CONNECT_TO_CENTRAL, because `setupCentralData` then
     * loads nothing. Otherwise it is the entity the pages edit in place.
     */
    private Central central;

    /**
     * Working camera list, loaded in ascending Number order. Its index order becomes each camera's
     * Number when `saveCameras` runs.
     */
    private List<Camera> cameras = new ArrayList<>();

    private AlertDialog pushDialog;

    @OptionsItem(R.id.scan_qrcode)
    protected void onQrcodeAction() {
        try {
            // Focus is cleared on page 0 first, so a field being edited commits its value before
            // the QR flow starts on the current page.
            CentralDataFragment centralFragment = (CentralDataFragment) pagerAdapter.getItem(0);
            centralFragment.clearFocus();
            ((CentralDataFragment) pagerAdapter.getCurrentFragment()).qrCodeButtonClicked();
        } catch (ClassCastException e) {
            // Reached when the current page is not a `CentralDataFragment`. The menu item is
            // normally hidden away from page 0.
            Debug.e("Expected current fragment to be a " + CentralDataFragment.class + " instance to handle QR Code button click", e);
        }
    }

    @AfterExtras
    protected void executeConnectToCentralFromExtra() {
        // This action only forwards. Once the app is unlocked, it drops in-memory edits (a screen
        // created with this action has no central loaded), opens MainActivity with the MAC and
        // closes this screen.
        if ("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL".equals(getIntent().getAction())) {
            // Closes this screen after forwarding only once the app is unlocked, so `MainActivity`
            // receives the MAC and the same action.
            whenAppUnlocked(new Runnable() {
                @Override
                public void run() {
                    // A central is present only when a CONNECT_TO_CENTRAL intent reaches a screen
                    // that was already editing one (through `onNewIntent` and `setIntent`). Its
                    // unsaved edits are then dropped from the entity.
                    if (central != null)
                        resetCentralEntity();
                    MainActivity_.intent(ModifyCentralActivity.this).mac(mac).action(getIntent().getAction()).start();
                    finish();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Only a CONNECT_TO_CENTRAL intent replaces getIntent(), so its extras reach executeConnectToCentralFromExtra;
        // other intents leave getIntent() as it was.
        if ("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction()))
            setIntent(intent);
        // Forwards with the action only. The central entity is not reset on this path.
        if ("pl.bralelix.versacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction())) {
            whenAppUnlocked(new Runnable() {
                @Override
                public void run() {
                    MainActivity_.intent(ModifyCentralActivity.this).action(intent.getAction()).start();
                    finish();
                }
            });
        }
    }

    @AfterExtras
    protected void setupCentralData() {
        // In the shown code a new intent is re-injected only for CONNECT_TO_CENTRAL, which skips
        // this branch, so `cameras` is filled once and not appended to twice.
        if (!"pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL".equals(getIntent().getAction())) {
            this.central = this.app.getDao().getCentralDao().load(this.centralId);
            this.cameras.addAll(this.app.getDao().getCameraDao().queryBuilder()
                    .where(CameraDao.Properties.CentralId.eq(this.centralId))
                    .orderAsc(CameraDao.Properties.Number)
                    .list()
            );
        }
    }

    @AfterViews
    protected void setupToolbar() {
        // Without a central (forwarding action) the title stays empty.
        toolbar.setTitle(central == null ? "" : getString(R.string.system_with_name_device, central.getName()));
        setSupportActionBar(toolbar);
    }

    @AfterViews
    protected void setupViewPager() {
        // Each tab gets the icon the adapter gives for the same index.
        pager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(pager);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).setIcon(pagerAdapter.getPageIcon(i));
        }
        // shows the qrcode menu item only on the first page
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Null until the options menu has been inflated by the generated subclass.
                if (qrcodeScan != null) {
                    if (position == 0) {
                        qrcodeScan.setVisible(true);
                    } else {
                        qrcodeScan.setVisible(false);
                    }
                }
                // Hides the keyboard and drops focus on every page change, so an edit box on the
                // previous page does not keep input.
                inputMethodManager.hideSoftInputFromWindow(pager.getWindowToken(), 0);
                pager.clearFocus();

            }
        });
    }

    @OptionsItem(R.id.action_save)
    protected void onSaveSelected() {
        // As in `onQrcodeAction`, clearing focus pushes any pending field edit into the entity
        // before comparing and validating.
        CentralDataFragment centralFragment = (CentralDataFragment) pagerAdapter.getItem(0);
        centralFragment.clearFocus();
        // sets wasMacOrIdModified, as Back does before its Save
        wasCentralModified();
        validateCentralData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter must exist before `super.onCreate`, because the generated subclass binds
        // views right after it and `setupViewPager` uses the adapter.
        this.pagerAdapter = new CentralManagePagerAdapter(this, getSupportFragmentManager());
        if (savedInstanceState != null) {
            // Dropping the saved view hierarchy means the views are not restored by the framework
            // after recreation. They start from what the fragments and entity set.
            savedInstanceState.remove("android:viewHierarchyState");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through the same unsaved-changes prompt as Back.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // if something has changed
        if (wasCentralModified()) {
            // confirm discarding changes
            new AlertDialog.Builder(this)
                    .setTitle(R.string.prompt_save_changes)
                    .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            resetCentralEntity();
                            // `resetCentralEntity` runs before finishing so the entity object no
                            // longer carries the discarded edits.
                            finish();
                        }
                    })
                    .setNeutralButton(R.string.cancel, null)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The screen is closed only later, by `saveCentral`'s callback, and
                            // only if validation succeeds. A failed validation leaves the user on
                            // page 0.
                            validateCentralData();
                        }
                    })
                    .show();
        } else {
            finish();
        }
    }

    @Override
    public void onQrCodePasswordObtained(String pwd) {
        // Page 2 is expected to be the cameras page. The password obtained from the QR dialog is
        // handed to it to display the camera QR code.
        CamerasConfigFragment cameraFragment = (CamerasConfigFragment) pagerAdapter.getItem(2);
        cameraFragment.showCameraQr(pwd);
    }

    @AfterViews
    protected void checkNotifDisabled() {
        // Runs only on Wi-Fi and only on the first check for this screen, and not without a
        // central (forwarding action). The flag is cleared right after the request starts, not
        // when the answer arrives.
        if (central != null && isWiFiOn() && initialNotifCheck) {
            // Only the request object is constructed here; the callback stores the server's
            // "disabled" answer on the central, writes it to the database and switches page 1 to
            // match.
            new NotifServerValidationAT(this, central.getMac(), central.getCode(), new NotifServerValidationAT.NotifATCallback() {

                @Override
                public void run() {
                    central.setNotificationsDisabled(isNotifDisabled());
                    app.getDao().update(central);
                    NotificationsFragment notificationsFragment = (NotificationsFragment) pagerAdapter.getItem(1);
                    if (isNotifDisabled())
                        notificationsFragment.disableNotifications();
                    else
                        notificationsFragment.enableNotifications();
                }
            });
            initialNotifCheck = false;
        }
    }

    private void validateCentralData() {
        // Switches to page 0 before validating so any errors are shown to the user. Success
        // arrives in `onCentralDataValidationSuceeded`, which calls `saveCentral`.
        pager.setCurrentItem(0, true);
        ((CentralDataFragment) pagerAdapter.getCurrentFragment()).validate();
    }

    // data validated callback
    @Override
    public void onCentralDataValidationSuceeded() {
        saveCentral();
    }

    @Override
    public void addOnIpOneTimeCallback(VideoFragment.OnIpOneTimeCallback oneTimeCallback) {
        // Callback from the video fragment interface that this screen does not act on; it only
        // logs a warning.
        Debug.w("MethodException", "This method should not be called.");
    }

    @Override
    public void requestPermission() {
        Debug.w("MethodException", "This method should not be called.");
    }

    /**
     * Reset central instance to values stored in the DB
     */
    private void resetCentralEntity() {
        // `refresh` reloads the entity's fields from the database. `resetCameraList` clears its
        // cached camera list so the next `getCameraList` queries again.
        this.central.refresh();
        this.central.resetCameraList();
    }

    private boolean isWiFiOn() {
        // Returns false when there is no active network. Otherwise it returns true only if that
        // network is connected or connecting and is of type Wi-Fi.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        boolean connected = netInfo != null && netInfo.isConnectedOrConnecting();
        return connected && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Compare whether changes has been done to the central
     *
     * @return {@code true} if changes has been made to the central data.
     *         {@code false} otherwise.
     */
    private boolean wasCentralModified() {
        // Detaches the central and each already-saved camera from the DAO session so the `load`
        // below reads a new copy from the database. Without this it would return the same edited
        // instance and find no change. Cameras still lacking an id were never stored and are
        // skipped.
        Central c = this.central;
        List<Camera> ca = this.cameras;

        this.app.getDao().getCentralDao().detach(c);
        for (Camera cam : c.getCameraList()) {
            if (cam.getId() != null)
                this.app.getDao().getCameraDao().detach(cam);
        }
        Central oldc = this.app.getDao().getCentralDao().load(c.getId());
        List<Camera> oldcam = oldc.getCameraList();

        // The name counts here too, so renaming alone sets `wasMacOrIdModified` and later causes
        // events to be rebuilt.
        if (!c.getName().equals(oldc.getName()) || !c.getMac().equals(oldc.getMac()) || !c.getCode().equals(oldc.getCode())) {
            wasMacOrIdModified = true;
        }
        if (!c.getName().equals(oldc.getName()) || !c.getMac().equals(oldc.getMac()) || !c.getCode().equals(oldc.getCode()) || !c.getUser().equals(oldc.getUser()) ||
                c.getIcon() != oldc.getIcon() || c.getPush() != oldc.getPush() || !c.getPushFilters().equals(oldc.getPushFilters()) ||
                (ca.size() != oldcam.size()))
            return true;

        // Cameras are compared by position, so with the same count, swapping two differently named
        // cameras returns true at index 0.
        for (int i = 0; i < ca.size(); i++) {
            Camera camera = ca.get(i);
            Camera oldcamera = oldcam.get(i);
            if (!camera.getName().equals(oldcamera.getName())
                    || camera.getUseCentralAddress() != oldcamera.getUseCentralAddress()
                    || !ObjectUtils.equals(camera.getPort(), oldcamera.getPort())
                    || !ObjectUtils.equals(camera.getPath(), oldcamera.getPath())
                    || !ObjectUtils.equals(camera.getLogin(), oldcamera.getLogin())
                    || !ObjectUtils.equals(camera.getPassword(), oldcamera.getPassword())
                    || !ObjectUtils.equals(camera.getNumber(), oldcamera.getNumber())) {
                return true;
            }
            // The address is compared only for cameras that do not use the central's address.
            if (!camera.getUseCentralAddress()) {
                if (!camera.getAddress().equals(oldcamera.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void saveCentral() {
        // Detaching first makes `oldc` the stored state, which is needed to see which notification
        // settings changed.
        app.getDao().getCentralDao().detach(this.central);
        final Central oldc = app.getDao().getCentralDao().load(this.central.getId());

        // Runs after the notification server step, or at once when none is needed. It fills in the
        // sync flag, persists the central, then rebuilds events, troubles and cameras, and finally
        // finishes or asks for notification permission.
        NotifServerValidationAT.NotifATCallback runnable = new NotifServerValidationAT.NotifATCallback() {
            @Override
            public void run() {
                // With push off there is nothing to sync, so the flag is true; with push on it
                // takes the server result.
                central.setSynchronizedWithNotificationsServer(!central.getPush() || isSynchr());
                app.getDao().update(central);

                Debug.d("Updated Central, ID: %d", central.getId());

                if (wasMacOrIdModified) {
                    // Events are recreated empty when name, MAC or code changed, so old events are
                    // not kept for what is now a different identity.
                    DatabaseHelper.removeAllEventsForCentral(app.getDao(), central);
                    DatabaseHelper.addEmptyEventsToCentral(app.getDao(), central);
                }

                if (!central.getUser().equals(oldc.getUser())) // force troubles refresh
                    clearTroubles();

                // save cameras
                saveCameras();

                if (central.getPush()) {
                    // check if notifications enabled for this app
                    if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
                        // The dialog's dismiss listener finishes the screen, so this early return
                        // leaves the closing to the dialog.
                        showPushDialog(R.string.pn_access);
                        return;
                    }
                }

                Toast.makeText(ModifyCentralActivity.this, R.string.success_change_device, Toast.LENGTH_SHORT).show();
                finish();
            }
        };

        // changed push notifications state
        if (!this.central.getPush() && oldc.getPush()) {
            new NotifServerUnregistrationAT(this, this.central.getMac());
            this.central.setSynchronizedWithNotificationsServer(true);
        }

        // Registration is needed when push is on and MAC, code, push flag or filters changed.
        // Otherwise, with MAC and code unchanged, the callback runs at once with the stored
        // values. The last branch covers push off with a new MAC or code, which is checked against
        // the server. Example: push stays off and the MAC changes, so the validation request runs.
        if (this.central.getPush() && (!this.central.getMac().equals(oldc.getMac()) || !this.central.getCode().equals(oldc.getCode()) ||
                this.central.getPush() != oldc.getPush() || !this.central.getPushFilters().equals(oldc.getPushFilters())))

            new NotifServerRegistrationAT(this, this.central.getMac(), this.central.getCode(), runnable, this.central.getPushFilters());

        else if (this.central.getMac().equals(oldc.getMac()) && this.central.getCode().equals(oldc.getCode()))
            runnable.setNotifCallback(this.central.getSynchronizedWithNotificationsServer(), this.central.getNotificationsDisabled()).run();
        else
            new NotifServerValidationAT(this, this.central.getMac(), this.central.getCode(), runnable);

    }

    @UiThread
    public void showPushDialog(int stringid) {
        // Every way of closing this dialog finishes the screen, because the dismiss listener calls
        // `finish`. The Settings button opens the notification settings first.
        pushDialog = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.navigation_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToPushSettings();
                    }
                })
                .setNegativeButton(R.string.close, null)
                .setMessage(stringid)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        closePushDialog();
                        finish();
                    }
                })
                .show();
    }

    @UiThread
    public void closePushDialog() {
        if (pushDialog != null && pushDialog.isShowing())
            pushDialog.dismiss();
    }

    void goToPushSettings() {
        // The action opens the platform's per-app notification settings. Starting from the
        // application context requires FLAG_ACTIVITY_NEW_TASK.
        Intent i = new Intent();
        i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        i.putExtra("app_package", getApplicationContext().getPackageName());
        i.putExtra("app_uid", getApplicationContext().getApplicationInfo().uid);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(i);
    }

    private void clearTroubles() {
        try {
            // Deletes the central's trouble rows and its TROUBLES cache entry in one transaction,
            // so both go or neither does and the troubles are fetched again.
            app.getDao().getDatabase().beginTransaction();
            app.getDao().getTroubleDao().queryBuilder()
                    .where(TroubleDao.Properties.CentralId.eq(this.central.getId()))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
            app.getDao().getCrcDao().queryBuilder()
                    .where(CrcDao.Properties.CentralId.eq(this.central.getId()),
                            CrcDao.Properties.Name.eq(CacheManager.CacheKey.TROUBLES))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
            Debug.d("Removed old troubles for central ID: %d", this.central.getId());
            app.getDao().getDatabase().setTransactionSuccessful();
        } finally {
            app.getDao().getDatabase().endTransaction();
        }
    }

    /**
     * Camera rows are replaced wholesale inside one transaction; if an insert throws,
     * `endTransaction` runs without success marked, so the deletes are rolled back.
     */
    private void saveCameras() {
        try {
            // remove all cameras
            app.getDao().getDatabase().beginTransaction();

            app.getDao().getCameraDao().queryBuilder()
                    .where(CameraDao.Properties.CentralId.eq(this.central.getId()))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();

            Debug.d("Removed old cameras for Central ID: %d", this.central.getId());

            for (int i = 0; i < cameras.size(); i++) {
                Camera camera = cameras.get(i);

                // A null id makes each insert create a new row. The number follows list order, so
                // a list of three gets 0, 1 and 2.
                camera.setId(null);
                camera.setCentralId(this.central.getId());
                camera.setNumber(i);

                app.getDao().insert(camera);

                Debug.d("Inserted Camera, ID: %d", camera.getId());
            }

            // Clears the central's cached camera list so later reads see the rows just inserted.
            this.central.resetCameraList();

            app.getDao().getDatabase().setTransactionSuccessful();
        } finally {
            app.getDao().getDatabase().endTransaction();
        }
    }

    @Override
    public Central getCentral() {
        // Returns the live entity; edits callers make to it are what `wasCentralModified` compares
        // and `saveCentral` writes.
        return this.central;
    }

    @Override
    public List<Camera> getCameras() {
        // Returns the same list object, not a copy. Cameras added, removed or reordered by callers
        // are what gets compared and saved.
        return cameras;
    }

}
