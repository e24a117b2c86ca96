/*
 * Concrete subclass that wires CameraDetailsDialogFragment to its layout and arguments. onCreate
 * reads the arguments and applies the new-camera default; onCreateView inflates d_camera unless
 * the parent already returned a view; onViewCreated fires the notifier, whose onViewChanged looks
 * up every view, attaches the checkbox listener and then runs setupCameraData and setupButtons.
 * onDestroyView clears all view references. FragmentBuilder_ puts the camera and taken names into
 * the argument bundle and builds an instance of this class.
 */
package pl.bralelix.versacontrol.fragment.dialog;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.dao.Camera;

public final class CameraDetailsDialogFragment_ extends CameraDetailsDialogFragment implements HasViews, OnViewChangedListener {

    /**
     * Argument keys match the names of the fields they fill.
     */
    public static final String TAKEN_NAMES_ARG = "takenNames";

    public static final String CAMERA_ARG = "camera";

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the registration in init_ attaches to it, and
        // restores the previous one after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so camera and takenNames are set by the time onCreateDialog
        // builds the title.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null until a content view exists and again after onDestroyView.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the dialog layout when the parent creates no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.d_camera, container, false);
        }
        return this.contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the references lets the view tree be released while the fragment lives on;
        // listeners that fire later see null fields.
        contentView_ = null;
        nameView = null;
        nameTIL = null;
        useCentralAddressView = null;
        addressWrapperView = null;
        addressView = null;
        addressTIL = null;
        portView = null;
        portTIL = null;
        pathView = null;
        pathTIL = null;
        loginView = null;
        loginTIL = null;
        passwordView = null;
        passwordTIL = null;
        positiveBtn = null;
        negativeBtn = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Arguments are injected first, so the default camera is created only when no camera
        // argument was given.
        setupNewCameraIfNullGiven();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged now that the content view exists for lookups.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        nameView = hasViews.internalFindViewById(R.id.et_name);
        nameTIL = hasViews.internalFindViewById(R.id.til_name);
        useCentralAddressView = hasViews.internalFindViewById(R.id.cb_use_central_address);
        addressWrapperView = hasViews.internalFindViewById(R.id.ll_address);
        addressView = hasViews.internalFindViewById(R.id.et_address);
        addressTIL = hasViews.internalFindViewById(R.id.til_address);
        portView = hasViews.internalFindViewById(R.id.et_port);
        portTIL = hasViews.internalFindViewById(R.id.til_port);
        pathView = hasViews.internalFindViewById(R.id.et_path);
        pathTIL = hasViews.internalFindViewById(R.id.til_path);
        loginView = hasViews.internalFindViewById(R.id.et_login);
        loginTIL = hasViews.internalFindViewById(R.id.til_login);
        passwordView = hasViews.internalFindViewById(R.id.et_password);
        passwordTIL = hasViews.internalFindViewById(R.id.til_password);
        positiveBtn = hasViews.internalFindViewById(R.id.bt_positive);
        negativeBtn = hasViews.internalFindViewById(R.id.bt_negative);
        // The listener is set before setupCameraData, so that method's setChecked reaches
        // onUseCentralAddressCheck whenever it changes the box state.
        if (useCentralAddressView != null) {
            useCentralAddressView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    onUseCentralAddressCheck(isChecked);
                }
            });
        }
        // Fields are filled before the buttons are wired; both use the views looked up above.
        setupCameraData();
        setupButtons();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args != null) {
            // Only keys that are present overwrite fields, so a missing camera stays null for the
            // default to replace.
            if (args.containsKey(CAMERA_ARG)) {
                camera = (Camera) args.getSerializable(CAMERA_ARG);
            }
            if (args.containsKey(TAKEN_NAMES_ARG)) {
                takenNames = args.getStringArrayList(TAKEN_NAMES_ARG);
            }
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, CameraDetailsDialogFragment> {

        @Override
        public CameraDetailsDialogFragment build() {
            // Builds this subclass so the wiring above runs, using the bundle filled by the setter
            // methods.
            CameraDetailsDialogFragment_ fragment_ = new CameraDetailsDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ camera(Camera camera) {
            args.putSerializable(CAMERA_ARG, camera);
            return this;
        }

        public FragmentBuilder_ takenNames(ArrayList<String> takenNames) {
            args.putStringArrayList(TAKEN_NAMES_ARG, takenNames);
            return this;
        }
    }
}
