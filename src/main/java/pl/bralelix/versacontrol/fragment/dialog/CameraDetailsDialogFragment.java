/*
 * Dialog for creating or editing a camera: name, optional own address, port, stream path, login
 * and password. Arguments supply the camera to edit and the names already in use; with no camera,
 * a new one starts with the central address and port 554. OK validates only the name, copies the
 * fields into the camera and passes it to the target fragment's onActivityResult with RESULT_OK;
 * Cancel passes RESULT_CANCELED with no data. Both buttons need a target fragment to have been set
 * by the caller.
 */
package pl.bralelix.versacontrol.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.dao.Camera;
import pl.bralelix.onvifcamera.util.SubmitHelper;

@EFragment(R.layout.d_camera)
public class CameraDetailsDialogFragment extends AppCompatDialogFragment {

    public static final int DEFAULT_PORT = 554;
    public static final String EXTRA_CAMERA = "camera";

    @FragmentArg
    protected ArrayList<String> takenNames;

    @FragmentArg
    protected Camera camera;

    @ViewById(R.id.et_name)
    protected TextInputEditText nameView;
    @ViewById(R.id.til_name)
    protected TextInputLayout nameTIL;

    @ViewById(R.id.cb_use_central_address)
    protected CheckBox useCentralAddressView;
    @ViewById(R.id.ll_address)
    protected View addressWrapperView;
    @ViewById(R.id.et_address)
    protected TextInputEditText addressView;
    @ViewById(R.id.til_address)
    protected TextInputLayout addressTIL;

    @ViewById(R.id.et_port)
    protected TextInputEditText portView;
    @ViewById(R.id.til_port)
    protected TextInputLayout portTIL;

    @ViewById(R.id.et_path)
    protected TextInputEditText pathView;
    @ViewById(R.id.til_path)
    protected TextInputLayout pathTIL;

    @ViewById(R.id.et_login)
    protected TextInputEditText loginView;
    @ViewById(R.id.til_login)
    protected TextInputLayout loginTIL;

    @ViewById(R.id.et_password)
    protected TextInputEditText passwordView;
    @ViewById(R.id.til_password)
    protected TextInputLayout passwordTIL;

    @ViewById(R.id.bt_positive)
    protected Button positiveBtn;

    @ViewById(R.id.bt_negative)
    protected Button negativeBtn;

    @AfterInject
    protected void setupNewCameraIfNullGiven() {
        if (camera == null) {
            camera = new Camera();
            // set defaults for new camera
            camera.setUseCentralAddress(true);
            camera.setPort(DEFAULT_PORT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A camera with no name yet gets the new-camera title; otherwise the title includes its
        // name.
        dialog.setTitle(camera.getName() == null ? getString(R.string.camera_new) : getString(R.string.camera_with_name, camera.getName()));
        return dialog;
    }

    @SuppressLint("SetTextI18n")
    @AfterViews
    protected void setupCameraData() {
        nameView.setText(camera.getName());

        useCentralAddressView.setChecked(camera.getUseCentralAddress());
        // Applied directly because setChecked fires no change event when the box already has that
        // state, which would leave the address field's visibility unset.
        onUseCentralAddressCheck(camera.getUseCentralAddress());
        addressView.setText(camera.getAddress());

        // Port is an int, so the field always shows a number, 554 for a new camera.
        portView.setText(Integer.toString(camera.getPort()));

        pathView.setText(camera.getPath());
        loginView.setText(camera.getLogin());
        passwordView.setText(camera.getPassword());

        nameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checks the name when focus leaves the field; the null check covers a callback
                // arriving after the view references were cleared.
                if (!hasFocus && nameView != null) {
                    verifyCentralCameraName(nameView.getText().toString().trim());
                }
            }
        });
    }

    @AfterViews
    protected void setupButtons() {
        positiveBtn.setText(R.string.ok);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setupCustomValidation();
            }
        });

        negativeBtn.setText(R.string.cancel);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final CameraDetailsDialogFragment fragment = CameraDetailsDialogFragment.this;
                fragment.getDialog().dismiss();
                // Cancel reports RESULT_CANCELED with null data so the target can tell it apart
                // from OK.
                fragment.getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });

        SubmitHelper.submitByEnter(passwordView, positiveBtn);
    }

    /**
     * Only the name is checked; on failure focus returns to the name field and nothing is saved.
     */
    protected void setupCustomValidation() {
        if (!verifyCentralCameraName(nameView.getText().toString().trim())) {
            nameView.requestFocus();
            return;
        }

        onValidationSucceeded();
    }

    @CheckedChange(R.id.cb_use_central_address)
    protected void onUseCentralAddressCheck(boolean useCentralAddress) {
        // Using the central address hides and disables the own-address input.
        addressView.setEnabled(!useCentralAddress);
        addressWrapperView.setVisibility(useCentralAddress ? View.GONE : View.VISIBLE);
    }

    public void onValidationSucceeded() {
        camera.setName(nameView.getText().toString().trim());

        camera.setUseCentralAddress(useCentralAddressView.isChecked());
        // The address is stored as null when the central address is used, discarding any typed
        // text.
        camera.setAddress(camera.getUseCentralAddress() ? null : addressView.getText().toString().trim());

        final String portString = portView.getText().toString().trim();
        // An empty port falls back to 554.
        camera.setPort(portString.isEmpty() ? DEFAULT_PORT : Integer.parseInt(portString));

        camera.setPath(pathView.getText().toString().trim());

        final String loginString = loginView.getText().toString().trim();
        // Empty login and password are stored as null rather than empty strings, while the path is
        // kept even when empty.
        camera.setLogin(loginString.isEmpty() ? null : loginString);

        final String passwordString = passwordView.getText().toString().trim();
        camera.setPassword(passwordString.isEmpty() ? null : passwordString);

        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the focused view's window token before dismissing.
        imm.hideSoftInputFromWindow(getDialog().getCurrentFocus().getWindowToken(), 0);
        getDialog().dismiss();
        Intent i = new Intent();
        i.putExtra(EXTRA_CAMERA, camera);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
    }

    public boolean verifyCentralCameraName(String name) {
        // The taken-name check runs first, so a name found in takenNames gets that error even if
        // it is empty. An edited camera's own name is rejected too if the caller put it in the
        // list.
        if (takenNames.contains(name)) {
            nameTIL.setError(getString(R.string.camera_error_name_taken));
            return false;
        } else if (name.isEmpty()) {
            nameTIL.setError(getString(R.string.error_empty));
            return false;
        } else {
            // Success clears any earlier error.
            nameTIL.setErrorEnabled(false);
            return true;
        }
    }
}
