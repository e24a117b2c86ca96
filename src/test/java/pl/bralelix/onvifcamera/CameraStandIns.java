package pl.bralelix.onvifcamera;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import pl.bralelix.stand.camera.OnvifCameraStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera tests' (and the start's) side of the camera stand-ins: the ONVIF camera on
 * 127.0.0.1 with discovery pointed at it, its streams declared as playable media of the simulated
 * MediaPlayer, a Wi-Fi network, and waiting for the flows that run on worker threads.
 */
public final class CameraStandIns {

    public static final String USER = "admin";
    public static final String PASSWORD = "secret";
    /** What a discovered camera's main stream plays at (external port 554 by default). */
    public static final String MAIN_STREAM = "rtsp://127.0.0.1:554/main?channel=1";
    public static final String SUB_STREAM = "rtsp://127.0.0.1:554/sub";
    /** What the app plays for the main stream once logged in. */
    public static final String MAIN_PLAYBACK = "rtsp://" + USER + ":" + PASSWORD + "@127.0.0.1:554/main?channel=1";

    private CameraStandIns() {
    }

    /** Starts the camera (user admin/secret, profiles main and sub) and points discovery at it. */
    public static OnvifCameraStandIn startCamera() throws Exception {
        OnvifCameraStandIn camera = new OnvifCameraStandIn(USER, PASSWORD)
                .addProfile("main", MAIN_STREAM)
                .addProfile("sub", SUB_STREAM)
                .start(0, 0);
        pointDiscoveryAt(camera.getDiscoveryPort());
        return camera;
    }

    /** Discovery probes go to 127.0.0.1:port from any free local port, never to the multicast group. */
    public static void pointDiscoveryAt(int port) {
        System.setProperty("onvif.discovery.host", "127.0.0.1");
        System.setProperty("onvif.discovery.port", String.valueOf(port));
        System.setProperty("onvif.discovery.localPort", "0");
    }

    /** The app's network is Wi-Fi. */
    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** These RTSP URIs play (640x480) in the simulated MediaPlayer. */
    public static void playable(String... uris) {
        for (String uri : uris) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 480);
        });
    }

    /** Runs the main looper until the condition holds (worker threads run meanwhile). */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        fail("timed out");
        return null;
    }

    /** The shown dialog fragment of this type. */
    public static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) throws Exception {
        return waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    return type.cast(f);
                }
            }
            return null;
        });
    }

    public static View view(Dialog dialog, int id) {
        return dialog.getWindow().getDecorView().findViewById(id);
    }

    /** The row at this position of the dialog's list, laid out. */
    public static View row(Dialog dialog, int position) throws Exception {
        RecyclerView list = (RecyclerView) view(dialog, android.R.id.list);
        return waitFor(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }
}
