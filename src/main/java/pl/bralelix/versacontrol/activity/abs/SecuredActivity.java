/*
 * Base activity that guards the app behind an optional password. When the password preference is
 * on, checkAppPassword shows a non-cancelable dialog. The typed text is hashed with the stored
 * salt and compared with the stored hash. A match closes the dialog and runs any code deferred
 * through whenAppUnlocked. The cancel button, or the dismissal of a notice shown after the third
 * wrong entry, restarts MainActivity in a cleared task with its exit flag set.
 */
package pl.bralelix.versacontrol.activity.abs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.bralelix.versacontrol.PasswordHelper;
import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.activity.MainActivity_;
import pl.bralelix.onvifcamera.util.SubmitHelper;

@EActivity
public abstract class SecuredActivity extends AppCompatActivity {
    @Pref
    protected Prefs_ prefs;
    /**
     * Set when the password dialog appears and cleared only on a correct password.
     */
    public boolean appBlock = false;

    /**
     * Counts wrong entries since the last success and is reset only on success.
     */
    private int failedAttempts;
    /**
     * Prevents a second dialog from being stacked and tells whenAppUnlocked to defer its code.
     */
    private boolean appPasswordDialogShown;
    private Runnable afterAppPasswordCheckCallback;

    /**
     * Runs the code at once when no password dialog is up, otherwise stores it to run after a
     * correct password. Only one deferred callback is kept, so a second call while locked replaces
     * the first.
     */
    protected void whenAppUnlocked(Runnable delayedCode) {
        if(appPasswordDialogShown){
            afterAppPasswordCheckCallback = delayedCode;
        }else{
            delayedCode.run();
        }
    }

    public void checkAppPassword() {
        if (prefs.passwordEnabled().get() && !appPasswordDialogShown) {
            appPasswordDialogShown = true;
            createPasswordDialog().show();
        }
    }

    private void exitApp() {
        // Starts MainActivity with flags that clear the current task, passing its exitApp extra as
        // true.
        MainActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK).exitApp(true).start();
    }

    protected final AlertDialog createPasswordDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        ViewGroup layout = (ViewGroup) LayoutInflater.from(alertDialogBuilder.getContext()).inflate(R.layout.d_password, null);
        final TextInputEditText passwordET = layout.findViewById(R.id.et_password);
        final TextInputLayout passwordTIL = layout.findViewById(R.id.et_password_til);
        final AlertDialog passwordDialog = alertDialogBuilder
                .setTitle(R.string.unlock_app)
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitApp();
                    }
                })
                .setPositiveButton(R.string.ok, null)
                .create();

        // The positive button gets a null listener above and is wired here after showing, because
        // a listener set through the builder would close the dialog on every click. The button's
        // own click listener keeps the dialog open after a wrong entry.
        passwordDialog.setOnShowListener(new AlertDialog.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                appBlock = true;
                Button submitBTN = passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                submitBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean ok = true;

                        String salt = prefs.salt().get();
                        // Compares the stored hash with the hash of the typed text and the stored
                        // salt.
                        if (!prefs.password().get().equals(PasswordHelper.generateHash(passwordET.getText().toString(), salt))) {
                            ok = false;
                        }

                        if (ok) {
                            passwordDialog.dismiss();
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(passwordET.getWindowToken(), 0);
                            appPasswordDialogShown = false;
                            appBlock = false;
                            failedAttempts = 0;

                            if(afterAppPasswordCheckCallback != null){
                                afterAppPasswordCheckCallback.run();
                                afterAppPasswordCheckCallback = null;
                            }
                        } else {
                            // Only the third consecutive miss ends the attempt. For example, after
                            // two wrong entries the counter is 2, and the next one makes it 3 and
                            // replaces the dialog with the failure notice.
                            failedAttempts++;
                            // handle failed attempts
                            if (failedAttempts == 3) {
                                passwordDialog.dismiss();
                                new AlertDialog.Builder(SecuredActivity.this)
                                        .setMessage(R.string.unlock_failed)
                                        .setPositiveButton(R.string.ok, null)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(final DialogInterface dialogInterface) {
                                                // Cleared before leaving so that a later
                                                // checkAppPassword can show the dialog again.
                                                appPasswordDialogShown = false;
                                                exitApp();
                                            }
                                        })
                                        .show();
                            } else {
                                // Below three misses the field is emptied and an error is shown
                                // under it, while the dialog stays open.
                                passwordET.setText("");
                                passwordTIL.setError(SecuredActivity.this.getString(R.string.error_password_wrong));
                            }
                        }
                    }
                });
            }
        });
        SubmitHelper.submitByEnter(passwordET, passwordDialog);
        return passwordDialog;
    }

}
