/*
 * Collects a username and password for one camera and reports the result, always with the camera's
 * position, to the target fragment. The camera comes from the "device" argument. Existing
 * credentials prefill both fields and switch on a subtitle with the auth-error text. OK, or Enter
 * in the password field, validates that both fields are non-empty, stores them into the
 * OnvifDevice and sends RESULT_OK. Cancel sends RESULT_CANCELED, and unlike the other dialogs it
 * also carries the position.
 */
package pl.bralelix.onvifcamera.onvif.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.model.OnvifDevice;
import pl.bralelix.onvifcamera.util.SubmitHelper;

/**
 * Fragment for username and password of the camera.
 */
public class OnvifLoginDialogFragment extends AppCompatDialogFragment {

    /**
     * Intent extra key for the zero-based camera index, sent with both OK and cancel results.
     */
    public static final String EXTRA_POSITION = "position";

    protected EditText login;

    protected EditText password;

    protected TextView subtitle;

    protected Button positiveBtn;

    protected Button negativeBtn;

    protected InputMethodManager inputMethodManager;

    protected OnvifDevice device;

    /**
     * Initialization of dialog.
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.d_onvif_login, container, false);

        device = (OnvifDevice) getArguments().getSerializable("device");

        login = (EditText) view.findViewById(R.id.et_username);
        password = (EditText) view.findViewById(R.id.et_password);
        subtitle = (TextView) view.findViewById(android.R.id.text1);
        positiveBtn = (Button) view.findViewById(R.id.bt_positive);
        negativeBtn = (Button) view.findViewById(R.id.bt_negative);

        // Used only to hide the keyboard when Enter submits from the password field.
        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        setupTitles();
        setupButtons();
        setupEditViews();

        return view;
    }

    /**
     * Initialization of EditText fiels.
     */
    protected void setupEditViews() {
        // Prefill happens only when both values are stored; a username without a password leaves
        // both fields empty.
        if (device.getUsername() != null && device.getPassword() != null) {
            login.setText(device.getUsername());
            password.setText(device.getPassword());
        }

        // Enter in the password field runs the same validate-then-submit path as the OK button,
        // after hiding the keyboard.
        SubmitHelper.submitByEnter(password, new Runnable() {
            @Override
            public void run() {
                inputMethodManager.hideSoftInputFromWindow(password.getWindowToken(), 0);
                if (validate()) {
                    onValidationSucceeded();
                }
            }
        });
    }

    /**
     * Binds action to buttons.
     */
    protected void setupButtons() {
        positiveBtn.setText(R.string.camlib_ok);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) {
                    onValidationSucceeded();
                }
            }
        });

        negativeBtn.setText(R.string.camlib_cancel);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().cancel();
            }
        });
    }

    /**
     * Initializes dialog title.
     */
    protected void setupTitles() {
        getDialog().setTitle(getString(R.string.camlib_camera_login_title, Integer
                .toString(device.getNumber())));

        // The same both-present condition as the prefill selects the camlib_discovering_auth_error
        // subtitle. Otherwise the subtitle is GONE and takes no space.
        if (device.getUsername() != null && device.getPassword() != null) {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(R.string.camlib_discovering_auth_error);
        } else {
            subtitle.setVisibility(View.GONE);
        }
    }

    /**
     * Passes cancel result with camera position to target fragment.
     * @param dialog DialogInterface
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        Intent intent = new Intent();
        // Camera number minus one, so the target can tell which camera's login was abandoned, e.g.
        // camera 2 gives position 1.
        intent.putExtra(EXTRA_POSITION, device.getNumber() - 1);

        getDialog().dismiss();

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity
                .RESULT_CANCELED, intent);
    }

    /**
     * Fields validation.
     * @return True for valid fields
     */
    private boolean validate() {
        boolean valid = true;

        // Both checks always run, so both empty fields show their error at once.
        if (login.getText().length() == 0) {
            login.setError(getString(R.string.camlib_error_empty));
            valid = false;
        }
        if (password.getText().length() == 0) {
            password.setError(getString(R.string.camlib_error_empty));
            valid = false;
        }

        return valid;
    }

    /**
     * Passes result to target fragment and sends it camera position.
     */
    private void onValidationSucceeded() {
        getDialog().dismiss();

        // The credentials are written into the device object taken from the arguments, before the
        // result is sent.
        device.setUsername(login.getText().toString());
        device.setPassword(password.getText().toString());

        Intent intent = new Intent();
        intent.putExtra(EXTRA_POSITION, device.getNumber() - 1);

        getDialog().dismiss();

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity
                .RESULT_OK, intent);
    }
}
