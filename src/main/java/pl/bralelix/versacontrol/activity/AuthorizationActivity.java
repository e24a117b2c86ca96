/*
 * Password screen. It hashes the typed text with the stored salt through PasswordHelper and
 * compares the result with the stored hash. A match opens MainActivity, forwarding the mac extra
 * and, for two recognised intent actions, the same action. A wrong non-empty entry is counted, and
 * the third one persists displayPasswordReset and offers a reset dialog. That flag also shows the
 * reset button on later launches and starts the count at 2, so one more failure brings the dialog
 * back. A confirmed reset wipes all app data and restarts at the splash screen.
 */
package pl.bralelix.versacontrol.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.bralelix.versacontrol.PasswordHelper;
import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.onvifcamera.util.SubmitHelper;

@EActivity(R.layout.a_authorization)
public class AuthorizationActivity extends AppCompatActivity {

    @ViewById(R.id.et_password)
    protected TextInputEditText passwordET;

    @ViewById(R.id.til_password)
    protected TextInputLayout passwordTIL;

    @ViewById(R.id.bt_login)
    protected Button loginBtn;

    @ViewById(R.id.bt_reset)
    protected Button resetBtn;

    @App
    protected Versa app;

    @Pref
    protected Prefs_ prefs;

    /**
     * Forwarded unchanged to MainActivity. It stays null if no intent so far has carried this
     * extra.
     */
    @Extra
    protected String mac;

    /**
     * Counts wrong non-empty attempts for this activity instance only. Just the
     * displayPasswordReset flag survives a restart.
     */
    private int failedAttempts = 0;

    @AfterViews
    protected void initResetOptions() {
        // The reset button stays hidden unless an earlier third failure set the flag. When it
        // shows, the count starts at 2, so the next wrong password reaches 3.
        if (!prefs.displayPasswordReset().get()) {
            resetBtn.setVisibility(View.GONE);
        } else {
            failedAttempts = 2;
        }
    }

    @AfterViews
    protected void enableSubmitByEnter() {
        // Needs both views bound, which is why it runs as an @AfterViews method.
        SubmitHelper.submitByEnter(passwordET, loginBtn);
    }

    @Click(R.id.bt_login)
    protected void onLoginClick() {
        //check password
        String salt = prefs.salt().get();
        String dataPassword = prefs.password().get();
        // The entered text is hashed and compared by string equality with the stored hash. The
        // plain text is not stored here.
        if (dataPassword.equals(PasswordHelper.generateHash(passwordET.getText().toString(), salt))) {
            if (prefs.displayPasswordReset().get()) {
                // A successful login clears the flag, so the next launch hides the button and
                // counts from 0.
                prefs.edit().displayPasswordReset().put(false).apply();
            }
            continueToMainActivity();
        } else {
            // display reset dialog after 3 wrong password attempts
            if(passwordET.getText().length() > 0) {
                // An empty submission still shows the error, but it is not counted.
                failedAttempts++;
                // Only exactly 3 triggers the dialog. It cannot be cancelled, and both its buttons
                // lead away from this screen, so the count is never tested past 3.
                if (failedAttempts == 3) {
                    // Saved before the dialog appears, so even if the app is killed now, the next
                    // launch shows the reset button and starts the count at 2.
                    prefs.edit().displayPasswordReset().put(true).apply();
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.failed_login_title)
                            .setMessage(R.string.failed_login)
                            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            })
                            .setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Passes true, so cancelling the confirmation also closes this
                                    // screen rather than returning to the form.
                                    showResetAlert(true);
                                }
                            })
                            .show();
                }
            }

            // display error
            passwordET.setText("");
            // Runs for every failure, including the third, under the dialog.
            passwordTIL.setError(getString(R.string.error_password_wrong));
        }
    }

    @Click(R.id.bt_reset)
    protected void onResetClick() {
        // Passes false, so cancelling a reset started from the button simply returns to the login
        // form.
        showResetAlert(false);
    }

    private void showResetAlert(final boolean finishIfCanceled) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.reset_confirmation_title)
                .setMessage(R.string.reset_confirmation)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (finishIfCanceled) {
                            finish();
                        }
                    }
                })
                .setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        resetAndRestart();
                    }
                })
                .show();
    }

    private void continueToMainActivity() {
        // get action from current intent
        String action = null;
        // Only these two actions are forwarded. Any other action, or none, passes null to
        // MainActivity.
        if("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL".equals(getIntent().getAction())){
            action = "pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL";
        }else{
            if("pl.bralelix.versacontrol.action.OPEN_SYSTEM_NOTIF".equals(getIntent().getAction())){
                action = "pl.bralelix.versacontrol.action.OPEN_SYSTEM_NOTIF";
            }
        }

        MainActivity_.intent(this)
                .mac(mac)
                .action(action)
                .start();
        // Finished, so pressing back from MainActivity does not return to the password prompt.
        finish();
    }

    private void resetAndRestart() {
        // Wipes preferences and the database first. After this, firstStart reads true again and no
        // password is stored.
        app.clearAllData();

        // Starts the splash screen in a new task. If one is already running in the task, the
        // activities above it are closed. This screen then finishes.
        SplashActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        finish();
    }

    @AfterExtras
    protected void updateExtraInOnNewIntent() {
        // nothing to refresh when extras are injected
    }
}
