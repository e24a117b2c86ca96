/*
 * Edits a camera's externally visible port and address, or switches the camera to the central
 * address, and returns the camera's position to the target fragment. The camera comes from the
 * "device" argument. Setup fills the fields from it, and the checkbox hides or shows the address
 * row. OK validates the fields, writes them back into the same OnvifDevice object and sends
 * RESULT_OK with the position. Cancel sends RESULT_CANCELED with no data.
 */
package pl.bralelix.onvifcamera.onvif.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.model.OnvifDevice;

/**
 * Dialog for configuration of public address (seen from WAN) of the camera.
 */
public class OnvifExternalDataDialogFragment extends AppCompatDialogFragment {

    /**
     * Intent extra key for the zero-based camera index sent with RESULT_OK.
     */
    public static final String EXTRA_POSITION = "position";

    protected EditText port;

    protected EditText address;

    protected LinearLayout addressLayout;

    protected CheckBox useCentralAddress;

    protected TextView subtitle;

    protected Button positiveBtn;

    protected Button negativeBtn;

    /**
     * setupTitles, setupEditViews and onValidationSucceeded all read this object, and OK writes
     * the edited values back into it.
     */
    protected OnvifDevice device;

    /**
     * Dialog initiialization.
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.d_onvif_external_data, container, false);

        // Must be read before the setup calls below, which all dereference it.
        device = (OnvifDevice) getArguments().getSerializable("device");

        useCentralAddress = (CheckBox) view.findViewById(R.id.cb_use_central_address);
        addressLayout = (LinearLayout) view.findViewById(R.id.ll_address);
        port = (EditText) view.findViewById(R.id.et_port);
        address = (EditText) view.findViewById(R.id.et_address);
        subtitle = (TextView) view.findViewById(android.R.id.text1);
        positiveBtn = (Button) view.findViewById(R.id.bt_positive);
        negativeBtn = (Button) view.findViewById(R.id.bt_negative);

        setupTitles();
        setupButtons();
        setupEditViews();
        setupCheckbox();

        return view;
    }

    /**
     * EditText initialization.
     */
    protected void setupEditViews() {
        useCentralAddress.setChecked(device.getUseCentralAddress());
        // The stored port is shown as text, even when it is zero.
        port.setText(String.valueOf(device.getExternalPort()));
        // Without a stored external address, the field falls back to the device URL's host.
        if (device.getExternalAddress() != null && !device.getExternalAddress().isEmpty()) {
            address.setText(device.getExternalAddress());
        } else {
            address.setText(device.getUrl().getHost());
        }
        // Address entry is hidden whenever the central address is used, and validation below skips
        // it in that state.
        addressLayout.setVisibility(useCentralAddress.isChecked() ? View.GONE : View.VISIBLE);
    }

    /**
     * CheckBox initialization.
     */
    protected void setupCheckbox() {
        useCentralAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-evaluated on every click so the address row tracks the checkbox state.
                addressLayout.setVisibility(useCentralAddress.isChecked() ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Binds actions to buttons.
     */
    protected void setupButtons() {
        positiveBtn.setText(R.string.camlib_ok);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Invalid fields get inline errors and the dialog stays open.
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
     * Initialization of titles.
     */
    protected void setupTitles() {
        // Title and subtitle both embed the camera's one-based number.
        getDialog().setTitle(getString(R.string.camlib_public_data_explanation_title, Integer
                .toString(device.getNumber())));
        subtitle.setText(getString(R.string.camlib_public_data_explanation, Integer.toString(device
                .getNumber())));
    }

    /**
     * Passes cancel result to target fragment.
     * @param dialog DialogInterface
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }

    /**
     * Fields validation.
     * @return True for valid fields
     */
    private boolean validate() {
        boolean valid = true;

        // Only emptiness is checked here. The text is parsed as an int on success.
        if (port.getText().length() == 0) {
            port.setError(getString(R.string.camlib_error_empty));
            valid = false;
        }
        // The address is required only when the central address is not used.
        if (!useCentralAddress.isChecked() && address.getText().length() == 0) {
            address.setError(getString(R.string.camlib_error_empty));
            valid = false;
        }
        return valid;
    }

    /**
     * Passes result to target fragment and sends it camera position.
     */
    private void onValidationSucceeded() {
        getDialog().dismiss();

        device.setUseCentralAddress(useCentralAddress.isChecked());
        device.setExternalPort(Integer.parseInt(port.getText().toString()));
        // The address text is stored even when the central address is selected, so the entered
        // value survives a later switch back.
        device.setExternalAddress(address.getText().toString());

        Intent intent = new Intent();
        // Camera numbers start at 1 and positions at 0. For example, camera 3 is sent as position
        // 2.
        intent.putExtra(EXTRA_POSITION, device.getNumber() - 1);

        getDialog().dismiss();

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity
                .RESULT_OK, intent);
    }
}
