/*
 * Subclass that supplies the view and preference wiring declared by the annotations on
 * NotificationsFragment. During onCreate it installs its own notifier, so init_ creates Prefs_ and
 * registers this fragment as a listener, and then it restores the previous notifier. onCreateView
 * inflates f_manage_notifications when the superclass returns no view. onViewCreated then fires
 * the notifier, and onViewChanged looks up the three views and calls setupFilters. Instances are
 * built through builder(), which passes along the argument bundle.
 */
package pl.bralelix.versacontrol.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;

public final class NotificationsFragment_
    extends NotificationsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration inside init_ goes to whichever notifier is current, so this one is swapped
        // in first and put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists, either before onCreateView or after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass result is used if present; otherwise the layout is inflated without
        // attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.f_manage_notifications, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears view references so they do not outlive the destroyed view hierarchy.
        contentView_ = null;
        alarmsSW = null;
        filtersLL = null;
        disabledTV = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the view exists, so internalFindViewById can resolve ids.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static NotificationsFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        alarmsSW = ((Switch) hasViews.internalFindViewById(R.id.sw_alarms));
        filtersLL = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_filters));
        disabledTV = ((TextView) hasViews.internalFindViewById(R.id.tv_notifDisabled));
        // Called after all three fields are assigned, because setupFilters uses each of them.
        setupFilters();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, NotificationsFragment>
    {


        @Override
        public NotificationsFragment build() {
            // Always creates this subclass, so the wiring above is in place, and attaches the
            // builder's arguments.
            NotificationsFragment_ fragment_ = new NotificationsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
