/*
 * Extends ZonesFragment to do the view lookup, click wiring and bean injection that
 * ZonesFragment's annotations ask for. During onCreate it makes its own notifier current, so init_
 * registers the fragment as a listener and creates the adapter. onViewCreated then fires that
 * notifier, which calls onViewChanged to look up views, attach the troubles click handler, set up
 * the list and run updateInfo. The nested ZoneItemView_ does the same for rows and inflates its
 * layout only once, while ZoneRecyclerViewAdapter_ stores the context that ZoneRecyclerViewAdapter
 * uses to build rows.
 */
package pl.bralelix.versacontrol.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.widget.RaisedButton;

public final class ZonesFragment_
    extends ZonesFragment
    implements HasViews, OnViewChangedListener
{


    /**
     * Root of the current view hierarchy; null before onCreateView and after onDestroyView.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap must surround init_ so that its registration lands on this fragment's
        // own notifier. The previous notifier is restored afterwards, leaving other components
        // unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups made before the view exists or after it is destroyed return null instead of
        // failing.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's view is kept if it builds one; otherwise the fragment's layout is
        // inflated without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.f_central_zones, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clearing every view reference lets the old hierarchy be released while the fragment
        // instance lives on; the next onViewChanged fills them again.
        super.onDestroyView();
        contentView_ = null;
        recyclerView = null;
        serviceView = null;
        sabotageView = null;
        troublesView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        adapter = ZoneRecyclerViewAdapter_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired only after the view exists, so onViewChanged can find children through
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(android.R.id.list));
        serviceView = ((View) hasViews.internalFindViewById(R.id.tv_service_mode));
        sabotageView = ((View) hasViews.internalFindViewById(R.id.tv_central_sabotage));
        troublesView = ((RaisedButton) hasViews.internalFindViewById(R.id.bt_troubles));
        {
            View view = hasViews.internalFindViewById(R.id.bt_troubles);
            // The click listener is attached only when the button is present in the layout.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ZonesFragment_.this.onTroublesBtnClick();
                    }
                });
            }
        }
        setupRecyclerView();
        // Runs after the lookups because it writes to the indicator views assigned just above.
        updateInfo();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ZonesFragment>
    {


        @Override
        public ZonesFragment build() {
            // Each call returns a new fragment carrying the builder's arguments.
            ZonesFragment_ fragment_ = new ZonesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

    public static final class ZoneItemView_
        extends ZoneItemView
        implements HasViews, OnViewChangedListener
    {

        /**
         * Guards against inflating the row layout twice when onFinishInflate runs both from build
         * and later.
         */
        private boolean alreadyInflated_ = false;

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        public ZoneItemView_(Context context) {
            super(context);
            init_();
        }

        public static ZoneItemView build(Context context) {
            ZoneItemView_ instance = new ZoneItemView_(context);
            // Rows created in code are never inflated from XML, so onFinishInflate is called here
            // to inflate and bind the children.
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                inflate(getContext(), R.layout.i_central_zones, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
            // Same notifier swap as the fragment's onCreate, so the row registers with its own
            // notifier.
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
            nameTV = ((TextView) hasViews.internalFindViewById(android.R.id.text1));
            modeIV = ((ImageView) hasViews.internalFindViewById(android.R.id.icon1));
            alarmIV = ((ImageView) hasViews.internalFindViewById(android.R.id.icon2));
        }

    }

    public static final class ZoneRecyclerViewAdapter_
        extends ZoneRecyclerViewAdapter
    {

        private Context context_;

        private ZoneRecyclerViewAdapter_(Context context) {
            context_ = context;
            init_();
        }

        public static ZoneRecyclerViewAdapter_ getInstance_(Context context) {
            // Creates a new adapter on every call, so no instance is shared between fragments.
            return new ZoneRecyclerViewAdapter_(context);
        }

        private void init_() {
            context = context_;
        }

        /**
         * Replaces the context used for rows created from now on.
         */
        public void rebind(Context context) {
            context_ = context;
            init_();
        }

    }
}
