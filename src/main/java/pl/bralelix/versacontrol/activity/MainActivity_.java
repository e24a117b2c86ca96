/*
 * Extends MainActivity so that its fields are filled and its views are bound before its own setup
 * code runs. onCreate installs a private notifier while init_ fills the injected fields, reads the
 * intent extras and saved state, and then calls launchAnotherActivity. After that, setContentView
 * fires onViewChanged, which binds the views and click listeners and then runs the setup methods
 * in a fixed order. IntentBuilder_ is how other screens start this activity: it carries the mac
 * and exitApp extras that injectExtras_ reads back. The two nested classes do the same field setup
 * for the list rows and the list adapter.
 */
package pl.bralelix.versacontrol.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa_;

public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by IntentBuilder_, which writes them, and injectExtras_, which reads them.
     */
    public final static String MAC_EXTRA = "mac";
    public final static String EXIT_APP_EXTRA = "exitApp";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this activity's notifier makes init_'s registerOnViewChangedListener attach
        // to onViewChangedNotifier_. The previous notifier is put back right after, so later
        // registrations are not captured here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so prefs, app, adapter and the extras are already set when
        // the base class's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout here fires notifyViewChanged, so onViewChanged runs at the end of
        // onCreate and not before it.
        setContentView(R.layout.a_main);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to whatever type the caller expects; a missing id yields null, and
        // onViewChanged null-checks the button views for that case.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        app = Versa_.getInstance();
        // getInstance_ builds a new adapter on each call, so each activity instance gets its own
        // adapter.
        adapter = MainActivity_.CentralRecyclerViewAdapter_.getInstance_(this);
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
        // Called last in init_, after the extras and the saved flags are in place, so it can read
        // mac, exitApp, initialNavigation and openSystemNotifications.
        launchAnotherActivity();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies after inflating, so the view fields are bound
        // again whenever the content view is replaced.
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

    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    public static MainActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MainActivity_.IntentBuilder_(fragment);
    }

    public static MainActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MainActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        drawerLayout = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawer_layout));
        drawer = ((NavigationView) hasViews.internalFindViewById(R.id.drawer));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(android.R.id.list));
        newCentralBtn = ((Button) hasViews.internalFindViewById(R.id.bt_new_central));
        synchronizeNotifView = hasViews.internalFindViewById(R.id.bt_synchronize_notif);
        // The button listeners are attached only if the layout contains those ids.
        if (newCentralBtn!= null) {
            newCentralBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onNewCentralBtnClick();
                }

            }
            );
        }
        if (synchronizeNotifView!= null) {
            synchronizeNotifView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onSynchronizeBtnClick();
                }

            }
            );
        }
        // The setup calls come after all the view fields are assigned, because they use toolbar,
        // drawer, recyclerView and the two buttons.
        setupToolbar();
        setupDrawer();
        setupRecyclerView();
        updateAddCentralBtnVisibility();
        updateSynchronizedView();
    }

    private void injectExtras_() {
        // If there are no extras, or a key is absent, mac and exitApp keep their current values;
        // executeExitApp and executeConnectToCentralFromExtra still run either way.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(MAC_EXTRA)) {
                mac = extras_.getString(MAC_EXTRA);
            }
            if (extras_.containsKey(EXIT_APP_EXTRA)) {
                exitApp = extras_.getBoolean(EXIT_APP_EXTRA);
            }
        }
        executeExitApp();
        executeConnectToCentralFromExtra();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Replacing the intent re-reads its extras and runs the two execute methods again, so a
        // new intent is handled the same way as the first one.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Only these two flags survive recreation. mac and exitApp come back from the intent,
        // because init_ reads the extras again.
        bundle_.putBoolean("initialNavigation", initialNavigation);
        bundle_.putBoolean("openSystemNotifications", openSystemNotifications);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a fresh launch there is nothing to restore, so both flags keep their field defaults.
        if (savedInstanceState == null) {
            return ;
        }
        // Bundle.getBoolean returns false for a missing key.
        initialNavigation = savedInstanceState.getBoolean("initialNavigation");
        openSystemNotifications = savedInstanceState.getBoolean("openSystemNotifications");
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MainActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Takes its context from getActivity, so the fragment must be attached when the
            // builder is created.
            super(fragment.getActivity(), MainActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The most specific starter wins: a support fragment first, then a framework fragment,
            // then an Activity context. The result is delivered to the one that started the
            // activity.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so this path
                        // starts the activity normally and requestCode is not used.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public MainActivity_.IntentBuilder_ mac(String mac) {
            return super.extra(MAC_EXTRA, mac);
        }

        public MainActivity_.IntentBuilder_ exitApp(boolean exitApp) {
            return super.extra(EXIT_APP_EXTRA, exitApp);
        }

    }

    public final static class CentralItemView_
        extends MainActivity.CentralItemView
        implements HasViews, OnViewChangedListener
    {

        /**
         * Makes sure the row layout is inflated only once: build calls onFinishInflate itself, and
         * a later framework call then skips the inflate.
         */
        private boolean alreadyInflated_ = false;
        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        public CentralItemView_(Context context) {
            super(context);
            init_();
        }

        public static MainActivity.CentralItemView build(Context context) {
            CentralItemView_ instance = new CentralItemView_(context);
            // A row built in code is not inflated from XML, so onFinishInflate is called here to
            // inflate i_main_centrals and bind the child views.
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                inflate(getContext(), R.layout.i_main_centrals, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
            // Same notifier swap as in the activity's onCreate: the row registers with its own
            // notifier, so only its inflate binds its fields.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            return ((T) findViewById(id));
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            // Binds the row's child views after each inflate, which in practice happens only once.
            iconIV = ((ImageView) hasViews.internalFindViewById(android.R.id.icon));
            nameTV = ((TextView) hasViews.internalFindViewById(android.R.id.text1));
            actionsIV = ((ImageView) hasViews.internalFindViewById(R.id.iv_central_actions));
            notifCountTV = ((TextView) hasViews.internalFindViewById(R.id.tv_notif_count));
            videoIV = ((ImageView) hasViews.internalFindViewById(R.id.iv_video));
        }

    }

    public final static class CentralRecyclerViewAdapter_
        extends MainActivity.CentralRecyclerViewAdapter
    {

        private Context context_;

        private CentralRecyclerViewAdapter_(Context context) {
            context_ = context;
            init_();
        }

        public static MainActivity_.CentralRecyclerViewAdapter_ getInstance_(Context context) {
            return new MainActivity_.CentralRecyclerViewAdapter_(context);
        }

        private void init_() {
            app = Versa_.getInstance();
            // Copies the stored context into the base class field; rebind reuses this to point an
            // existing adapter at a new context.
            context = context_;
        }

        public void rebind(Context context) {
            context_ = context;
            init_();
        }

    }

}
