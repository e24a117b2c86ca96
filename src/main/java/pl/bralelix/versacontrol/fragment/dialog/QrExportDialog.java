/*
 * Shows centralJson as a QR code, either as plain text or, when a password is given, as hex of the
 * text AES-encrypted with the password's MD5 digest as key. This matches what QrCodePasswordDialog
 * decrypts. Three @AfterViews methods run once the views are bound. setupButtons shows a single
 * Close button, setupText sets the message, and setupQrBitmap encodes the text with
 * generateQrBitmap, scales the square result to about 80% of the screen and shows it. An exception
 * in the bitmap step is logged and leaves the image unset.
 */
package pl.bralelix.versacontrol.fragment.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.security.MessageDigest;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.cryptography.AesCryptographer;
import pl.bralelix.versacontrol.util.HexUtils;

import ru.noties.debug.Debug;

@EFragment(R.layout.d_generated_qr)
public class QrExportDialog extends AppCompatDialogFragment {

    @FragmentArg
    protected int titleRes;

    @FragmentArg
    protected int messageRes;

    @FragmentArg
    protected String password;

    @FragmentArg
    protected String centralJson;

    @ViewById(R.id.generated_qr)
    protected ImageView image;

    @ViewById(R.id.export_message)
    protected TextView message;

    @ViewById(R.id.bt_positive)
    protected Button positiveBtn;

    @ViewById(R.id.bt_negative)
    protected Button negativeBtn;

    /**
     * Width and height requested from the encoder; setPixels also uses it as the row stride, which
     * equals the matrix width when the encoder returns the requested size.
     */
    private static final int SIZE = 600;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(titleRes);

        return dialog;
    }

    @AfterViews
    protected void setupButtons() {

        positiveBtn.setText(R.string.close);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        negativeBtn.setText(R.string.cancel);
        // Only the positive button, labelled Close, is shown; both buttons just dismiss.
        negativeBtn.setVisibility(View.GONE);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

    }

    @AfterViews
    protected void setupText() {
        // messageRes must be a valid string id, since getString with an unknown id throws.
        message.setText(getString(messageRes));
    }

    @AfterViews
    protected void setupQrBitmap() {
        try {
            String text;
            // A null or empty password puts the JSON in the code unencrypted.
            if (password == null || password.isEmpty()) {
                text = centralJson;
            } else {
                text = encryptQRCode(password, centralJson);
            }
            // generateQrBitmap returns null when the encoder rejects the text, and the getHeight
            // call below then throws into the catch, so nothing is shown.
            Bitmap bitmapOriginal = generateQrBitmap(text);
            int originalHeight = bitmapOriginal.getHeight();
            int originalWidth = bitmapOriginal.getWidth();

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            int newWidth = 0, newHeight = 0;
            // The target is 80% of each screen side; on a 1080x1920 screen that is 864x1536, so
            // isPortrait is true.
            int screenWidth = (int) (metrics.widthPixels * 0.8F);
            int screenHeight = (int) (metrics.heightPixels * 0.8F);
            boolean isPortrait = screenHeight > screenWidth;

            /**
             * Trying to match screen size, ideal is square, otherwise rectangle or small square
             */
            float ratio = (float) originalHeight / originalWidth;
            if (ratio > 1) {
                if (!isPortrait) {
                    newHeight = screenHeight;
                    newWidth = (int) (screenHeight / ratio);
                } else {
                    newHeight = (int) (screenWidth * ratio);
                    newWidth = screenWidth;
                }
            } else {
                if (isPortrait) {
                    newHeight = (int) (screenWidth / ratio);
                    newWidth = screenWidth;
                } else {
                    newHeight = (int) (screenHeight * ratio);
                    newWidth = screenHeight;
                }
            }

            // With filtering off, each pixel is copied from its nearest source pixel, so the black
            // and white module edges stay sharp.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapOriginal, newWidth, newHeight, false);
            image.setImageBitmap(scaledBitmap);
            // Wrapping the content together with the max sizes keeps the view at the scaled bitmap
            // size inside the LinearLayout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            image.setLayoutParams(params);
            image.setMaxHeight(newHeight);
            image.setMaxWidth(newWidth);
        } catch (Exception e) {
            Debug.i("Exception in Qr Encryption");
        }
    }

    /**
     * Returns null if the encoder throws IllegalArgumentException, and passes a WriterException on
     * to the caller.
     */
    public static Bitmap generateQrBitmap(String textToQr) throws WriterException {

        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    textToQr,
                    BarcodeFormat.QR_CODE,
                    SIZE, SIZE, null
            );
        } catch (IllegalArgumentException e) {
            return null;
        }

        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            // Pixels are stored row by row, so (x=3, y=2) in a 600-wide matrix lands at index
            // 2*600+3 = 1203.
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // ARGB_8888 holds the opaque black and white values from the Color constants.
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, SIZE, 0, 0, bitMatrixWidth, bitMatrixHeight);

        return bitmap;
    }

    public String encryptQRCode(String password, String json) throws Exception {
        // The key comes from MD5 over the password's default-charset bytes, exactly as
        // QrCodePasswordDialog derives it, so the same password decrypts.
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(password.getBytes());
        byte[] key = messageDigest.digest();

        AesCryptographer aesc = new AesCryptographer(key);
        byte[] enc = aesc.encrypt(json.getBytes());
        // Hex encoding turns the ciphertext bytes into text that the QR encoder accepts and that
        // HexUtils.toByteArray reverses.
        return HexUtils.fromByteArray(enc);
    }
}
