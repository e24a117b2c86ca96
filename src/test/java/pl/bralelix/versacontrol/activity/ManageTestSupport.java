package pl.bralelix.versacontrol.activity;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;

/**
 * Small helpers shared by the manage tests: main looper, dialogs, QR decoding.
 */
final class ManageTestSupport {

    private ManageTestSupport() {
    }

    static Versa app() {
        return (Versa) RuntimeEnvironment.getApplication();
    }

    /** Marks the intro tours as shown, so no tour covers the screens. */
    static void skipIntros() {
        new Prefs_(app()).edit().centralDataIntroShown().put(true).centralEnabledNotificationIntroShown().put(true)
                .centralDisabledNotificationIntroShown().put(true).centralCameraIntroShown().put(true)
                .centralConnectionIntroShown().put(true).apply();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post to it), at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** Types the password into the shown password dialog (tag "dialog") and confirms it. */
    static void enterDialogPassword(FragmentActivity activity, String password) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.et_password)).setText(password);
        view.findViewById(R.id.bt_positive).performClick();
        idle();
    }

    /** Decodes a QR image the way a camera frame would be decoded. */
    static Result decodeQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
    }
}
