/*
 * Dialog that asks for a password made only of ASCII letters and digits and then delivers it in
 * one of two ways. Without qrcodeData, the trimmed password goes to the host activity through
 * QrCodePasswordObtained, which onAttach captures. With qrcodeData, the password's MD5 digest
 * becomes the AesCryptographer key that decrypts the hex-decoded data. The target fragment then
 * gets onActivityResult with RESULT_OK and the text, or with RESULT_CANCELED. The json field
 * carries the decrypted text from decryptQRCode to onValidationSucceeded.
 */
package pl.bralelix.versacontrol.fragment.dialog;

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
import android.widget.Button;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.cryptography.AesCryptographer;
import pl.bralelix.versacontrol.util.HexUtils;
import pl.bralelix.onvifcamera.util.SubmitHelper;

import ru.noties.debug.Debug;

@EFragment(R.layout.d_backup_password)
public class QrCodePasswordDialog extends AppCompatDialogFragment {

    /**
     * Despite the name, the extra carries the decrypted text, not the password.
     */
    public static final String EXTRA_PASSWORD = "password";

    /**
     * Implemented by the hosting activity; it is only called when qrcodeData is null.
     */
    public interface QrCodePasswordObtained {
        void onQrCodePasswordObtained(String password);
    }

    /**
     * Hex text from the QR code; null selects delivery to the activity rather than to the target
     * fragment.
     */
    @FragmentArg
    protected String qrcodeData;

    /**
     * String resource id that onCreateDialog uses as the dialog title.
     */
    @FragmentArg
    protected int titleRes;

    @ViewById(R.id.et_password)
    protected TextInputEditText passwordET;

    @ViewById(R.id.til_password)
    protected TextInputLayout passwordTIL;

    @ViewById(R.id.bt_positive)
    protected Button positiveBtn;

    @ViewById(R.id.bt_negative)
    protected Button negativeBtn;

    /**
     * Result of the latest decryptQRCode call; it is null after any failure there.
     */
    private String json;

    /**
     * Stays null when the attaching context does not implement the callback.
     */
    private QrCodePasswordObtained passwordObtainedInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(titleRes);

        return dialog;
    }

    @AfterViews
    protected void setupButtons() {

        positiveBtn.setText(R.string.ok);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation failures only set an error on passwordTIL, so the dialog stays open
                // for another try.
                validate();
            }
        });

        negativeBtn.setText(R.string.cancel);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                // The cancel result goes to the target fragment only when no activity callback was
                // captured.
                if (passwordObtainedInterface == null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                }
            }
        });

        SubmitHelper.submitByEnter(passwordET, positiveBtn);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            passwordObtainedInterface = (QrCodePasswordObtained) context;
        } catch (ClassCastException e) {
            Debug.d("Wrong cast");
        }
    }

    private void validate() {

        // The empty check runs first, so an empty field shows the empty error rather than the
        // character error.
        if (passwordET.length() == 0) {
            // if field is empty
            onValidationFailed();
        } else if (hasUnsupportedCharacters()) {
            // If field is containing unsupported characters
            onCharacterValidationFailed();
        } else {

            onValidationSucceeded();
        }

    }

    private boolean hasUnsupportedCharacters() {

        // CASE_INSENSITIVE here folds ASCII only, so "Abc123" passes, while "abc-1" fails on '-'
        // and "é" fails.
        Pattern pattern = Pattern.compile("[^a-z0-9]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(passwordET.getText());

        return matcher.find();
    }

    private void onValidationSucceeded() {

        // The dialog is dismissed before the result is delivered, on both paths.
        dismiss();

        if (qrcodeData == null) {
            // The caller of the dialog is the containing Activity.
            passwordObtainedInterface.onQrCodePasswordObtained(passwordET.getText().toString().trim());
        } else {
            // The caller of the dialog is the target fragment and qrcodeData are obtained from the QR code.
            decryptQRCode(qrcodeData, passwordET.getText().toString().trim());

            // Empty decrypted text is reported as a cancel, the same as a failed decryption.
            if (json != null && !json.isEmpty()) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_PASSWORD, json);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            } else {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        }
    }

    private void onCharacterValidationFailed() {
        passwordTIL.setError(getString(R.string.unsupported_chars));

    }

    private void onValidationFailed() {
        passwordTIL.setError(getString(R.string.error_empty));
    }

    /**
     * Any exception from the hex decoding, the digest or the decryption is caught and leaves json
     * null, which the caller turns into RESULT_CANCELED.
     */
    private void decryptQRCode(String data, String password) {
        try {
            byte[] encryptedData;
            encryptedData = HexUtils.toByteArray(data);

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, UTF-8 on Android, which matches how
            // encryptQRCode in QrExportDialog builds its key.
            messageDigest.update(password.getBytes());
            // MD5 always yields 16 bytes, so the key length is fixed whatever the password length.
            byte[] key = messageDigest.digest();

            AesCryptographer aesc = new AesCryptographer(key);
            byte[] dec = aesc.decrypt(encryptedData);

            // The decrypted bytes are read as UTF-8; QrExportDialog encrypted them with the
            // default charset, which on Android is also UTF-8.
            json = new String(dec, Charset.forName("UTF-8"));
        } catch (Exception e) {
            json = null;
        }
    }
}
