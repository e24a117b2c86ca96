package pl.bralelix.versacontrol.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.bralelix.versacontrol.PasswordHelper;
import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.at.CheckLatestVersionAT;
import pl.bralelix.onvifcamera.util.SubmitHelper;

import ru.noties.debug.Debug;

/**
 * Splash screen. It waits until the app object has a DAO and at least SPLASH_TIME has passed, then
 * shows the first-start password prompt, authorization or the main screen.
 */
@EActivity(R.layout.a_splash)
public class SplashActivity extends AppCompatActivity {

    /**
     * Minimum time the splash stays visible, in milliseconds.
     */
    private static final long SPLASH_TIME = 2000;
    private static final long REPEAT_READY_CHECK_TIME = 100;

    @App
    protected Versa app;
    @Extra
    protected String mac;

    @Pref
    protected Prefs_ prefs;

    @ViewById(R.id.tv_date)
    protected TextView compilationDateTV;

    @ViewById(R.id.tv_version)
    protected TextView versionTV;

    private long startTime;
    /**
     * Created while the activity is constructed, so it posts to the main thread, and every delayed
     * step below runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Set only by savePassword, so a password chosen during this launch is not asked for straight
     * away.
     */
    private boolean skipAuthorization = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startTime = System.currentTimeMillis();

        new CheckLatestVersionAT(SplashActivity.this).execute();

        waitTilAppReady(new Runnable() {
            @Override
            public void run() {
                // Computed once the app is ready, so time spent waiting for readiness counts
                // toward the splash duration.
                long sleepTime = calcSplashTimeLeft();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeNextAction();
                    }
                }, sleepTime);
            }
        });
    }

    private boolean isAppReady() {
        // Ready means both the injected app object and its DAO are present.
        return app != null && app.getDao() != null;
    }

    private void waitTilAppReady(final Runnable goNext) {
        // Polls every REPEAT_READY_CHECK_TIME ms, with no upper limit, until ready. goNext runs on
        // the main thread in both branches.
        if (!isAppReady()) {
            Debug.i("App is not ready yet, waiting %d ms to check again.", REPEAT_READY_CHECK_TIME);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitTilAppReady(goNext);
                }
            }, REPEAT_READY_CHECK_TIME);
        } else {
            goNext.run();
        }
    }

    private long calcSplashTimeLeft() {
        // For example, ready after 500 ms leaves 2000 - 500 = 1500 ms. Ready after 1950 ms leaves
        // 50, which is below 100 and becomes 0.
        long sleepTime = SPLASH_TIME - (System.currentTimeMillis() - startTime);

        // Remainders shorter than one poll interval are dropped. A negative value, when readiness
        // took longer than SPLASH_TIME, also ends up here.
        if (sleepTime < REPEAT_READY_CHECK_TIME) {
            sleepTime = 0;
        } else if (mac != null) {
            // no splash delay when started for a specific MAC
            sleepTime = 0;
        }

        return sleepTime;
    }

    @AfterViews
    @SuppressLint("SetTextI18n")
    protected void initCompilationDateAndVersion() {
        try {
            Date appCompilationDate = new Date(1562672906201L);
            // English locale keeps the digits and format independent of the device language.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            compilationDateTV.setText(df.format(appCompilationDate));
        } catch (Exception ignored) {}

        // set app version
        try {
            // If lookup fails, the version field keeps its layout default.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionTV.setText("v" + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {}
    }

    @AfterExtras
    protected void updateExtraInOnNewIntent() {
    }

    private void executeNextAction() {
        // This runs after a delay, so the activity may already be closing; in that case nothing
        // further is started.
        if (isFinishing()) {
            finish();
        } else if (prefs.firstStart().get()) {
            // Cleared before the prompt is shown, so the prompt appears only once, even if the
            // user leaves during it.
            prefs.edit().firstStart().put(false).apply();
            new AlertDialog.Builder(this)
                    .setMessage(R.string.password_enable)
                    .setPositiveButton(R.string.protect, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // However the password dialog closes, onDismiss calls
                            // executeNextAction again.
                            PasswordDialog.newInstance().show(getFragmentManager(), "password-dialog");
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // firstStart is now false, so this call goes to the routing branch.
                            executeNextAction();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            String screenToOpen = null;

            // Only these two actions are passed on. Any other action leads to the next screen with
            // a null action.
            if ("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL".equals(getIntent().getAction())) {
                screenToOpen = "pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL";
            } else if ("pl.bralelix.versacontrol.action.OPEN_SYSTEM_NOTIF".equals(getIntent().getAction())) {
                screenToOpen = "pl.bralelix.versacontrol.action.OPEN_SYSTEM_NOTIF";
            }

            if (prefs.passwordEnabled().get() && !skipAuthorization) {
                AuthorizationActivity_.intent(this)
                        .mac(mac)
                        .action(screenToOpen)
                        .start();
            } else {
                MainActivity_.intent(this)
                        .mac(mac)
                        .action(screenToOpen)
                        .start();
            }

            // The splash leaves the back stack once the next screen is started.
            finish();
        }
    }

    public static class PasswordDialog extends DialogFragment {

        private TextInputEditText passwordView;
        private TextInputEditText repeatView;
        private TextInputLayout passwordTIL;
        private TextInputLayout repeatTIL;
        private SplashActivity activity;

        public PasswordDialog() {
        }

        public static PasswordDialog newInstance() {
            return new PasswordDialog();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // The dialog works only when attached to SplashActivity, because it calls
                // savePassword and executeNextAction on it.
                this.activity = (SplashActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must be an instance of SplashActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            ViewGroup inner = (ViewGroup) LayoutInflater.from(builder.getContext())
                    .inflate(R.layout.d_password_conf, null);

            inner.findViewById(R.id.cb_protect).setVisibility(View.GONE);
            inner.findViewById(R.id.et_old_password).setVisibility(View.GONE);

            passwordView = (TextInputEditText) inner.findViewById(R.id.et_password);
            passwordTIL = (TextInputLayout) inner.findViewById(R.id.et_password_til);

            repeatView = (TextInputEditText) inner.findViewById(R.id.et_repeat);
            repeatTIL = (TextInputLayout) inner.findViewById(R.id.et_repeat_til);

            final AlertDialog dialog = builder
                    .setTitle(R.string.set_app_password)
                    .setView(inner)
                    .setPositiveButton(R.string.set, null)
                    .setNegativeButton(R.string.cancel, null)
                    .create();

            // validate before closing, so the dialog stays open on invalid input
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The button exists only after the dialog is shown. Replacing its listener
                    // here stops the default dismiss-on-click.
                    Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (validate()) {
                                onValidationSucceeded();
                            }
                        }
                    });
                }
            });

            // Back and outside taps cannot close it. Only Set, after validation, or Cancel can.
            setCancelable(false);
            SubmitHelper.submitByEnter(repeatView, dialog);
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Both Set and Cancel end here and continue the splash flow.
            activity.executeNextAction();
        }

        public boolean validate() {
            // The length and match checks use trimmed text. A password must have at least 6
            // characters after trimming.
            String password = passwordView.getText().toString().trim();
            String repeat = repeatView.getText().toString().trim();
            if (password.length() < 6) {
                passwordTIL.setError(getString(R.string.error_password_length));
                passwordView.requestFocus();
                return false;
            } else if (!password.equals(repeat)) {
                // The length rule passed, so any earlier length error is cleared.
                passwordTIL.setErrorEnabled(false);
                repeatTIL.setError(getString(R.string.error_repeat_not_match));
                repeatView.requestFocus();
                return false;
            } else {
                repeatTIL.setErrorEnabled(false);
                return true;
            }
        }

        public void onValidationSucceeded() {
            activity.savePassword(passwordView.getText().toString());
            dismiss();
        }
    }

    public void savePassword(String password) {
        // A new salt is made on every save. The salt and hash go out in a single apply, so they
        // stay paired.
        String salt = PasswordHelper.generateSalt();
        String passwordHash = PasswordHelper.generateHash(password, salt);

        prefs.edit().salt().put(salt).password().put(passwordHash).apply();
        Toast.makeText(this, R.string.password_protection, Toast.LENGTH_SHORT).show();
        skipAuthorization = true;
    }

}
