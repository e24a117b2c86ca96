package pl.bralelix.onvifcamera.sample;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifDevicesDialogFragment;
import pl.bralelix.stand.camera.OnvifCameraStandIn;
import pl.bralelix.versacontrol.StartApp;

import static pl.bralelix.onvifcamera.CameraStandIns.*;

/**
 * Starts the camera module's sample under Robolectric: the stand-in ONVIF camera on 127.0.0.1,
 * the sample's launcher SampleCentralConfigActivity, its discover button; then shows the cameras
 * found (texts on stdout, screenshot in target/start-sample.png). Not a test (no assertions;
 * surefire leaves Start*.java out of the default run):
 *
 *   mvn -B test -Dtest=StartSample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSample {

    private OnvifCameraStandIn camera;

    @Before
    public void startStandIn() throws Exception {
        camera = startCamera();
        wifi();
        playable(MAIN_PLAYBACK);
    }

    @After
    public void stopStandIn() {
        camera.stop();
    }

    @Test
    public void start() throws Exception {
        SampleCentralConfigActivity activity = Robolectric.buildActivity(SampleCentralConfigActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(),
                        SampleCentralConfigActivity.class)).setup().get();
        activity.findViewById(R.id.bt_discover).performClick();
        row(dialog(activity, OnvifDevicesDialogFragment.class).getDialog(), 0);
        StartApp.show(activity, "target/start-sample.png");
    }
}
