/*
 * Switch preference that turns password protection on or off through dialogs instead of a plain
 * toggle. A click opens the enable dialog when the switch is off and the disable dialog when it is
 * on. After each dialog is shown, its OK button is rewired so that failed validation keeps the
 * dialog open with an error. Enabling keeps the typed password in newPassword, where the change
 * listener can read it through getNewPassword. Disabling compares the salted hash of the typed
 * password with the hash stored in default shared preferences, so setSalt must supply the salt
 * that hash was made with.
 */
package pl.bralelix.versacontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.bralelix.onvifcamera.util.SubmitHelper;

/**
 * PasswordPreference element for setting a new password and confirming the old one.
 */
public class PasswordPreference extends SwitchPreference {

    private Context context;

    /**
     * Stays empty until setSalt is called; the disable check hashes the typed password with this
     * value.
     */
    private String salt;

    /**
     * Views of whichever dialog was built last; the validate methods read these fields rather than
     * taking parameters.
     */
    private TextInputEditText passwordView, repeatView, oldView;
    private TextInputLayout passwordTIL, repeatTIL, oldTIL;

    /**
     * Null until an enable dialog passes validation; disabling does not clear it.
     */
    private String newPassword;

    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        salt = "";
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    @Override
    protected void onClick() {
        // The current state picks the direction. setChecked is called only from the dialogs after
        // validation and listener approval, so a tap alone never flips the switch.
        if (!isChecked()) {
            enablePasswordProtection();
        } else {
            disablePasswordProtection();
        }
    }

    /**
     * Initializes the component for enabling the password protection
     */
    private void enablePasswordProtection() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        ViewGroup dialogView = (ViewGroup) LayoutInflater.from(builder.getContext())
                .inflate(R.layout.d_password_enable, null);

        passwordView = (TextInputEditText) dialogView.findViewById(R.id.et_password_new);
        passwordTIL = (TextInputLayout) dialogView.findViewById(R.id.et_password_new_til);

        repeatView = (TextInputEditText) dialogView.findViewById(R.id.et_repeat_new);
        repeatTIL = (TextInputLayout) dialogView.findViewById(R.id.et_repeat_new_til);

        // The positive button gets a null listener here, and the real one is attached in onShow,
        // because the buttons exist only once the dialog is shown and a builder listener would
        // dismiss the dialog on every click.
        final AlertDialog enablePasswordDialog = builder.setTitle(R.string.pref_password).setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, null)
                .create();

        enablePasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                enablePasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // newPassword is set before callChangeListener(true), so the
                                // listener can fetch it; if the listener returns false, the switch
                                // stays off and the dialog stays open.
                                if (validate()) {
                                    newPassword = passwordView.getText().toString();
                                    if (callChangeListener(true)) {
                                        setChecked(true);
                                        enablePasswordDialog.dismiss();
                                    }
                                }
                            }
                        });
            }
        });
        SubmitHelper.submitByEnter(repeatView, enablePasswordDialog);
        enablePasswordDialog.show();
    }

    /**
     * Initializes the component for disabling the password protection
     */
    private void disablePasswordProtection() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        ViewGroup dialogView = (ViewGroup) LayoutInflater.from(builder.getContext())
                .inflate(R.layout.d_password_disable, null);
        oldView = (TextInputEditText) dialogView.findViewById(R.id.old_password);
        oldTIL = (TextInputLayout) dialogView.findViewById(R.id.old_password_til);


        final AlertDialog disablePasswordDialog = builder.setTitle(R.string.pref_password).setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, null)
                .create();

        disablePasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                disablePasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Short-circuit: the listener is asked only after the password
                                // checks out, and a false from either keeps the dialog open and
                                // the switch on.
                                if (validateDisablePassword() && callChangeListener(false)) {
                                    setChecked(false);
                                    disablePasswordDialog.dismiss();
                                }
                            }
                        });
            }
        });
        SubmitHelper.submitByEnter(oldView, disablePasswordDialog);
        disablePasswordDialog.show();
    }

    /**
     * Validating the passwords written in the enable password protection dialog. The repeated one
     * must be the same and both must have at least the minimum length defined in the
     * configuration parameters.
     *
     * @return true if the passwords meet the requirements
     */
    private boolean validate() {

        // Both values are trimmed before checking, so surrounding spaces don't count toward
        // Config.PASSWORD_LENGTH_MIN of 6; e.g. " abc12 " trims to 5 characters and fails.
        String pass1 = passwordView.getText().toString().trim();
        String pass2 = repeatView.getText().toString().trim();

        if (pass1.length() < Config.PASSWORD_LENGTH_MIN) {
            passwordTIL.setError(context.getString(R.string.error_password_length));
            passwordView.requestFocus();
            return false;
        } else if (!pass1.equals(pass2)) {
            // Once the length passes, this clears the first field's error left by an earlier
            // attempt before the mismatch error is shown.
            passwordTIL.setErrorEnabled(false);
            repeatTIL.setError(context.getString(R.string.error_repeat_not_match));
            repeatView.requestFocus();
            return false;
        } else {
            // Clears a mismatch error left from an earlier attempt.
            repeatTIL.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * Validating the password written in the disable password protection dialog. Password must meet
     * the minimum length defined in the configuration parameters and match the stored hash.
     *
     * @return true if the password meet the requirements
     */
    private boolean validateDisablePassword() {

        String passwordToValidate = oldView.getText().toString().trim();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored hash is read at check time, under the key taken from
        // R.string.preference_key_password.
        String passwordHash = preferences.getString(context.getString(R.string.preference_key_password), "");

        // The length check comes first, so a too-short entry reports the length error and is never
        // hashed.
        if (passwordToValidate.length() < Config.PASSWORD_LENGTH_MIN) {
            oldTIL.setError(context.getString(R.string.error_password_length));
            oldView.requestFocus();
            return false;
        } else if (!passwordHash.equals(PasswordHelper.generateHash(passwordToValidate, salt))) {
            oldTIL.setError(context.getString(R.string.error_password_wrong));
            oldView.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    public String getNewPassword() {
        return newPassword;
    }
}
