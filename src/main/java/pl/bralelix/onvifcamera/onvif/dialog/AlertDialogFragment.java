/*
 * Shows a single message, taken from the fragment arguments under MESSAGE, with an OK button. Only
 * cancellation, not the OK button, reports back to the target fragment, and it does so with
 * RESULT_CANCELED and no data.
 */
package pl.bralelix.onvifcamera.onvif.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import pl.bralelix.onvifcamera.R;

/**
 * Alert dialog for info, warning and error messages.
 */
public class AlertDialogFragment extends AppCompatDialogFragment {

    public static final String MESSAGE = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg = getArguments().getString(MESSAGE);

        // The OK button has a null listener, so pressing it just dismisses the dialog. Dismissal
        // does not go through onCancel, so no result is sent.
        return new AlertDialog.Builder(getContext())
            .setMessage(msg)
            .setPositiveButton(R.string.camlib_ok, null)
            .create();
    }

    @Override
    public void onCancel(DialogInterface di) {
        super.onCancel(di);

        // Requires a target fragment to have been set when the dialog was shown; otherwise this
        // call fails.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }
}
