/*
 * Hosts SampleCameraConfigFragment in sample_container, adding it only on first creation because
 * the fragment manager restores it when the activity is recreated. Both CentralIpCallback methods
 * only log a warning and never invoke the callback they receive.
 */
package pl.bralelix.onvifcamera.sample;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.video.VideoFragment;

public class SampleCentralConfigActivity extends AppCompatActivity implements VideoFragment.CentralIpCallback

{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_sample_central_config);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.sample_container, new SampleCameraConfigFragment()).commit();
        }
    }

    @Override
    public void addOnIpOneTimeCallback(VideoFragment.OnIpOneTimeCallback onIpOneTimeCallback) {
        Log.w("MethodException", "This method should not be called.");
    }

    @Override
    public void requestPermission() {
        Log.w("MethodException", "This method should not be called.");
    }
}
