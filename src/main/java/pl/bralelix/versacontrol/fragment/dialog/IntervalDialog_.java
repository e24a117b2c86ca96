/*
 * Subclass of IntervalDialog that binds its views and reads its argument. onCreate makes this
 * instance's notifier the current one while init_ registers the listener and copies "currentValue"
 * from the arguments, then puts the previous notifier back. onCreateView inflates d_interval when
 * the superclass returns no view. onViewCreated then fires the notifier, and onViewChanged looks
 * up the two buttons and the number picker before calling setupNumberPicker and setupButtons.
 * FragmentBuilder_ collects the value in a Bundle, and build attaches that Bundle to a new
 * instance.
 */
package pl.bralelix.versacontrol.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.R;

public final class IntervalDialog_
        extends IntervalDialog
        implements HasViews, OnViewChangedListener {

    /**
     * Bundle key shared by the builder, which writes it, and injectFragmentArguments_, which reads
     * it.
     */
    public final static String CURRENT_VALUE_ARG = "currentValue";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration inside init_ goes to whichever notifier is current, so this swap routes it
        // to this instance's own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The previous notifier is restored so listeners registered later by other code do not
        // land on this fragment.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because contentView_ is only
        // set between them.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass is asked first; the d_interval layout is only a fallback for when it
        // returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.d_interval, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view and the widget fields keeps a destroyed view hierarchy from being held
        // until the fragment itself is released.
        contentView_ = null;
        positiveBtn = null;
        negativeBtn = null;
        numberPicker = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, so internalFindViewById in onViewChanged can find the
        // widgets.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntervalDialog_.FragmentBuilder_ builder() {
        return new IntervalDialog_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        positiveBtn = ((Button) hasViews.internalFindViewById(R.id.bt_positive));
        negativeBtn = ((Button) hasViews.internalFindViewById(R.id.bt_negative));
        numberPicker = ((NumberPicker) hasViews.internalFindViewById(R.id.numberPicker));
        // The lookups come first because setupNumberPicker and setupButtons work on the fields
        // assigned just above.
        setupNumberPicker();
        setupButtons();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // With no arguments or no key, currentValue keeps its default, which is 0 for an int
        // unless IntervalDialog sets it.
        if (args != null) {
            if (args.containsKey(CURRENT_VALUE_ARG)) {
                currentValue = args.getInt(CURRENT_VALUE_ARG);
            }
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<IntervalDialog_.FragmentBuilder_, IntervalDialog> {


        @Override
        public IntervalDialog build() {
            IntervalDialog_ fragment_ = new IntervalDialog_();
            // The Bundle becomes the fragment arguments, so the value is read again in onCreate,
            // including after the fragment is recreated.
            fragment_.setArguments(args);
            return fragment_;
        }


        public IntervalDialog_.FragmentBuilder_ currentValue(int currentValue) {
            // Returns the builder so calls can be chained before build.
            args.putInt(CURRENT_VALUE_ARG, currentValue);
            return this;
        }

    }

}
