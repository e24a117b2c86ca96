/*
 * Asks for a backup password and reports it to the fragment that opened the dialog. The title
 * comes from a fragment argument. A Saripaar Validator made in onCreate checks the password field
 * when OK is pressed. A valid entry dismisses the dialog and sends the trimmed password to the
 * target fragment's onActivityResult with RESULT_OK. Cancel sends RESULT_CANCELED with no data.
 * Both buttons call getTargetFragment(), so a target fragment must be set before the dialog is
 * shown.
 */
package pl.bralelix.versacontrol.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.Button;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.R;
import pl.bralelix.onvifcamera.util.SubmitHelper;

@EFragment(R.layout.d_backup_password)
public class BackupPasswordDialog extends AppCompatDialogFragment implements Validator.ValidationListener {
    /**
     * String resource id used as the dialog title; onCreateDialog reads it.
     */
    @FragmentArg
    protected int titleRes;

    @ViewById(R.id.bt_positive)
    protected Button positiveBtn;
    @ViewById(R.id.bt_negative)
    protected Button negativeBtn;
    /**
     * The validation rule: at least six characters.
     */
    @Password(min = 6)
    @ViewById(R.id.et_password)
    protected TextInputEditText passwordET;
    @ViewById(R.id.til_password)
    protected TextInputLayout passwordTIL;

    public static final String EXTRA_PASSWORD = "password";

    private Validator validator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before the views exist, so the OK listener set up in setupButtons always
        // finds it.
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(titleRes);
        return dialog;
    }

    /**
     * Runs once the views are bound. OK goes through validation rather than straight to a result,
     * so the length rule gates every confirmation.
     */
    @AfterViews
    protected void setupButtons() {
        positiveBtn.setText(R.string.ok);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validator.validate();
            }
        });
        negativeBtn.setText(R.string.cancel);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // The data Intent is null here, so the receiver must check the result code before
                // it reads EXTRA_PASSWORD.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });
        SubmitHelper.submitByEnter(passwordET, positiveBtn);
    }

    @Override
    public void onValidationSucceeded() {
        dismiss();
        Intent data = new Intent();
        // Leading and trailing spaces are removed from the value sent back under EXTRA_PASSWORD.
        data.putExtra(EXTRA_PASSWORD, passwordET.getText().toString().trim());
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // One fixed message is shown whichever rule failed; the errors list is not read.
        passwordTIL.setError(getString(R.string.error_password_length));
    }
}
