/*
 * Subclass that carries out the injection the base class declares with annotations. In onCreate it
 * copies the titleRes argument into the field and registers itself for view changes. Once the view
 * exists, onViewCreated fires the notifier, which looks up the four views and then calls
 * setupButtons. onDestroyView drops the view references. Instances come from builder(), for
 * example builder().titleRes(id).build(), which stores the id in the arguments Bundle under
 * "titleRes".
 */
package pl.bralelix.versacontrol.backup;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.R;

public final class BackupPasswordDialog_ extends BackupPasswordDialog
        implements HasViews, OnViewChangedListener {

    public static final String TITLE_RES_ARG = "titleRes";

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so the registration made in init_ attaches to it, then
        // restores the previous notifier after setup.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so titleRes is already set when the base class and the later
        // onCreateDialog read it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null until onCreateView has stored the content view, and again after
        // onDestroyView clears it.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // If the base implementation returns no view, the dialog layout is inflated here without
        // attaching it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.d_backup_password, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.contentView_ = null;
        this.passwordET = null;
        this.passwordTIL = null;
        this.positiveBtn = null;
        this.negativeBtn = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged below, which binds the views first and only then calls
        // setupButtons, because setupButtons uses the buttons.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        passwordET = hasViews.internalFindViewById(R.id.et_password);
        passwordTIL = hasViews.internalFindViewById(R.id.til_password);
        positiveBtn = hasViews.internalFindViewById(R.id.bt_positive);
        negativeBtn = hasViews.internalFindViewById(R.id.bt_negative);
        setupButtons();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // If there are no arguments, or the key is absent, titleRes keeps its default of 0.
        if (args_ != null) {
            if (args_.containsKey(TITLE_RES_ARG)) {
                titleRes = args_.getInt(TITLE_RES_ARG);
            }
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, BackupPasswordDialog> {

        @Override
        public BackupPasswordDialog build() {
            // Always creates this subclass, so the argument injection and view binding above take
            // place.
            BackupPasswordDialog_ fragment_ = new BackupPasswordDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }
    }
}
