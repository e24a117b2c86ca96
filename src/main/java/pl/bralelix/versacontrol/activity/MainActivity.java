/*
 * Shows the user's list of centrals and routes the first navigation from it. The app opens the
 * notifications screen, the create-central screen or a direct connection, depending on the launch
 * action and how many centrals are stored. The list is reloaded from the DAO each time centrals
 * are added, removed or re-synchronized, or when a notification broadcast arrives. Drag-and-drop
 * reordering writes each row's position back into the central's Number, which is the sort key the
 * next reload uses. A per-central popup menu leads to editing, removal or a password-protected QR
 * export, whose dialog reports back through the QrCodePasswordObtained callback.
 */
package pl.bralelix.versacontrol.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.activity.abs.CommunicationActivity;
import pl.bralelix.versacontrol.at.NotifServerSynchronizationAT;
import pl.bralelix.versacontrol.at.NotifServerUnregistrationAT;
import pl.bralelix.versacontrol.backup.QRCentralData;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.CentralDao;
import pl.bralelix.versacontrol.fragment.dialog.QrCodePasswordDialog;
import pl.bralelix.versacontrol.fragment.dialog.QrCodePasswordDialog_;
import pl.bralelix.versacontrol.fragment.dialog.QrExportDialog_;
import pl.bralelix.versacontrol.helper.DatabaseHelper;
import pl.bralelix.onvifcamera.widget.Bindable;
import pl.bralelix.onvifcamera.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.onvifcamera.widget.DividerItemDecoration;
import pl.bralelix.onvifcamera.widget.ProgressDialogBuilder;
import pl.bralelix.versacontrol.widget.ReorderItemTouchHelperCallback;
import pl.bralelix.onvifcamera.widget.SingleViewHolder;

import ru.noties.debug.Debug;

@EActivity(R.layout.a_main)
public class MainActivity
    extends CommunicationActivity
    implements QrCodePasswordDialog.QrCodePasswordObtained {

    /**
     * Request code given to the QR password dialog as its target request code.
     */
    public static final int QRCODE_PASSWORD = 2;
    /**
     * Intent action that onNewIntent answers by calling checkAppPassword.
     */
    public static final String APP_LOCK = "app_lock";

    @Bean
    protected CentralRecyclerViewAdapter adapter;

    @ViewById(R.id.toolbar)
    protected Toolbar toolbar;
    @ViewById(R.id.drawer_layout)
    protected DrawerLayout drawerLayout;
    @ViewById(R.id.drawer)
    protected NavigationView drawer;
    @ViewById(android.R.id.list)
    protected RecyclerView recyclerView;
    @ViewById(R.id.bt_new_central)
    protected Button newCentralBtn;
    @ViewById(R.id.bt_synchronize_notif)
    protected View synchronizeNotifView;

    @SystemService
    protected NotificationManager notificationManager;

    /**
     * Held between onSynchronizeBtnClick and the task's token callback, which dismisses it and
     * sets it back to null.
     */
    private Dialog synchronizationDialog;
    private NotifServerSynchronizationAT synchronizationAT;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or the
     * receiver leaks or the unregister throws.
     */
    private BroadcastReceiver notifReviever;

    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * leaves the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Central whose popup menu chose QR export, read later by onQrCodePasswordObtained once the
     * password dialog returns.
     */
    private Central centralFromMenu;

    /**
     * Saved instance state, so after the first automatic navigation it stays false across
     * recreation and rotation does not navigate again.
     */
    @InstanceState
    protected boolean initialNavigation = true;
    /**
     * Set by executeConnectToCentralFromExtra for the OPEN_SYSTEM_NOTIF action and read by
     * launchAnotherActivity to choose the notifications screen first.
     */
    @InstanceState
    protected boolean openSystemNotifications = false;
    @Extra
    protected String mac;
    @Extra
    protected boolean exitApp = false;

    @AfterExtras
    protected void executeExitApp() {
        // launchAnotherActivity checks isFinishing, so an exitApp launch closes the activity
        // without navigating anywhere.
        if (exitApp) {
            finish();
        }
    }

    @AfterExtras
    protected void executeConnectToCentralFromExtra() {
        if ("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL".equals(getIntent().getAction())) {
            // The connection is passed to whenAppUnlocked as a Runnable rather than run at once.
            whenAppUnlocked(
                new Runnable() {
                    @Override
                    public void run() {
                        connectToCentral(mac);
                        // Following prevents connecting again if user goes or goes back to this Activity in some way.
                        getIntent().setAction(null);

                    }
                }
            );
        } else if ("pl.bralelix.versacontrol.action.OPEN_SYSTEM_NOTIF".equals(getIntent().getAction())) {
            // Only records the request here; launchAnotherActivity performs the navigation during
            // initial navigation.
            openSystemNotifications = true;
            // Following prevents opening screen with system nofitications again if user goes or goes back to this Activity in some way.
            getIntent().setAction(null);
        }
    }

    /**
     * Picks the first screen: notifications if requested, creation when no centrals exist, a
     * direct connection when exactly one exists. With two or more centrals it stays on the list.
     * For example, a count of 1 connects to loadAll().get(0).
     */
    @AfterInject
    protected void launchAnotherActivity() {
        // Skips navigation when executeExitApp has already called finish().
        if (!isFinishing()) {
            if (initialNavigation) {
                final long centralsCount = app.getDao().getCentralDao().count();
                if (openSystemNotifications) {
                    startSystemNotificationActivity();
                } else if (centralsCount == 0){
                    startCreateCentralActivity();
                } else if (centralsCount == 1) {
                    connectToCentral(app.getDao().getCentralDao().loadAll().get(0));
                }
                initialNavigation = false;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only a CONNECT_TO_CENTRAL intent replaces getIntent(), so its extras reach executeConnectToCentralFromExtra;
        // other intents leave getIntent() as it was.
        if ("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction()))
            setIntent(intent);
        // Unlike the first launch, the notifications screen is opened straight away here, through
        // whenAppUnlocked, instead of setting openSystemNotifications.
        if ("pl.bralelix.versacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction())) {
            whenAppUnlocked(
                new Runnable() {
                    @Override
                    public void run() {
                        startSystemNotificationActivity();
                    }
                }
            );
        }
        else if (APP_LOCK.equals(intent.getAction())) {
            checkAppPassword();
        }
    }

    @AfterViews
    protected void setupToolbar() {
        // Clears the title so the toolbar shows no text.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon opens the left drawer, the same drawer onBackPressed closes
                // first.
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });
    }

    @AfterViews
    protected void setupDrawer() {
        drawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Closes the drawer before handling any item, so it is also closed for unhandled
                // ids that return false.
                drawerLayout.closeDrawers();
                switch (menuItem.getItemId()) {
                    case R.id.action_add_central: {
                        startCreateCentralActivity();
                        return true;
                    }
                    case R.id.action_settings:
                        SettingsActivity_.intent(MainActivity.this).start();
                        return true;
                    case R.id.action_notifcation:
                        SystemNotificationsActivity_.intent(MainActivity.this).start();
                        return true;
                    case R.id.action_about:
                        showAboutApp();
                        return true;
                    case R.id.action_exit:
                        // Exit only finishes this activity.
                        finish();
                        return true;
                }
                return false;
            }
        });
    }

    @AfterViews
    protected void setupRecyclerView() {
        // Vertical list with dividers inset by the list_item_divider_margin dimension.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL, getResources().getDimensionPixelSize(R.dimen.list_item_divider_margin), 0));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ClickableRecyclerViewAdapter.OnItemClickListener<Central>(){
            @Override
            public void onItemClick(Central central, View itemView, int position) {
                // Tapping a row connects to that central.
                connectToCentral(central);
            }
        });
        adapter.setOnActionButtonClickListener(new CentralRecyclerViewAdapter.OnActionButtonClickListener() {
            @Override
            public void onMoreButtonClick(View v, int adapterPosition) {
                // adapterPosition is read when the button is clicked, so it matches the current
                // order even after drag reordering.
                Central central = adapter.getItems().get(adapterPosition);
                showCentralPopupMenu(v, central);
            }

            @Override
            public void onVideoButtonClick(View v, int adapterPosition) {
                Central central = adapter.getItems().get(adapterPosition);
                // The video screen is opened with the central's database id.
                VideoActivity_.intent(MainActivity.this).centralId(central.getId()).start();
            }
        });
        // Drag gestures call the adapter's onItemMove and onItemMoveEnd, which reorder the rows
        // and persist the new order.
        ReorderItemTouchHelperCallback callback = new ReorderItemTouchHelperCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        // Fills the list once the views and adapter are connected.
        refreshAdapter();
    }

    @AfterViews
    protected void updateAddCentralBtnVisibility() {
        // The large add button appears only when no central is stored; otherwise the drawer's add
        // action is used.
        newCentralBtn.setVisibility(app.getDao().getCentralDao().count() == 0 ? View.VISIBLE : View.GONE);
    }

    @AfterViews
    protected void updateSynchronizedView() {
        // The synchronize view is shown while at least one central has
        // SynchronizedWithNotificationsServer false.
        List<Central> unsyncCentrals = findUnsynchronizedCentrals();
        synchronizeNotifView.setVisibility(unsyncCentrals.size() != 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any NOTIFICATION_INTENT broadcast reloads the list so the notification badges update
        // while the screen is alive.
        notifReviever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshAdapter();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pl.bralelix.versacontrol.NOTIFICATION_INTENT");
        registerReceiver(notifReviever, intentFilter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Recomputes the button, sync view and list after returning from screens that may have
        // added, edited or deleted centrals.
        onCentralsListChange();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(notifReviever);
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open drawer instead of leaving.
        if (drawerLayout.isDrawerVisible(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        }
        else if (getFragmentManager().getBackStackEntryCount() == 0 && isTaskRoot()) {
            // If no fragments are present and current activity is root task then double back button presses exits the app.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.back_again, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
        else {
            // If the task has other activities or fragments on the back stack, back works as
            // usual.
            super.onBackPressed();
        }
    }

    @Click(R.id.bt_new_central)
    protected void onNewCentralBtnClick() {
        startCreateCentralActivity();
    }

    @Click(R.id.bt_synchronize_notif)
    protected void onSynchronizeBtnClick() {
        // The same query that controls the synchronize view's visibility supplies the list to
        // synchronize.
        List<Central> centralsToSynchronize = findUnsynchronizedCentrals();
        // Show waiting dialog.
        synchronizationDialog = new ProgressDialogBuilder(MainActivity.this)
                .setTitle(R.string.waiting_title)
                .setMessage(R.string.waiting)
                .setCancelable(false)
                .setPositiveButton(R.string.abort_connecting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Abort only drops the task reference and leaves the dialog to close as a
                        // dialog button does.
                        if (synchronizationAT != null) {
                            synchronizationAT = null;
                        }
                    }
                })
                .show();
        // Start synchronization with the notifications server.
        synchronizationAT = new NotifServerSynchronizationAT(this, centralsToSynchronize) {
            @Override
            protected void receivedFcmToken(String fcmToken) {
                super.receivedFcmToken(fcmToken);
                // The token callback may arrive off the main thread, so the UI work is posted with
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronizationDialog.dismiss();
                        synchronizationDialog = null;
                        synchronizationAT = null;
                        // Re-queries, so the synchronize view hides once all centrals are marked
                        // synchronized.
                        updateSynchronizedView();
                    }
                });
            }
        };
    }

    private List<Central> findUnsynchronizedCentrals() {
        // Returns the centrals not yet synchronized with the notifications server; an empty list
        // hides the synchronize view.
        return app.getDao().getCentralDao().queryBuilder()
                .where(CentralDao.Properties.SynchronizedWithNotificationsServer.eq(false))
                .list();

    }

    /**
     * Common refresh after any change to the set of centrals: button visibility, sync view, then
     * list contents.
     */
    protected void onCentralsListChange() {
        updateAddCentralBtnVisibility();
        updateSynchronizedView();
        refreshAdapter();
    }

    private void refreshAdapter() {
        // Loads every central ordered by Number, the field onItemMoveEnd rewrites, so the saved
        // drag order is the display order.
        List<Central> centrals = app.getDao()
                .getCentralDao().queryBuilder()
                .orderAsc(CentralDao.Properties.Number)
                .list();
        for (Central central : centrals) {
            // Each central's notification list is reset before binding, so the badge in
            // CentralItemView.bind works on a freshly reset list.
            central.resetNotifList();
        }
        // Replaces the adapter contents wholesale and redraws all rows.
        adapter.clear();
        adapter.addAll(centrals);
        adapter.notifyDataSetChanged();
    }

    public Central getCentralFromMenu() {
        return centralFromMenu;
    }

    /**
     * Builds the per-row menu; the chosen central is captured in the listener for edit, remove and
     * QR export.
     */
    private void showCentralPopupMenu(View anchorView, final Central central) {
        PopupMenu popupMenu = new PopupMenu(this, anchorView);
        popupMenu.inflate(R.menu.main_item_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_centrals_edit: {
                        startModifyCentralActivity(central);
                        return true;
                    }
                    case R.id.menu_centrals_remove: {
                        showRemoveCentralDialog(central);
                        return true;
                    }
                    case R.id.menu_centrals_qr_export: {
                        showQrCodePasswordDialog();
                        // Stored for onQrCodePasswordObtained, which runs only after the user
                        // confirms the password dialog.
                        centralFromMenu = central;
                        return true;
                    }
                }
                return false;
            }
        });
        popupMenu.show();
    }

    private void showQrCodePasswordDialog() {
        DialogFragment dialogFragment = QrCodePasswordDialog_.builder()
                .titleRes(R.string.qr_export_protection)
                .build();
        // No target fragment is set; the request code QRCODE_PASSWORD is attached to the dialog.
        dialogFragment.setTargetFragment(null, QRCODE_PASSWORD);
        dialogFragment.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onQrCodePasswordObtained(String password) {
        // Uses the central saved by the popup menu's QR export action.
        Central central = getCentralFromMenu();
        // Only name, code and MAC are exported; they are serialized to JSON with Gson and passed,
        // with the password, to the export dialog.
        QRCentralData qrData = new QRCentralData(central.getName(), central.getCode(),
                central.getMac());
        String json = new Gson().toJson(qrData);

        QrExportDialog_.builder()
                .titleRes(R.string.qr_central_export_title_device)
                .messageRes(R.string.qr_central_export_text_device)
                .centralJson(json)
                .password(password)
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    private void showRemoveCentralDialog(final Central central) {
        // Title is the confirmation string followed by the central's name in quotes and a question
        // mark.
        String title = getString(R.string.confirm_remove_title_device) + " \"" + central.getName() + "\"?";
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(R.string.confirm_remove_device)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal runs only on the positive button; the negative button just
                        // closes the dialog.
                        removeCentral(central);
                    }
                })
                .show();
    }

    /**
     * Clears everything tied to a central: its notification, its push registration, its database
     * rows, then the screen.
     */
    private void removeCentral(Central central) {
        Debug.d("Removing notification for central if any.");
        // The system notification for a central uses the central's id, truncated to int, as its
        // notification id.
        notificationManager.cancel(central.getId().intValue());
        // Only centrals with push enabled are unregistered, using the central's MAC.
        if (central.getPush()) {
            // Unregister from notification server.
            new NotifServerUnregistrationAT(this, central.getMac());
        }
        // Deletes the central with its related data before onCentralsListChange re-queries, so the
        // removed row is gone from the reloaded list.
        DatabaseHelper.deleteCentralWithAllData(app.getDao(), central, true);
        onCentralsListChange();
        Toast.makeText(this, R.string.deleted_device, Toast.LENGTH_SHORT).show();
    }

    private void startModifyCentralActivity(Central central) {
        ModifyCentralActivity_.intent(this).centralId(central.getId()).start();
    }

    private void startCreateCentralActivity() {
        CreateCentralActivity_.intent(this).start();
    }

    private void startSystemNotificationActivity() {
        SystemNotificationsActivity_.intent(this).start();
    }

    /**
     * Builds the about dialog from a custom layout with version text, a rate button and a website
     * button.
     */
    private void showAboutApp() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        ViewGroup contents = (ViewGroup) LayoutInflater.from(
                dialogBuilder.getContext()).inflate(R.layout.d_about_app, null);
        // Version text is "v" plus the package versionName, a space, and the build timestamp
        // formatted as yyyy-MM-dd.
        try {
            final long buildTimestamp = 1562672906201L;
            final Date buildDate = new Date(buildTimestamp);
            final String buildDateString = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(buildDate);
            final String appVersionName = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView)contents.findViewById(R.id.tv_version)).setText(appVersionName + " " + buildDateString);
        } catch (Exception e) {
            // Should not happen.
        }
        contents.findViewById(R.id.bt_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = getPackageName();
                // Tries the market: URI first; if no app handles it, ActivityNotFoundException
                // triggers the web store URL with the same package id.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        contents.findViewById(R.id.bt_website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.webstie_url))));
            }
        });
        dialogBuilder
                .setTitle(R.string.navigation_about_app)
                .setView(contents)
                .setPositiveButton(R.string.ok, null)
                .show();
    }


    /**
     * One list row: icon, name, notification badge, actions button and a video button.
     */
    @EViewGroup(R.layout.i_main_centrals)
    public static class CentralItemView extends RelativeLayout implements Bindable<Central> {

        @ViewById(android.R.id.icon)
        protected ImageView iconIV;
        @ViewById(android.R.id.text1)
        protected TextView nameTV;
        @ViewById(R.id.iv_central_actions)
        protected ImageView actionsIV;
        @ViewById(R.id.tv_notif_count)
        protected TextView notifCountTV;
        @ViewById(R.id.iv_video)
        protected ImageView videoIV;

        public CentralItemView(Context context) {
            super(context);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void bind(Central central) {
            // Icon is picked from a typed array by the central's icon index; the array is recycled
            // after use to free it.
            TypedArray icons = getResources().obtainTypedArray(R.array.central_icons_blue_36dp);
            iconIV.setImageDrawable(icons.getDrawable(central.getIcon()));
            icons.recycle();
            nameTV.setText(central.getName());
            // Video button is shown only for centrals with cameras on KitKat or later.
            videoIV.setVisibility((isVideoVisible(central)) ? View.VISIBLE : View.GONE);

            int notifCount = central.getNotifList().size();
            // Badge is capped at 99: 150 notifications show "99", zero hides the badge.
            if (notifCount >= 99)
                notifCount = 99;
            notifCountTV.setVisibility((notifCount == 0)? View.GONE: View.VISIBLE);
            notifCountTV.setText(Integer.toString(notifCount));
        }

        private boolean isVideoVisible(Central central) {
            // Needs at least one camera and API level 19 or higher.
            return (central.getCameraList().size() > 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        }
    }

    /**
     * List adapter that also reorders rows and persists the order; its item ids come from central
     * ids.
     */
    @EBean
    public static class CentralRecyclerViewAdapter
            extends ClickableRecyclerViewAdapter<Central, CentralItemView>
            implements ReorderItemTouchHelperCallback.ReorderingAdapter {

        @RootContext
        protected Context context;

        @App
        protected Versa app;

        private OnActionButtonClickListener onActionButtonClickListener;

        public CentralRecyclerViewAdapter() {
            // Stable ids let RecyclerView track rows by getItemId while they are moved.
            setHasStableIds(true);
        }

        @Override
        protected CentralItemView onCreateItemView(ViewGroup viewGroup, int viewType) {
            // Uses the generated AndroidAnnotations subclass so the row's @ViewById fields are
            // bound.
            return MainActivity_.CentralItemView_.build(context);
        }

        @Override
        public void onBindViewHolder(final SingleViewHolder<CentralItemView> viewHolder, int position) {
            super.onBindViewHolder(viewHolder, position);
            // Click listeners are set on every bind because views are recycled between centrals.
            viewHolder.getView().actionsIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onActionButtonClickListener != null) {
                        onActionButtonClickListener.onMoreButtonClick(v, viewHolder.getAdapterPosition());
                    }
                }
            });
            viewHolder.getView().videoIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onActionButtonClickListener != null) {
                        onActionButtonClickListener.onVideoButtonClick(v, viewHolder.getAdapterPosition());
                    }
                }
            });
        }

        @Override
        public long getItemId(int position) {
            // The central's database id is the row id, unique for stable ids.
            return getItems().get(position).getId();
        }

        /**
         * Called from setupRecyclerView; with no listener set, button clicks are ignored.
         */
        private void setOnActionButtonClickListener(OnActionButtonClickListener onActionButtonClickListener) {
            this.onActionButtonClickListener = onActionButtonClickListener;
        }

        /**
         * Row button callbacks, each given the clicked view and the current adapter position.
         */
        private interface OnActionButtonClickListener {

            void onMoreButtonClick(View v, int adapterPosition);

            void onVideoButtonClick(View v, int adapterPosition);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Swaps neighbouring rows as the drag passes them; the database is not touched until
            // the drag ends.
            Collections.swap(getItems(), fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onItemMoveEnd() {
            // Renumbers from 0 by position and saves all rows in one transaction. For example,
            // dragging the third of A, B, C to the top gives C=0, A=1, B=2.
            for (int i = 0; i < getItems().size(); i++) {
                getItems().get(i).setNumber(i);
            }
            app.getDao().getCentralDao().updateInTx(getItems());
            notifyDataSetChanged();
        }

        /**
         * Nothing to prepare when a drag starts.
         */
        @Override
        public void onItemMoveStart() {
        }
    }
}
