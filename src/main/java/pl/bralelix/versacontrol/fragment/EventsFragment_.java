/*
 * Extends EventsFragment to supply its layout, its helpers and its view references at set points
 * in the fragment lifecycle. During onCreate, init_ registers the fragment as a view-change
 * listener on its own notifier and obtains the code provider, the details provider and the
 * adapter. onCreateView inflates f_central_events if the parent supplies no view. onViewCreated
 * then fires the notifier, so onViewChanged finds the view fields and runs the setup methods, and
 * onDestroyView clears those references. The nested builder, adapter subclass and row-view
 * subclass follow the same pattern for creation, context binding and one-time row inflation.
 */
package pl.bralelix.versacontrol.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.helper.event.EventCodeProvider_;
import pl.bralelix.versacontrol.helper.event.EventDetailsProvider_;

public final class EventsFragment_ extends EventsFragment implements HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is made current so that the listener registration inside init_
        // lands on it. The previous notifier is restored after super.onCreate, so other components
        // keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the providers, the adapter and the details-provider
        // setup are already in place when the parent's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView, contentView_ is null, so every lookup
        // yields null and the view fields stay null.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated only when the parent's onCreateView returns no view of its own.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.f_central_events, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references lets the destroyed hierarchy go. They are set again by
        // onViewChanged on the next onViewCreated.
        contentView_ = null;
        emptyView = null;
        swipeRefreshLayout = null;
        recyclerView = null;
        upActionButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        codeProvider = EventCodeProvider_.getInstance_(getActivity());
        detailsProvider = EventDetailsProvider_.getInstance_(getActivity());
        adapter = EventRecyclerViewAdapter_.getInstance_(getActivity());
        // Called after detailsProvider is assigned just above, so the setup sees the provider
        // instance rather than null.
        setupDetailsProvider();
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires the listener registered in init_, which calls onViewChanged with this fragment as
        // the source of views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        emptyView = (TextView) hasViews.internalFindViewById(R.id.tv_empty_list);
        swipeRefreshLayout = (SwipeRefreshLayout) hasViews.internalFindViewById(R.id.srl);
        recyclerView = (RecyclerView) hasViews.internalFindViewById(android.R.id.list);
        upActionButton = (FloatingActionButton) hasViews.internalFindViewById(R.id.fab_up);
        // The three setup calls come after all four lookups, so they can use those fields. An id
        // missing from the layout leaves its field null.
        setupRecyclerView();
        setupEmptyListView();
        setupTopRefreshing();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Items from central_zones_actions are inflated before the parent adds any entries of its
        // own.
        menuInflater.inflate(R.menu.central_zones_actions, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The filter and send items are consumed here, and every other id is passed to the parent.
        switch (menuItem.getItemId()) {
        case R.id.action_filter: {
            onFilterAction();
            return true;
        }
        case R.id.action_send: {
            onSendAction();
            return true;
        }
        default:
            return super.onOptionsItemSelected(menuItem);
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, EventsFragment> {

        @Override
        public EventsFragment build() {
            EventsFragment_ fragment_ = new EventsFragment_();
            // The bundle collected by the builder base becomes the fragment's arguments on a new
            // instance of this subclass.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

    public static final class EventRecyclerViewAdapter_ extends EventsFragment.EventRecyclerViewAdapter {

        private Context context_;

        private EventRecyclerViewAdapter_(Context context) {
            context_ = context;
            init_();
        }

        public static EventRecyclerViewAdapter_ getInstance_(Context context) {
            // Every call creates a new adapter, so each fragment gets its own instance.
            return new EventRecyclerViewAdapter_(context);
        }

        private void init_() {
            // The parent's context field always mirrors context_, which lets rebind point the
            // adapter at a different context.
            context = context_;
        }

        public void rebind(Context context) {
            context_ = context;
            init_();
        }
    }

    /**
     * Row view built in code: build constructs it and calls onFinishInflate directly, which
     * inflates i_central_events into it and then binds the child fields.
     */
    public static final class EventItemView_ extends EventItemView implements HasViews, OnViewChangedListener {

        private boolean alreadyInflated_ = false;

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        public EventItemView_(Context context) {
            super(context);
            init_();
        }

        public static EventItemView build(Context context) {
            EventItemView_ instance = new EventItemView_(context);
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            // The flag limits inflation to one pass even when onFinishInflate runs more than once.
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                inflate(getContext(), R.layout.i_central_events, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
            // The listener is registered on this view's own notifier, and then the previous
            // notifier is put back.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            return (T) findViewById(id);
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            iconIV = (ImageView) hasViews.internalFindViewById(R.id.iv_circle);
            titleTV = (TextView) hasViews.internalFindViewById(R.id.tv_title);
            nameTV = (TextView) hasViews.internalFindViewById(R.id.tv_name);
            dateTV = (TextView) hasViews.internalFindViewById(R.id.tv_date);
            zoneTV = (TextView) hasViews.internalFindViewById(R.id.tv_zone);
            viewLL = (LinearLayout) hasViews.internalFindViewById(R.id.ll_view);
            viewRL = (RelativeLayout) hasViews.internalFindViewById(R.id.rl_entire_view);
            downloadingPB = (ProgressBar) hasViews.internalFindViewById(R.id.pb_downloading);
        }
    }
}
