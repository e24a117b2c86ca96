/*
 * Wires OutputsFragment to its layout and adapter through a per-instance view-change notifier.
 * onCreate installs that notifier while init_ registers the fragment and creates the adapter.
 * onCreateView keeps or inflates the content view, and onViewCreated fires the notifier, so
 * onViewChanged finds the list and calls setupRecyclerView. The nested builder, adapter and item
 * view follow the same pattern for creating fragments, holding a context and binding row views.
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

/**
 * Binds OutputsFragment's recycler view and injects its adapter. recyclerView is valid only between
 * onViewCreated and onDestroyView.
 */
public final class OutputsFragment_ extends OutputsFragment implements HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to whichever notifier is current, so this instance's notifier
        // must be swapped in first and the previous one restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so adapter is already set when the superclass's
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because contentView_ is unset
        // or cleared then.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Used only when the superclass supplies no view; attachToRoot is false because the
            // fragment's container attaches the returned view itself.
            contentView_ = inflater.inflate(R.layout.v_recycler_view, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both references are dropped with the old view hierarchy; the next onCreateView and
        // onViewCreated set them again.
        contentView_ = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        adapter = OutputRecyclerViewAdapter_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged only after contentView_ was set in onCreateView, so
        // internalFindViewById can find the list.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing view yields null here, and a view of another type throws ClassCastException.
        recyclerView = (RecyclerView) hasViews.internalFindViewById(android.R.id.list);

        setupRecyclerView();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, OutputsFragment> {

        @Override
        public OutputsFragment build() {
            OutputsFragment_ fragment_ = new OutputsFragment_();
            // args holds whatever was put into the builder before build.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

    public static final class OutputRecyclerViewAdapter_ extends OutputRecyclerViewAdapter {

        private Context context_;

        private OutputRecyclerViewAdapter_(Context context) {
            context_ = context;
            init_();
        }

        public static OutputRecyclerViewAdapter_ getInstance_(Context context) {
            return new OutputRecyclerViewAdapter_(context);
        }

        private void init_() {
            // Copies the held context into the superclass's context field; rebind repeats this
            // with a new context.
            context = context_;
        }

        public void rebind(Context context) {
            context_ = context;
            init_();
        }
    }

    public static final class OutputItemView_ extends OutputItemView implements HasViews, OnViewChangedListener {

        private boolean alreadyInflated_ = false;

        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        public OutputItemView_(Context context) {
            super(context);
            init_();
        }

        public static OutputItemView build(Context context) {
            OutputItemView_ instance = new OutputItemView_(context);
            // Calling onFinishInflate by hand inflates the row layout for views built in code
            // rather than from XML.
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            // The flag keeps the layout from being inflated and bound twice if onFinishInflate
            // runs again.
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                inflate(getContext(), R.layout.i_central_inputs, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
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
            // nameTV and stateIV stay unset until the row layout has been inflated in
            // onFinishInflate.
            nameTV = (TextView) hasViews.internalFindViewById(android.R.id.text1);
            stateIV = (ImageView) hasViews.internalFindViewById(android.R.id.icon1);
        }
    }
}
