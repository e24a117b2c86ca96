/*
 * Subclass that wires up SystemNotificationsActivity and its row view and adapter at run time. In
 * onCreate, init_ fills the injected fields and registers the activity with its own
 * OnViewChangedNotifier. Each setContentView then calls onViewChanged, which looks up the views
 * and runs the three setup methods in a fixed order. setTopRefreshing is moved onto the UI thread,
 * IntentBuilder_ starts the activity, SystemNotifItemView_ inflates a row once and binds its text
 * views, and SystemNotificationsRecyclerViewAdapter_ links the adapter to the activity that owns
 * it.
 */
package pl.bralelix.versacontrol.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa_;

public final class SystemNotificationsActivity_
    extends SystemNotificationsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Delivers view-changed events to the listeners registered during init_; here that is this
     * activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is made current only while init_ and super.onCreate run, so
        // registerOnViewChangedListener adds this activity to it; afterwards the previous notifier
        // is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This runs after the fields are filled, so the onViewChanged call it triggers finds app
        // and adapter ready.
        setContentView(pl.bralelix.versacontrol.R.layout.a_system_notifications);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return  findViewById(id);
    }

    /**
     * Fills prefs, app and adapter before any view exists; setupRecyclerView, which runs from
     * onViewChanged, relies on adapter not being null.
     */
    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = Versa_.getInstance();
        adapter = SystemNotificationsRecyclerViewAdapter_.getInstance_(this);
    }

    /**
     * All three setContentView overloads notify listeners after the layout is set, so the view
     * fields are re-read whenever the content changes.
     */
    @Override
    public void setContentView(int layoutResID) {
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

    /**
     * Starting points for opening this activity from a context, a framework fragment or a support
     * fragment.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    /**
     * Reads the five views from the new layout, then runs the setup methods. setupViews loads and
     * shows the list before setupEmptyListView sets the empty label's text.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.toolbar));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(android.R.id.list));
        upActionButton = ((FloatingActionButton) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.fab_up));
        swipeRefreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.srl));
        emptyViewTV = ((TextView) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.tv_empty_list));
        setupViews();
        setupToolbar();
        setupEmptyListView();
    }

    /**
     * The base version is posted to the UI thread with no delay, so callers on other threads can
     * use it.
     */
    @Override
    public void setTopRefreshing(final boolean isRefreshing) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SystemNotificationsActivity_.super.setTopRefreshing(isRefreshing);
            }
        }, 0L);
    }

    /**
     * Builds the intent for this activity. A fragment passed in supplies its activity as the
     * context and receives the result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SystemNotificationsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SystemNotificationsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SystemNotificationsActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Picks the first available sender: support fragment, then framework fragment, then an
         * Activity context. Any other context can only start the activity, so no result comes
         * back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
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

    }

    /**
     * Row view that inflates its own layout and then fills the five text-view fields that bind
     * writes to.
     */
    public final static class SystemNotifItemView_
        extends SystemNotificationsActivity.SystemNotifItemView
        implements HasViews, OnViewChangedListener
    {

        /**
         * Guards against a second inflation, since build calls onFinishInflate directly and the
         * framework may call it again.
         */
        private boolean alreadyInflated_ = false;
        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        public SystemNotifItemView_(Context context) {
            super(context);
            init_();
        }

        /**
         * Rows made in code are never inflated from XML, so build calls onFinishInflate itself to
         * load the layout and bind the views.
         */
        public static SystemNotificationsActivity.SystemNotifItemView build(Context context) {
            SystemNotifItemView_ instance = new SystemNotifItemView_(context);
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                inflate(getContext(), pl.bralelix.versacontrol.R.layout.i_system_notification, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        /**
         * This row's notifier is made current just long enough to register the row as its
         * listener, and the previous one is then put back.
         */
        private void init_() {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public<T extends View> T internalFindViewById(int id) {
            return  findViewById(id);
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            titleTV = ((TextView) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.tv_title));
            titleFullTV = ((TextView) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.tv_title_full));
            textTV = ((TextView) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.tv_text));
            fullTextTV = ((TextView) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.tv_text_full));
            dateTV = ((TextView) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.tv_date));
        }

    }

    /**
     * Adapter whose context field is set from the activity given to getInstance_ or rebind.
     */
    public final static class SystemNotificationsRecyclerViewAdapter_
        extends SystemNotificationsActivity.SystemNotificationsRecyclerViewAdapter
    {

        private Context context_;

        private SystemNotificationsRecyclerViewAdapter_(Context context) {
            context_ = context;
            init_();
        }

        /**
         * Returns a new adapter on every call; the activity keeps the single instance it assigns
         * in init_.
         */
        public static SystemNotificationsRecyclerViewAdapter_ getInstance_(Context context) {
            return new SystemNotificationsRecyclerViewAdapter_(context);
        }

        /**
         * The root context is set only when the given context is this activity; any other context
         * only logs a warning and leaves it unset, so onCreateItemView would then have no context
         * to build rows with.
         */
        private void init_() {
            if (context_ instanceof SystemNotificationsActivity_) {
                context = ((SystemNotificationsActivity_) context_);
            } else {
                Log.w("SystemNotificationsRecy", ("Due to Context class "+ context_.getClass().getSimpleName()+", the @RootContext SystemNotificationsActivity_ won't be populated"));
            }
        }

        /**
         * Points the adapter at a new context and repeats the root-context check.
         */
        public void rebind(Context context) {
            context_ = context;
            init_();
        }

    }

}
