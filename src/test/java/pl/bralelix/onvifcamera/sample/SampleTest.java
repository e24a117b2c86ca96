/*
 * Drives the sample's whole ONVIF flow against a camera served on 127.0.0.1. setUp starts the
 * camera with discovery pointed at it, reports a Wi-Fi network and makes only MAIN_PLAYBACK
 * playable, and tearDown stops the camera. The one test walks the dialogs in the order the app
 * shows them: devices, login, streams, external data and devices again. Each dialog is fetched
 * with dialog(), which polls until a shown fragment of that type exists. The test then checks the
 * saved stream rows and opens the first row's video.
 */
package pl.bralelix.onvifcamera.sample;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifDevicesDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifExternalDataDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifLoginDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifStreamsDialogFragment;
import pl.bralelix.onvifcamera.video.VideoFragment;
import pl.bralelix.stand.camera.OnvifCameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.onvifcamera.CameraStandIns.*;

@RunWith(RobolectricTestRunner.class)
public class SampleTest {

    private OnvifCameraStandIn camera;

    @Before
    public void setUp() throws Exception {
        camera = startCamera();
        wifi();
        // Only the credentialed main URI is registered, so the video check at the end relies on
        // the app playing exactly this URI, with admin/secret in it.
        playable(MAIN_PLAYBACK);
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void discoverButtonListsTheCamerasFoundAndARowShowsItsVideo() throws Exception {
        SampleCentralConfigActivity activity = Robolectric.setupActivity(SampleCentralConfigActivity.class);
        activity.findViewById(R.id.bt_discover).performClick();

        OnvifDevicesDialogFragment devices = dialog(activity, OnvifDevicesDialogFragment.class);
        row(devices.getDialog(), 0).performClick();

        OnvifLoginDialogFragment login = dialog(activity, OnvifLoginDialogFragment.class);
        ((EditText) view(login.getDialog(), R.id.et_username)).setText(USER);
        ((EditText) view(login.getDialog(), R.id.et_password)).setText(PASSWORD);
        // Enter in the password field submits
        ((EditText) view(login.getDialog(), R.id.et_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        OnvifStreamsDialogFragment streams = dialog(activity, OnvifStreamsDialogFragment.class);
        ((CompoundButton) row(streams.getDialog(), 0).findViewById(R.id.sb_use)).setChecked(true);
        // a row view that showed the main stream, recycled for the sub stream, leaves main chosen and named
        RecyclerView.Adapter rows = ((RecyclerView) view(streams.getDialog(), android.R.id.list)).getAdapter();
        // createViewHolder gets a null parent, so this holder is never attached to the list.
        // Binding it to position 0 and then 1 only runs the adapter's bind code on a reused view,
        // and the row 0 assertions after saving check that main survived it.
        RecyclerView.ViewHolder recycled = rows.createViewHolder(null, 0);
        rows.bindViewHolder(recycled, 0);
        rows.bindViewHolder(recycled, 1);
        ((CompoundButton) row(streams.getDialog(), 1).findViewById(R.id.sb_use)).setChecked(true);
        view(streams.getDialog(), R.id.bt_positive).performClick();

        OnvifExternalDataDialogFragment external = dialog(activity, OnvifExternalDataDialogFragment.class);
        view(external.getDialog(), R.id.bt_positive).performClick();

        devices = dialog(activity, OnvifDevicesDialogFragment.class);
        view(devices.getDialog(), R.id.bt_positive).performClick();

        RecyclerView list = activity.findViewById(android.R.id.list);
        View row = waitFor(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
            return holder == null ? null : holder.itemView;
        });
        assertEquals("main", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("127.0.0.1:554/main?channel=1", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // a stream address without a query keeps its bare path
        View sub = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("127.0.0.1:554/sub", ((TextView) sub.findViewById(android.R.id.text2)).getText().toString());

        row.performClick();
        // Robolectric records the started intent instead of launching it, so the camera screen is
        // built from that intent by hand.
        Intent started = shadowOf(activity).getNextStartedActivity();
        SampleCameraActivity video = Robolectric.buildActivity(SampleCameraActivity.class, started).setup().get();
        View problem = waitFor(() -> {
            for (Fragment f : video.getSupportFragmentManager().getFragments()) {
                if (f instanceof VideoFragment && f.getView() != null) {
                    return f.getView().findViewById(R.id.l_problem_wrapper);
                }
            }
            return null;
        });
        // The problem wrapper going GONE is the pass condition for playback; waitFor fails after
        // 200 polls 50 ms apart, about 10 s.
        waitFor(() -> problem.getVisibility() == View.GONE);
    }
}
