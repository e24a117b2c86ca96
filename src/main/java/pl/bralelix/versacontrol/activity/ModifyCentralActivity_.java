/*
 * A generated subclass that wires up `ModifyCentralActivity` at runtime. Before `super.onCreate`,
 * `onCreate` injects preferences, system services, the application and the intent extras, runs
 * both `@AfterExtras` methods and restores the two saved flags. Setting the content view then
 * binds the views and runs the `@AfterViews` methods. It also maps menu items to their handlers,
 * runs the `@UiThread` methods through the UI executor and supplies an intent builder that carries
 * the `centralId` and `mac` extras.
 */
package pl.bralelix.versacontrol.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa_;

public final class ModifyCentralActivity_
    extends ModifyCentralActivity
    implements HasViews, OnViewChangedListener
{


    /**
     * Extra keys match the field names; `injectExtras_` and `IntentBuilder_` both use these
     * constants.
     */
    public final static String CENTRAL_ID_EXTRA = "centralId";

    public final static String MAC_EXTRA = "mac";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in while the base classes are created, so the
        // `registerOnViewChangedListener` call in `init_` attaches this activity to its own
        // notifier. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after `super.onCreate`, so the pager adapter already exists when
        // `onViewChanged` runs `setupViewPager`.
        setContentView(R.layout.a_modify_central);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        app = Versa_.getInstance();
        // Extras are injected before the saved flags are restored, so both `@AfterExtras` methods
        // run with the initial values of `wasMacOrIdModified` and `initialNotifCheck`.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each `setContentView` overload notifies the listeners, which calls `onViewChanged` and
        // so binds the views again.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ModifyCentralActivity_.IntentBuilder_ intent(Context context) {
        return new ModifyCentralActivity_.IntentBuilder_(context);
    }

    public static ModifyCentralActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ModifyCentralActivity_.IntentBuilder_(fragment);
    }

    public static ModifyCentralActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ModifyCentralActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are bound before the setup methods run. The toolbar title needs `central`, and
        // `checkNotifDisabled` needs the adapter's page 1.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        tabs = ((TabLayout) hasViews.internalFindViewById(R.id.tabs));
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        setupToolbar();
        setupViewPager();
        checkNotifDisabled();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_central_actions, menu);
        // `qrcodeScan` is null until this runs, which is why the page listener checks it.
        qrcodeScan = menu.findItem(R.id.scan_qrcode);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId_ = item.getItemId();
        // Returns true for the two handled items; any other item goes to the superclass.
        if (itemId_ == R.id.scan_qrcode) {
            onQrcodeAction();
            return true;
        } else {
            if (itemId_ == R.id.action_save) {
                onSaveSelected();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(CENTRAL_ID_EXTRA)) {
                // `centralId` is read as a Serializable and cast to Long, matching how
                // `IntentBuilder_.centralId` stores it.
                centralId = ((Long) extras_.getSerializable(CENTRAL_ID_EXTRA));
            }
            if (extras_.containsKey(MAC_EXTRA)) {
                mac = extras_.getString(MAC_EXTRA);
            }
        }
        executeConnectToCentralFromExtra();
        setupCentralData();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two instance-state flags are saved. On restore, a missing key reads as false.
        outState.putBoolean("wasMacOrIdModified", wasMacOrIdModified);
        outState.putBoolean("initialNotifCheck", initialNotifCheck);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        wasMacOrIdModified = savedInstanceState.getBoolean("wasMacOrIdModified");
        initialNotifCheck = savedInstanceState.getBoolean("initialNotifCheck");
    }

    @Override
    public void showPushDialog(final int stringid) {
        // Hands the call to the main thread with no delay, because `saveCentral`'s callback may
        // call it off that thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ModifyCentralActivity_.super.showPushDialog(stringid);
            }
        }, 0L);
    }

    @Override
    public void closePushDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ModifyCentralActivity_.super.closePushDialog();
            }
        }, 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ModifyCentralActivity_.IntentBuilder_>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, ModifyCentralActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ModifyCentralActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ModifyCentralActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public ModifyCentralActivity_.IntentBuilder_ centralId(Long centralId) {
            // Stores the id under the key that `injectExtras_` reads back.
            return super.extra(CENTRAL_ID_EXTRA, centralId);
        }

        public ModifyCentralActivity_.IntentBuilder_ mac(String mac) {
            return super.extra(MAC_EXTRA, mac);
        }

    }

}
