/*
 * Builds on CentralActivity by filling its fields from preferences, app singletons, intent extras
 * and the a_central layout, and adds a builder for launching it. onCreate makes this instance's
 * notifier current and runs init_ to inject prefs, app, cacheManager and extras. It then lets
 * CentralActivity.onCreate run, and only afterwards sets the content view. Each setContentView
 * override fires the notifier, which calls onViewChanged to bind views by id and then run
 * setupToolbar, setupDrawer and measureBottomLogoLocation. Reading extras always ends in
 * setupAndConnectToCentral, both at creation and whenever setIntent supplies a new intent.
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
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa_;
import pl.bralelix.versacontrol.helper.CacheManager_;

public final class CentralActivity_
    extends CentralActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Keys read by injectExtras_; IntentBuilder_ writes the same strings as literals, so the two
     * must stay equal.
     */
    public final static String CENTRAL_ID_EXTRA = "centralId";
    public final static String STARTED_FROM_VIDEO_EXTRA = "startedFromVideo";
    public final static String MAC_EXTRA = "mac";
    /**
     * Owned by this instance; listeners registered on it while it is current are called each time
     * a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this instance's notifier current and returns the one it displaced,
        // so the registration inside init_ attaches this activity to onViewChangedNotifier_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before CentralActivity.onCreate, so that code already sees prefs, app,
        // cacheManager and the extras, and setupAndConnectToCentral has already run once.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts the displaced notifier back so later registrations do not land on this one.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate; this triggers onViewChanged, so the view fields stay null
        // until here.
        setContentView(R.layout.a_central);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to the type the caller expects; a wrong type fails with
        // ClassCastException at the caller, and an id missing from the layout gives null.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = Versa_.getInstance();
        cacheManager = CacheManager_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the layout is attached lets onViewChanged find views by id; the two
        // overloads below do the same.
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

    public static CentralActivity_.IntentBuilder_ intent(Context context) {
        return new CentralActivity_.IntentBuilder_(context);
    }

    public static CentralActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new CentralActivity_.IntentBuilder_(fragment);
    }

    public static CentralActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new CentralActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are bound first because the setup calls at the end rely on these fields.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        drawerLayout = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawer_layout));
        drawer = ((NavigationView) hasViews.internalFindViewById(R.id.drawer));
        tabs = ((TabLayout) hasViews.internalFindViewById(R.id.tabs));
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        waitingView = hasViews.internalFindViewById(R.id.ll_waiting);
        logoView = hasViews.internalFindViewById(R.id.fl_logo);
        blockView = hasViews.internalFindViewById(R.id.block_view);
        skip = ((FrameLayout) hasViews.internalFindViewById(R.id.fl_skip));
        setupToolbar();
        setupDrawer();
        measureBottomLogoLocation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.central_actions, menu);
        // Keeps the help item in menuHelp; the superclass result still decides whether the menu is
        // shown.
        menuHelp = menu.findItem(R.id.action_help);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help and cameras items are consumed here with true; any other item falls through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_help:
                onHelpAction();
                return true;
            case R.id.action_cameras:
                onCamerasAction();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // A missing key leaves the field as it was, so a new intent without mac keeps the previous
        // mac.
        if (extras_!= null) {
            if (extras_.containsKey(CENTRAL_ID_EXTRA)) {
                centralId = (extras_.getLong(CENTRAL_ID_EXTRA));
            }
            if (extras_.containsKey(STARTED_FROM_VIDEO_EXTRA)) {
                startedFromVideo = (extras_.getBoolean(STARTED_FROM_VIDEO_EXTRA));
            }
            if (extras_.containsKey(MAC_EXTRA)) {
                mac = (extras_.getString(MAC_EXTRA));
            }
        }
        // Runs even when the intent has no extras at all.
        setupAndConnectToCentral();
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Replacing the intent re-reads its extras and so connects again with the new values.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CentralActivity_.IntentBuilder_>
    {

        /**
         * At most one of the two is set, by whichever constructor was used; both null means
         * starting from the plain context.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CentralActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment must be attached when
            // the builder is made.
            super(fragment.getActivity(), CentralActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CentralActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Preference order is support fragment, then platform fragment, then an Activity
            // context; a context that is not an Activity just starts the activity, and requestCode
            // goes unused.
            if (fragmentSupport_!= null) {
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

        public CentralActivity_.IntentBuilder_ centralId(long centralId) {
            // Written under the same key that injectExtras_ reads as CENTRAL_ID_EXTRA; the two
            // setters below match STARTED_FROM_VIDEO_EXTRA and MAC_EXTRA the same way.
            return super.extra("centralId", centralId);
        }

        public CentralActivity_.IntentBuilder_ startedFromVideo(boolean startedFromVideo) {
            return super.extra("startedFromVideo", startedFromVideo);
        }

        public CentralActivity_.IntentBuilder_ mac(String mac) {
            return super.extra("mac", mac);
        }

    }

}
