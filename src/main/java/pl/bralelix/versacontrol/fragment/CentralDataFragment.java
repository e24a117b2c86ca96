/*
 * Provides the form for a central's name, MAC address, code, user code and icon, keeping a shared
 * Central object in step with the fields as the user types. It gets that Central from the host
 * activity in onCreate and reports success back to it once validate passes every check. For a
 * central that already has an id, the stored code and user are shown as asterisk placeholders, and
 * any field left blank falls back to the stored value. The fields can also be filled by scanning a
 * QR code and then going through a password dialog. A step-by-step TourGuide intro walks through
 * the form once, tracked by a preference flag.
 */
package pl.bralelix.versacontrol.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.Gson;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.apache.commons.lang3.StringUtils;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.activity.CentralDataProvider;
import pl.bralelix.versacontrol.activity.CreateCentralActivity;
import pl.bralelix.versacontrol.activity.QRCodeScannerActivity_;
import pl.bralelix.versacontrol.backup.QRCentralData;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.CentralDao;
import pl.bralelix.versacontrol.fragment.dialog.QrCodePasswordDialog_;
import pl.bralelix.versacontrol.util.IntroUtils;
import pl.bralelix.versacontrol.util.MaskedWatcher;
import pl.bralelix.onvifcamera.util.NewValueWatcher;
import pl.bralelix.versacontrol.util.RemovingToEndWatcher;
import pl.bralelix.onvifcamera.util.SubmitHelper;

import ru.noties.debug.Debug;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * The host activity must implement both CentralDataProvider and
 * OnCentralDataValidationSuceededListener, because onAttach casts to both.
 */
@EFragment(R.layout.f_manage_centraldata)
public class CentralDataFragment extends Fragment {

    @ViewById(R.id.til_name)
    protected TextInputLayout nameTIL;

    @ViewById(R.id.til_mac)
    protected TextInputLayout macTIL;

    @ViewById(R.id.til_code)
    protected TextInputLayout codeTIL;

    @ViewById(R.id.til_user)
    protected TextInputLayout userTIL;

    @ViewById(R.id.et_name)
    protected TextInputEditText nameET;

    @ViewById(R.id.et_mac)
    protected TextInputEditText macET;

    @ViewById(R.id.et_code)
    protected TextInputEditText codeET;

    @ViewById(R.id.et_user)
    protected TextInputEditText userET;

    @ViewById(R.id.ll_icons)
    protected ViewGroup icons;

    @ViewById(R.id.ll_central_data)
    protected ViewGroup centralData;

    @Pref
    protected Prefs_ prefs;

    @App
    protected Versa app;

    @SystemService
    protected InputMethodManager inputMethodManager;

    /**
     * Called by validate only when all four fields pass their checks.
     */
    public interface OnCentralDataValidationSuceededListener {
        void onCentralDataValidationSuceeded();
    }

    private static final int QRCODE_SCANNER = 1;
    private static final int QRCODE_PASSWORD = 2;

    private OnCentralDataValidationSuceededListener validationSuceededListener;
    private CentralDataProvider centralDataProvider;
    private Central central;

    /**
     * Stored code and user of an existing central. They stay empty for a new central, and every
     * placeholder and fallback branch checks for that emptiness.
     */
    private String defCode = "";
    private String defUser = "";

    /**
     * Groups the code as eight pairs of hex digits split by spaces, so a well-formed code is 23
     * characters long.
     */
    private TextWatcher codeFormatTextWatcher = new MaskedWatcher("HH HH HH HH HH HH HH HH");
    /**
     * Groups the MAC address as six pairs split by colons, so a well-formed MAC is 17 characters
     * long.
     */
    private TextWatcher macFormatTextWatcher = new MaskedWatcher("HH:HH:HH:HH:HH:HH");
    private TourGuide mTutorialHandler;
    /**
     * Overlay view taken from CreateCentralActivity; the intro shows it while it runs and hides it
     * when the intro ends.
     */
    private View parentBlockingView;
    /**
     * Shared by every listener that onIntroClickListener creates. It picks which intro step plays
     * next and goes up by one on each overlay click.
     */
    private int introStep = 0;
    private TourGuide mDismissTutorialHandler;

    /**
     * Rethrows a failed cast with a message that names both interfaces the activity has to
     * implement.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            centralDataProvider = (CentralDataProvider) activity;
            validationSuceededListener = (OnCentralDataValidationSuceededListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CentralDataProvider and OnCentralDataValidationSuceededListener");
        }
    }

    /**
     * Needs onAttach to have run first so that centralDataProvider is set. An id that is not null
     * marks a central already saved, and only in that case are the stored code and user kept as
     * defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        central = centralDataProvider.getCentral();
        if (central.getId() != null) {
            defCode = central.getCode();
            defUser = central.getUser();
        }
    }

    /**
     * Saved across recreation. It records whether the user has already cleared the placeholder, so
     * a later focus does not wipe what they typed.
     */
    @InstanceState
    protected boolean codeEdited = false;

    @InstanceState
    protected boolean userEdited = false;

    @AfterViews
    protected void setupView() {

        // Placeholder that keeps the 23-character code layout, so verifyCentralCode accepts it
        // while the actual code stays hidden.
        String defaultFormattedCode = "** ** ** ** ** ** ** **";
        Long id = central.getId();
        // For an existing central the code and user start as asterisk placeholders. The mask is
        // attached only for a new central, so it never reformats the asterisks.
        if (id != null) {
            codeET.setText(defaultFormattedCode);
            userET.setText(StringUtils.rightPad("", defUser.length(), "*"));
        } else {
            codeET.addTextChangedListener(codeFormatTextWatcher);
        }

        nameET.clearFocus();

        // Name and MAC are checked when focus leaves the field, which gives an error before the
        // user submits.
        nameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && nameET != null) {
                    verifyCentralName(nameET.getText().toString().trim());
                }
            }
        });

        macET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && macET != null) {
                    verifyCentralMac(macET.getText().toString().trim().replace("-", ""));
                }
            }
        });

        // On the first focus the placeholder is cleared and the mask is attached. When focus
        // leaves an empty field of an existing central, the mask is removed and the placeholder
        // comes back, so the stored code is kept.
        codeET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !codeEdited) {
                    codeEdited = true;
                    codeET.setText("");
                    codeET.addTextChangedListener(codeFormatTextWatcher);
                } else if (hasFocus && codeEdited) {
                    codeET.addTextChangedListener(codeFormatTextWatcher);
                } else if (!hasFocus && codeET != null) {
                    // With a stored code and an empty field, the placeholder is put back and no
                    // check runs, because a blank means "keep the stored code".
                    if (!defCode.isEmpty() && codeET.getText().toString().isEmpty()) {
                        codeEdited = false;
                        codeET.removeTextChangedListener(codeFormatTextWatcher);
                        codeET.setText(defaultFormattedCode);
                    } else {
                        verifyCentralCode(codeET.getText().toString().trim());
                    }
                }
            }
        });

        // Behaves like the code listener but with no mask. For example, a stored user "1234" shows
        // as "****", is cleared on first focus, and comes back as "****" if the field is left
        // empty.
        userET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !userEdited) {
                    userEdited = true;
                    userET.setText("");
                } else if (!hasFocus && userET != null) {
                    if (!defUser.isEmpty() && userET.getText().toString().isEmpty()) {
                        userEdited = false;
                        userET.setText(StringUtils.rightPad("", defUser.length(), "*"));
                    } else {
                        verifyCentralUser(userET.getText().toString().trim());
                    }
                }
            }
        });

        // Each field gets several watchers, and the mask is added after RemovingToEndWatcher.
        macET.addTextChangedListener(new RemovingToEndWatcher());
        codeET.addTextChangedListener(new RemovingToEndWatcher());

        macET.addTextChangedListener(macFormatTextWatcher);

        // Keeps the Central in step with what is typed, so whatever the host activity reads from
        // the provider shows the current form values.
        nameET.addTextChangedListener(new NewValueWatcher() {

            @Override
            public void onNewValue(String value) {
                value = value.trim();
                central.setName(value);
            }

        });

        // Only hex digits are kept, in upper case. For example, "0a:1b:2c:3d:4e:5f" is stored as
        // "0A1B2C3D4E5F".
        macET.addTextChangedListener(new NewValueWatcher() {

            @Override
            public void onNewValue(String value) {
                value = value.toUpperCase(Locale.getDefault());
                value = value.replaceAll("[^A-F0-9]", "");
                central.setMac(value);
            }
        });

        // Stripping non-hex characters turns the placeholder "** ** ..." into an empty string,
        // which falls back to defCode. Showing the placeholder therefore leaves the stored code on
        // the Central.
        codeET.addTextChangedListener(new NewValueWatcher() {

            @Override
            public void onNewValue(String value) {
                value = value.toUpperCase(Locale.getDefault());
                value = value.replaceAll("[^A-F0-9]", "");
                if (value.isEmpty()) {
                    value = defCode;
                }
                central.setCode(value);
            }
        });

        // Only digits are kept. A placeholder such as "****" becomes empty, and the stored user is
        // kept.
        userET.addTextChangedListener(new NewValueWatcher() {

            @Override
            public void onNewValue(String value) {
                value = value.toUpperCase(Locale.getDefault());
                value = value.replaceAll("[^0-9]", "");
                if (value.isEmpty()) {
                    value = defUser;
                }
                central.setUser(value);
            }
        });

        // Pressing enter in the last field closes the keyboard and runs the full validation, the
        // same as a submit.
        SubmitHelper.submitByEnter(userET, new Runnable() {
            @Override
            public void run() {
                clearFocus();
                hideKeyboard();
                validate();
            }
        });

        // The fields are filled only after the watchers are attached, so these first values also
        // go through the mask and the watchers that update the Central. Values equal to the stored
        // defaults are shown as placeholders instead.
        nameET.setText(central.getName());
        macET.setText(central.getMac());
        codeET.setText((!defCode.isEmpty() && defCode.equals(central.getCode())) ? defaultFormattedCode : central
                .getCode());
        userET.setText((!defUser.isEmpty() && defUser.equals(central.getUser())) ? StringUtils.rightPad("",
                defUser.length(), "*") : central.getUser());

        ((ImageButton) icons.findViewWithTag(String.valueOf(central.getIcon())))
                .setImageDrawable(getResources().obtainTypedArray(R.array.central_icons_blue_36dp).getDrawable(
                        central.getIcon()));
    }

    /**
     * @param name to validate.
     */
    public boolean verifyCentralName(String name) {
        // Checks run in order: empty, longer than 24 characters, then already used by another
        // central. Only the first failure is shown, and passing all three clears the error.
        if (name.isEmpty()) {
            nameTIL.setError(getString(R.string.error_empty));
            return false;
        } else if (name.length() > 24) {
            nameTIL.setError(getString(R.string.error_data));
            return false;
        } else if (getTakenNames().contains(name)) {
            nameTIL.setError(getString(R.string.error_taken_name_device));
            return false;
        } else {
            nameTIL.setErrorEnabled(false);
            return true;
        }

    }

    /**
     * @param mac address to validate.
     */
    public boolean verifyCentralMac(String mac) {
        // Expects the colon form, so 12 hex digits plus 5 colons give 17 characters. The duplicate
        // check compares against the other centrals' MACs rebuilt with colons.
        if (mac.isEmpty()) {
            macTIL.setError(getString(R.string.error_empty));
            return false;
        } else if (mac.length() != 17) {
            macTIL.setError(getString(R.string.error_data));
            return false;
        } else if (getTakenMacs().contains(mac)) {
            macTIL.setError(getString(R.string.error_taken_device));
            return false;
        } else {
            macTIL.setErrorEnabled(false);
            return true;
        }

    }

    /**
     * @param code to validate.
     */
    public boolean verifyCentralCode(String code) {
        // An empty field is valid when a stored code exists, because the watcher then falls back
        // to defCode.
        if (code.isEmpty() && !defCode.isEmpty()) {
            codeTIL.setErrorEnabled(false);
            return true;
        } else if (code.isEmpty()) {
            codeTIL.setError(getString(R.string.error_empty));
            return false;
        } else if (code.length() != 23) { // 8 groups of 2 hex digits + 7
            // spaces
            codeTIL.setError(getString(R.string.error_data));
            return false;
        } else {
            codeTIL.setErrorEnabled(false);
            return true;
        }

    }

    /**
     * @param user code to validate.
     */
    public boolean verifyCentralUser(String user) {
        // Same empty-means-stored rule as the code check. Otherwise the user code must be 4 to 8
        // characters long.
        if (user.isEmpty() && !defUser.isEmpty()) {
            userTIL.setErrorEnabled(false);
            return true;
        } else if (user.isEmpty()) {
            userTIL.setError(getString(R.string.error_empty));
            return false;
        } else if (user.length() < 4 || user.length() > 8) {
            userTIL.setError(getString(R.string.error_data));
            return false;
        } else {
            userTIL.setErrorEnabled(false);
            return true;
        }

    }

    /**
     * getCurrentFocus can return null when no view has focus. The exception that follows is caught
     * and only logged.
     */
    public void hideKeyboard() {
        try {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            Debug.i("No access to keyboard.");
        }
    }

    /**
     * Each icon button's tag is its icon index, and that index is used both to find the button and
     * as its position in the drawable arrays.
     */
    @Click({ R.id.btn_castle, R.id.btn_warehouse, R.id.btn_garden, R.id.btn_mobile })
    protected void onIconClick(View v) {
        ((ImageButton) icons.findViewWithTag(String.valueOf(central.getIcon())))
                .setImageDrawable(getResources().obtainTypedArray(R.array.central_icons_lightgrey_36dp).getDrawable(
                        central.getIcon()));

        // The previous icon is turned grey before the index changes, because that lookup uses the
        // old index.
        central.setIcon(Integer.parseInt(v.getTag().toString()));

        ((ImageButton) v).setImageDrawable(getResources().obtainTypedArray(R.array.central_icons_blue_36dp).getDrawable(
                central.getIcon()));
    }

    public void onValidationSucceeded() {
        validationSuceededListener.onCentralDataValidationSuceeded();
    }

    /**
     * All four checks run first so that each field shows its own error. Focus then goes to the
     * first failing field in form order, and the listener is called only when none fail.
     */
    public void validate() {
        boolean nameValidation = verifyCentralName(nameET.getText().toString().trim());
        boolean macValidation = verifyCentralMac(macET.getText().toString().trim());
        boolean codeValidation = verifyCentralCode(codeET.getText().toString().trim());
        boolean userValidation = verifyCentralUser(userET.getText().toString().trim());

        if (!nameValidation) {
            nameET.requestFocus();
        } else if (!macValidation) {
            macET.requestFocus();
        } else if (!codeValidation) {
            codeET.requestFocus();
        } else if (!userValidation) {
            userET.requestFocus();
        } else {
            onValidationSucceeded();
        }
    }

    /**
     * Names come from the other centrals, so a central being edited does not clash with its own
     * name.
     */
    private ArrayList<String> getTakenNames() {
        ArrayList<String> result = new ArrayList<>();
        List<Central> centrals = getOtherCentrals();
        for (Central c : centrals) {
            result.add(c.getName());
        }
        return result;
    }

    /**
     * Stored MACs are bare hex digits, so each one is rebuilt with colons to match the form's
     * text.
     */
    private ArrayList<String> getTakenMacs() {
        ArrayList<String> result = new ArrayList<>();
        List<Central> centrals = getOtherCentrals();
        for (Central c : centrals) {
            // e.g. 0A1B2C3D4E5F -> 0A:1B:2C:3D:4E:5F
            String formattedMac = c.getMac().replaceAll("(.{2}(?=.))", "$1:");
            result.add(formattedMac);
        }
        return result;
    }

    /**
     * Reads every central from the DAO. For a new central with no id, the result contains all of
     * them.
     */
    private List<Central> getOtherCentrals() {
        QueryBuilder<Central> qb = app.getDao().getCentralDao().queryBuilder();
        if (central.getId() != null) {
            // skip the central being edited
            qb.where(CentralDao.Properties.Id.notEq(central.getId()));
        }
        return qb.list();
    }

    /**
     * The result comes back through onQRCodeScanningResult.
     */
    public void qrCodeButtonClicked() {
        QRCodeScannerActivity_.intent(this).startForResult(QRCODE_SCANNER);
    }

    /**
     * The keyboard is hidden and each field loses focus, which fires the focus listeners and their
     * per-field checks. Any exception, such as a null focus, is logged and the rest of the steps
     * are skipped.
     */
    public void clearFocus() {
        try {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            nameET.clearFocus();
            macET.clearFocus();
            codeET.clearFocus();
            userET.clearFocus();
        } catch (Exception e) {
            Debug.i("Clearing focus exception.");
        }
    }

    /**
     * RESULT_OK moves on to the password dialog with the scanned text. RESULT_FIRST_USER shows the
     * failure dialog, and any other result code, such as a cancel, does nothing.
     */
    @OnActivityResult(QRCODE_SCANNER)
    protected void onQRCodeScanningResult(int resultCode, @OnActivityResult.Extra("central data") String data) {
        if (resultCode == Activity.RESULT_OK) {
            showQRCodePassowordDialog(data);
        } else if (resultCode == Activity.RESULT_FIRST_USER) {
            showQRCodeScanningFailedDialog();
        }
    }

    /**
     * The dialog only informs the user. Its button just closes it.
     */
    protected void showQRCodeScanningFailedDialog() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.qr_scan_failed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nop
                    }
                }).show();
    }

    protected void showQRCodePassowordDialog(String data) {
        DialogFragment exportDialog = QrCodePasswordDialog_.builder().qrcodeData(data).titleRes(R.string.qr_export_protection)
                .build();
        // Making this fragment the target with QRCODE_PASSWORD sends the dialog's result to
        // onImportPassword.
        exportDialog.setTargetFragment(this, QRCODE_PASSWORD);
        exportDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * On success, the string returned by the dialog is parsed as the central's JSON data. Any
     * other result shows the failure dialog.
     */
    @OnActivityResult(QRCODE_PASSWORD)
    protected void onImportPassword(int result, @OnActivityResult.Extra("password") String password) {
        if (result == Activity.RESULT_OK) {
            parseQRCodeData(password);
        } else {
            showQRCodeScanningFailedDialog();
        }
    }

    private void parseQRCodeData(String data) {
        // Every "=" is turned into ":" before Gson reads the text.
        data = data.replaceAll("=", ":");
        Gson gson = new Gson();
        try {
            QRCentralData qrCentralData = gson.fromJson(data, QRCentralData.class);
            // A MAC and an id are both required. A missing field, or any parsing error caught
            // below, leads to the failure dialog.
            if (!qrCentralData.getMac().isEmpty() && !qrCentralData.getId().isEmpty()) {
                // valid
                parsedQRCodeData(qrCentralData);
            } else {
                showQRCodeScanningFailedDialog();
            }
        } catch (Exception e) {
            showQRCodeScanningFailedDialog();
        }
    }

    /**
     * The scanned name, MAC and id fill the form, and the watchers copy them into the Central.
     */
    private void parsedQRCodeData(QRCentralData qrCentralData) {
        Toast.makeText(getActivity(), R.string.qr_scan_success_device, Toast.LENGTH_SHORT).show();

        // Removing the mask before adding it means this step leaves the mask attached once,
        // whether or not it was already attached.
        codeET.removeTextChangedListener(codeFormatTextWatcher);
        codeET.addTextChangedListener(codeFormatTextWatcher);

        nameET.setText(qrCentralData.getName());
        macET.setText(qrCentralData.getMac());
        // The QR id goes into the code field.
        codeET.setText(qrCentralData.getId());
        // Set after the text so that a later focus does not treat the scanned code as a
        // placeholder and clear it.
        codeEdited = true;

        // The user code is not in the QR data, so only the three filled fields are checked.
        verifyCentralName(nameET.getText().toString().trim());
        verifyCentralMac(macET.getText().toString().trim());
        verifyCentralCode(codeET.getText().toString().trim());
    }

    /**
     * Runs only once: the preference flag set by finishIntro or endIntro stops any later call.
     */
    public void startIntroForQrCode(View skipContainer) {
        if (prefs.centralDataIntroShown().get()) {
            return;
        }

        // Sets up the skip handler first, so the skip button can end the intro at any step.
        dismissIntro();

        if (getActivity() instanceof CreateCentralActivity) {
            CreateCentralActivity act = (CreateCentralActivity) getActivity();
            parentBlockingView = act.getBlockingView();
        } else {
            parentBlockingView = null;
        }
        parentBlockingView.setOnClickListener(onIntroClickListener());

        // The first step circles the QR button container. Clicking its overlay goes through
        // onIntroClickListener, which moves through the remaining steps.
        mTutorialHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getSmallCircleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_data_qr_device)).setGravity(Gravity.LEFT | Gravity.BOTTOM));

        parentBlockingView.setVisibility(View.VISIBLE);

        mTutorialHandler.playOn(skipContainer);
    }

    /**
     * Each call returns a new listener, but all of them read and change the same introStep. Steps
     * 0 to 3 show the central data block, the user field, the icon row and the stepper's next
     * button, and step 4 or later finishes the intro.
     */
    private OnClickListener onIntroClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current highlight is removed before the next one is played on the same
                // handler.
                mTutorialHandler.cleanUp();

                switch (introStep) {
                    // step 0
                    case 0:
                        // central data
                        startCentralDataIntro();
                        break;
                    // step 1
                    case 1:
                        // user
                        startUserIntro();
                        break;
                    // step 2
                    case 2:
                        // device icon
                        startHouseIntro();
                        break;
                    //step 3
                    case 3:
                        // next
                        startNextIntro();
                        break;
                    default:
                        // end intro
                        finishIntro();
                        break;
                }

                // Goes up after the step has run, so the first click plays step 0.
                introStep++;
            }
        };
    }

    /**
     * Uses a rectangle overlay over the whole central data block.
     */
    private void startCentralDataIntro() {
        mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_data_central)).setGravity(Gravity.BOTTOM))
                .playOn(centralData);
    }

    private void startUserIntro() {
        mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_data_user)).setGravity(Gravity.BOTTOM))
                .playOn(userET);
    }

    private void startHouseIntro() {
        mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_data_icon_device)).setGravity(Gravity.TOP))
                .playOn(icons);
    }

    /**
     * The next button comes from the stepper only when the host is CreateCentralActivity.
     */
    private void startNextIntro() {
        View nextView = null;
        if (getActivity() instanceof CreateCentralActivity) {
            CreateCentralActivity act = (CreateCentralActivity) getActivity();
            nextView = act.getStepperNextView();
        }
        mTutorialHandler.setOverlay(IntroUtils.getBigCircleOverlay(onIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_data_next)).setGravity(Gravity.LEFT | Gravity.TOP))
                .playOn(nextView);
    }

    /**
     * Sets only this intro's flag. It removes both the step highlight and the skip highlight, and
     * hides the blocking view.
     */
    private void finishIntro() {
        prefs.centralDataIntroShown().put(true);

        mTutorialHandler.cleanUp();
        mDismissTutorialHandler.cleanUp();

        parentBlockingView.setVisibility(View.GONE);
    }

    /**
     * Casts the activity to CreateCentralActivity to get its skip view.
     */
    public void dismissIntro() {
        mDismissTutorialHandler =  IntroUtils.getSkipIntro(getActivity(), ((CreateCentralActivity)getActivity()).getSkipView(), onSkipClickListener()) ;
    }

    View.OnClickListener onSkipClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                endIntro();
            }
        };
    }

    /**
     * Skipping also sets both notification intro flags, so none of those intros appear later.
     */
    private void endIntro() {
        prefs.centralDataIntroShown().put(true);
        prefs.centralEnabledNotificationIntroShown().put(true);
        prefs.centralDisabledNotificationIntroShown().put(true);

        mDismissTutorialHandler.cleanUp();
        mTutorialHandler.cleanUp();

        parentBlockingView.setVisibility(View.GONE);
    }
}
