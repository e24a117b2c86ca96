/*
 * Extends VideoActivity to carry out what its annotations declare. init_ runs before the base
 * onCreate: it injects prefs, app and the helper, reads the three extras, restores centralIp and
 * calls setupCentralIp. Reading the extras also runs both @AfterExtras methods. The layout is set
 * afterwards, and onViewChanged then binds the views and runs the four view setup methods.
 * fetchCentralAddress is moved to a background executor and notifyAboutCentralAddress to the UI
 * thread, while IntentBuilder_ lets callers start the screen with typed extras.
 */
package pl.bralelix.versacontrol.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa_;
import pl.bralelix.versacontrol.helper.NotifServerHelper_;
import pl.bralelix.versacontrol.widget.NonSwipeableViewPager;

public final class VideoActivity_ extends VideoActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys must match between the builder setters and injectExtras_.
     */
    public static final String CENTRAL_ID_EXTRA = "centralId";
    public static final String MAC_EXTRA = "mac";
    public static final String STARTED_FROM_CENTRAL_EXTRA = "startedFromCentral";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this activity's notifier lets views registered during init report to it; the
        // previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the base onCreate, and it triggers onViewChanged and so all
        // view setup.
        setContentView(R.layout.a_video);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = Versa_.getInstance();
        notifServerHelper = NotifServerHelper_.getInstance_(this);
        // Reading the extras also runs executeConnectToCentralFromExtra and setupCentral, so
        // central is loaded before setupCentralIp uses it.
        injectExtras_();
        // Restoring before setupCentralIp means a saved address, for example after rotation, skips
        // a new lookup.
        restoreSavedInstanceState_(savedInstanceState);
        setupCentralIp();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies, so views are rebound whichever variant is used.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static VideoActivity_.IntentBuilder_ intent(Context context) {
        return new VideoActivity_.IntentBuilder_(context);
    }

    public static VideoActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new VideoActivity_.IntentBuilder_(fragment);
    }

    public static VideoActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new VideoActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are bound before the setup methods that use them. setupViewPager runs after
        // setupDrawer because its page listener reads the drawer menu.
        appBar = hasViews.internalFindViewById(R.id.app_bar);
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        drawerLayout = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawer_layout));
        drawer = ((NavigationView) hasViews.internalFindViewById(R.id.drawer));
        tabs = ((TabLayout) hasViews.internalFindViewById(R.id.tabs));
        pager = ((NonSwipeableViewPager) hasViews.internalFindViewById(R.id.pager));
        setupLandscapeFullscreen();
        setupToolbar();
        setupDrawer();
        setupViewPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.video_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the connect item is handled here; every other item goes to the base class.
        if (item.getItemId()==R.id.action_connect) {
            onConnectAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        // Keys missing from new extras leave earlier values unchanged; for example, a second
        // intent without centralId keeps the old id.
        if (extras_!= null) {
            if (extras_.containsKey(CENTRAL_ID_EXTRA)) {
                centralId = extras_.getLong(CENTRAL_ID_EXTRA);
            }
            if (extras_.containsKey(STARTED_FROM_CENTRAL_EXTRA)) {
                startedFromCentral = extras_.getBoolean(STARTED_FROM_CENTRAL_EXTRA);
            }
            if (extras_.containsKey(MAC_EXTRA)) {
                mac = extras_.getString(MAC_EXTRA);
            }
        }
        // Both @AfterExtras methods run after each injection, both on create and on setIntent.
        executeConnectToCentralFromExtra();
        setupCentral();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-injecting here lets a CONNECT_TO_CENTRAL intent passed to onNewIntent rerun the
        // connection flow.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the address is saved; the central is reloaded from the extras on recreation.
        outState.putString("centralIp", centralIp);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        centralIp = savedInstanceState.getString("centralIp");
    }

    @Override
    protected void notifyAboutCentralAddress() {
        // Posts the base method to the main thread with no id and no delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VideoActivity_ .super.notifyAboutCentralAddress();
            }

        }
        , 0L);
    }

    @Override
    protected void fetchCentralAddress() {
        // Runs the base lookup on the shared background executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("",0L,"") {


            @Override
            public void execute() {
                try {
                    VideoActivity_ .super.fetchCentralAddress();
                } catch (Throwable e) {
                        // A throwable is handed to the default uncaught exception handler instead
                        // of being lost inside the executor.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<VideoActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, VideoActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's activity as context and keeps the fragment so a result is
            // delivered to it.
            super(fragment.getActivity(), VideoActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), VideoActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A result goes to the support fragment first, then to a platform fragment, then to an
            // Activity. A plain Context cannot receive a result and just starts the screen.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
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

        /**
         * Each setter stores one extra under the key that injectExtras_ reads.
         */
        public VideoActivity_.IntentBuilder_ centralId(long centralId) {
            return super.extra(CENTRAL_ID_EXTRA, centralId);
        }

        public VideoActivity_.IntentBuilder_ startedFromCentral(boolean startedFromCentral) {
            return super.extra(STARTED_FROM_CENTRAL_EXTRA, startedFromCentral);
        }

        public VideoActivity_.IntentBuilder_ mac(String mac) {
            return super.extra(MAC_EXTRA, mac);
        }

    }

}
