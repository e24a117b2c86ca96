package pl.bralelix.onvifcamera.sample;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.stand.camera.OnvifCameraStandIn;

import static pl.bralelix.onvifcamera.CameraStandIns.*;

/**
 * Starts the camera module's sample under Robolectric: its launcher SampleCentralConfigActivity
 * (the MAIN action), with the stand-in ONVIF camera on 127.0.0.1 (user admin, password secret) and
 * Wi-Fi, and prints the visible texts of the screen. With -Ddiscover it taps the discover button
 * and prints the dialog that discovery opens (the cameras found). Not a test:
 *
 *   mvn -B test -Dtest=StartSample -Dsurefire.failIfNoSpecifiedTests=false [-Ddiscover]
 */
@RunWith(RobolectricTestRunner.class)
public class StartSample {

    @Test
    public void start() throws Exception {
        OnvifCameraStandIn camera = startCamera();
        try {
            wifi();
            playable(MAIN_PLAYBACK, SUB_STREAM.replace("rtsp://", "rtsp://" + USER + ":" + PASSWORD + "@"));
            Intent main = new Intent(Intent.ACTION_MAIN)
                    .setClass(RuntimeEnvironment.getApplication(), SampleCentralConfigActivity.class);
            Activity screen = Robolectric.buildActivity(SampleCentralConfigActivity.class, main).setup().get();
            System.out.println("== started: " + screen.getClass().getName());
            if (System.getProperty("discover") != null) {
                screen.findViewById(R.id.bt_discover).performClick();
                waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.bt_positive) != null);
                System.out.println("== dialog:");
                printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
            }
            System.out.println("== screen:");
            printTexts(screen.getWindow().getDecorView(), "  ");
        } finally {
            camera.stop();
        }
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
