/*
 * Opens the camera, decodes one QR code and finishes with one of three results. setupScanner
 * registers an error listener and arms a single decode once the views are bound. onResume then
 * either starts the preview or asks for the camera permission. A denied permission ends the screen
 * with RESULT_CANCELED. The first decoded code finishes it with the text, and a camera error
 * finishes it with RESULT_FIRST_USER. onPause pauses the preview each time the screen leaves the
 * foreground.
 */
package pl.bralelix.versacontrol.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.activity.abs.SecuredActivity;

/**
 * Scans one QR code with the camera. The text goes back under {@link #EXTRA_CENTRAL_DATA} with
 * RESULT_OK; a camera failure returns RESULT_FIRST_USER.
 */
@EActivity(R.layout.a_qrcode_scanner)
public class QRCodeScannerActivity extends SecuredActivity implements BarcodeCallback {

    /**
     * Extra key the caller reads the scanned text from in its onActivityResult.
     */
    public static final String EXTRA_CENTRAL_DATA = "central data";

    /**
     * Request code sent with the camera permission prompt.
     */
    private static final int CAMERA_PERMISSION = 1;

    @ViewById(R.id.barcode_scanner)
    protected DecoratedBarcodeView barcodeView;

    @AfterViews
    protected void setupScanner() {
        barcodeView.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {
            }

            @Override
            public void previewStarted() {
            }

            @Override
            public void previewStopped() {
            }

            @Override
            public void cameraError(Exception error) {
                // Any camera failure ends the scan at once, without retrying.
                setResult(RESULT_FIRST_USER);
                finish();
            }

            @Override
            public void cameraClosed() {
            }
        });
        // decodeSingle calls barcodeResult for the first code only, so one scan ends the screen.
        barcodeView.decodeSingle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // after the permission prompt closes, onResume runs again and opens the camera
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        } else {
            // The prompt is asynchronous; the user's answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing releases the camera while the screen is not in the foreground; onResume reopens
        // it.
        barcodeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the prompt was interrupted, so it counts as a denial,
        // the same as an explicit refusal.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        Intent data = new Intent();
        data.putExtra(EXTRA_CENTRAL_DATA, result.getText());
        // The caller receives the raw text of the code, unparsed.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
