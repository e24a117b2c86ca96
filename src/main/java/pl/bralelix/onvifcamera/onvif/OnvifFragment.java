/*
 * Drives a chain of dialogs that discovers ONVIF devices on the local network, lets the user pick
 * streams, and returns the chosen ones as Camera objects. onCreate starts a discovery worker only
 * when Wi-Fi is active. Each dialog reports back through onActivityResult with its request code,
 * and the matching handler either opens the next dialog or starts a stream-lookup worker. Workers
 * make the blocking network calls and post their outcome to the main thread through uiHandler.
 * Cancelling the waiting dialog interrupts currentThread, and the posted outcome then reports
 * RESULT_CANCELED. The shared onvifDevices list holds the devices, their cached streams and
 * selection state, and is finally turned into cameras sent to the target fragment.
 */
package pl.bralelix.onvifcamera.onvif;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.model.Camera;
import pl.bralelix.onvifcamera.model.OnvifDevice;
import pl.bralelix.onvifcamera.model.OnvifStream;
import pl.bralelix.onvifcamera.model.Stream;
import pl.bralelix.onvifcamera.onvif.communication.Onvif;
import pl.bralelix.onvifcamera.onvif.dialog.AlertDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifDevicesDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifExternalDataDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifLoginDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifStreamsDialogFragment;
import pl.bralelix.onvifcamera.onvif.exception.OnvifAuthorizationException;
import pl.bralelix.onvifcamera.onvif.exception.OnvifSoapException;
import pl.bralelix.onvifcamera.video.VideoFragment;
import pl.bralelix.onvifcamera.widget.ProgressDialogBuilder;

public class OnvifFragment extends Fragment {

    /**
     * Discovered devices, indexed by the "position" extra that the dialogs send back; device
     * numbers are position + 1. Filled only from a Runnable posted to the main thread, and never
     * cleared here.
     */
    private final ArrayList<OnvifDevice> onvifDevices = new ArrayList<>();

    /**
     * Performs the blocking discovery and profile queries; it is only called from the worker
     * threads below.
     */
    private final Onvif onvif = new Onvif();

    /**
     * Runs the workers' results on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Worker that is running now, kept so the waiting dialog's cancel listener can interrupt it.
     * Each new worker replaces it, and a cancel sets it back to null.
     */
    private Thread currentThread;

    private static final String TAG = "ONVIF_FRAGMENT";

    /**
     * Progress dialog shown while a worker runs; null when none is shown, which hideWaitingDialog
     * relies on.
     */
    private Dialog waitingDialog;

    /**
     * Request codes given to each dialog as its target request code; onActivityResult switches on
     * them to pick a handler.
     */
    private static final int LIST_CAMERAS = 5;

    private static final int LIST_STREAMS = 6;

    private static final int EXTERNAL_DATA = 7;

    private static final int LOGIN_DATA = 8;

    private static final int VIDEO_FEED = 9;

    private static final int ALERT = 10;

    /**
     * Argument key for names already in use elsewhere. The list must be present, because
     * showStreamsDialog copies it as the base of takenNames.
     */
    public static final String EXISTING_NAMES = "existing_names";

    /**
     * Extra key under which the ArrayList of Camera objects is handed to the target fragment.
     */
    public static final String EXTRA_CAMERAS = "cameras_to_add";

    protected ArrayList<String> existingNames;

    protected ConnectivityManager connectivityManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        existingNames = getArguments()
                .getStringArrayList(EXISTING_NAMES);

        connectivityManager = (ConnectivityManager) getActivity()
                .getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        // Discovery only makes sense on the local network; without Wi-Fi, an alert is shown and
        // dismissing it ends the flow as cancelled.
        if (isWiFiOn()) {
            showWaitingDialog(R.string.camlib_discover_cameras);

            currentThread = new DiscoverOnvifThread();
            currentThread.start();
        } else {
            showNoWiFiDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {

        // Codes not listed here are ignored. The VIDEO_FEED case ignores resultCode and always
        // reopens the streams dialog.
        switch (requestCode) {
            case LIST_CAMERAS:
                onListCamerasResult(resultCode, data);
                break;

            case LIST_STREAMS:
                onListStreamsResult(resultCode, data);
                break;

            case EXTERNAL_DATA:
                onExternalDataResult(resultCode, data);
                break;

            case LOGIN_DATA:
                onLoginResult(resultCode, data);
                break;

            case VIDEO_FEED:
                onVideoResult(data);
                break;

            case ALERT:
                callResultCanceled();
                break;
        }

    }

    /**
     * resultCode 1 opens one device, RESULT_OK finishes the whole flow, and any other code cancels
     * it. For code 1 a valid position is required, since -1 would make get throw.
     */
    protected void onListCamerasResult(int resultCode, Intent data) {
        final int devicePosition = (data == null ? -1 : data
                .getIntExtra("position", -1));

        switch (resultCode) {

            case 1:
                final OnvifDevice device = onvifDevices.get(devicePosition);
                // Streams are fetched once per device and cached on it, so a second visit skips
                // the network call.
                if (device.getStreams().size() > 0) {
                    showStreamsDialog(device);
                } else {
                    showWaitingDialog(R.string.camlib_discover_profiles);

                    currentThread = new FindStreamsThread(device);
                    currentThread.start();
                }
                break;
            case Activity.RESULT_OK:
                ArrayList<Camera> cameras = new ArrayList<>();
                // Gathers selected streams from every device, not only those marked used. Each
                // selected stream becomes one Camera.
                for (OnvifDevice onvifDevice : onvifDevices) {
                    for (OnvifStream stream : onvifDevice.getStreams()) {
                        if (stream.isSelected()) {
                            Camera currentCamera = new Camera();
                            currentCamera.setName(stream.getName());
                            currentCamera.setUseCentralAddress(onvifDevice.getUseCentralAddress());
                            // Address and port come from the external-data dialog's values on the
                            // device, not from the discovery URL.
                            currentCamera.setAddress(onvifDevice.getExternalAddress());
                            currentCamera.setPort(onvifDevice.getExternalPort());
                            // Drops the leading slash and appends the query if any, e.g. path
                            // "/onvif/s1" with query "p=2" becomes "onvif/s1?p=2".
                            String query = stream.getUri().getQuery();
                            currentCamera.setPath(stream.getUri().getPath().substring(1)
                                    + (query != null ? "?" + query : ""));

                            // Credentials are copied only when both are set; a device with just
                            // one of them yields a camera with no login.
                            if (onvifDevice.getUsername() != null
                                    && onvifDevice.getPassword() != null) {
                                currentCamera.setLogin(onvifDevice.getUsername());
                                currentCamera.setPassword(onvifDevice.getPassword());
                            }

                            cameras.add(currentCamera);
                        }
                    }
                }
                Intent returnData = new Intent();
                returnData.putExtra(EXTRA_CAMERAS, cameras);
                // The result goes straight to the target fragment; this fragment shows no further
                // dialog afterwards.
                getTargetFragment().onActivityResult(getTargetRequestCode(),
                        Activity.RESULT_OK, returnData);
                break;
            default:
                callResultCanceled();
                break;
        }

    }

    /**
     * RESULT_OK with at least one selected stream leads to the external-data dialog. With none
     * selected, the device is marked used and the device list reopens. VIDEO_RESULT previews the
     * camera passed under "cameras_for_feed", and any other code returns to the device list.
     */
    protected void onListStreamsResult(int resultCode, Intent data) {

        int devicePosition = -1;
        Camera camera = null;

        if (data != null) {
            devicePosition = data.getIntExtra("position", -1);
            camera = (Camera) data.getSerializableExtra("cameras_for_feed");
        }

        switch (resultCode) {

            case Activity.RESULT_OK:

                // The loop returns as soon as it finds one selected stream, so the external-data
                // dialog opens only once.
                for (OnvifStream stream : onvifDevices
                        .get(devicePosition).getStreams()) {
                    if (stream.isSelected()) {
                        showExternalDataDialog(onvifDevices.get(devicePosition));
                        return;
                    }
                }

                onvifDevices.get(devicePosition).setUsed(true);
                showDevicesDialog();
                break;
            case OnvifStreamsDialogFragment.VIDEO_RESULT:
                showVideoDialog(camera, devicePosition);
                break;
            default:
                showDevicesDialog();
                break;
        }

    }

    /**
     * Either way the device list reopens; only RESULT_OK marks the device used.
     */
    protected void onExternalDataResult(int resultCode, Intent data) {

        final int devicePosition;

        if (data == null) {
            devicePosition = -1;
        } else {
            devicePosition = data.getIntExtra("position", -1);
        }

        switch (resultCode) {
            case Activity.RESULT_OK:
                onvifDevices.get(devicePosition).setUsed(true);
                showDevicesDialog();
                break;
            default:
                showDevicesDialog();
                break;
        }

    }

    /**
     * After a successful login, cached streams are shown or fetched again with the new
     * credentials; a cancel unmarks the device and returns to the list.
     */
    protected void onLoginResult(int resultCode, Intent data) {

        // Unlike the other handlers, this one reads data without a null check, so the login dialog
        // must always send an Intent.
        final int devicePosition = data.getIntExtra("position", -1);

        switch (resultCode) {
            case Activity.RESULT_OK:
                final OnvifDevice device = onvifDevices.get(devicePosition);
                if (device.getStreams().size() > 0) {
                    showStreamsDialog(device);
                } else {
                    showWaitingDialog(R.string.camlib_discover_profiles);

                    currentThread = new FindStreamsThread(device);
                    currentThread.start();
                }
                break;
            default:
                onvifDevices.get(devicePosition).setUsed(false);
                showDevicesDialog();
                break;
        }

    }

    /**
     * Reached when the video preview closes; the streams dialog for the same position reopens.
     */
    protected void onVideoResult(Intent data) {

        final int devicePosition = data.getIntExtra("position", -1);
        final OnvifDevice device = onvifDevices.get(devicePosition);

        showStreamsDialog(device);
    }

    protected void discoverOnvif() {
        // This runs on the discovery worker, not on the UI thread; what follows the search is
        // posted to the UI thread.
        final List<URL> devicesUrls = onvif.discoverLocalDevices();
        // The interrupt flag is read here, because it belongs to this worker and cannot be seen
        // once the Runnable runs on the main thread.
        final boolean interrupted = Thread.currentThread().isInterrupted();

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Results are added even when cancelled; device numbers start at 1, so the first
                // URL becomes device 1.
                for (int i = 0; i < devicesUrls.size(); i++) {
                    onvifDevices.add(new OnvifDevice(i + 1, devicesUrls.get(i)));
                }

                hideWaitingDialog();

                // A cancel during discovery ends the whole flow rather than showing the partial
                // list.
                if (interrupted) {
                    callResultCanceled();
                    return;
                }

                if (onvifDevices.size() > 0) {
                    showDevicesDialog();
                } else {
                    showNoCamerasFoundDialog();
                }
            }
        });
    }

    /**
     * Runs on a FindStreamsThread and has three outcomes. Found streams lead to the streams
     * dialog, an authorization failure leads to the login dialog, and a SOAP error leads to an
     * alert. Dismissing that alert (ALERT code) cancels the whole flow.
     */
    protected void findStreams(OnvifDevice device) {
        try {
            final List<Stream> streams = onvif.fetchStreams(device.getUrl(),
                    device.getUsername(), device.getPassword());
            final boolean interrupted = Thread.currentThread().isInterrupted();

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Streams are appended to the device's own list; that list's size is what the
                    // handlers check to skip a refetch.
                    for (Stream stream : streams) {
                        device.getStreams().add(new OnvifStream(stream));
                    }

                    hideWaitingDialog();

                    // As in discovery, a cancel reports RESULT_CANCELED to the target instead of
                    // showing the streams.
                    if (interrupted) {
                        callResultCanceled();
                        return;
                    }

                    showStreamsDialog(device);
                }
            });

        } catch (OnvifAuthorizationException e) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideWaitingDialog();
                    showDeviceLoginDialog(device);
                }
            });
        } catch (OnvifSoapException e) {
            Log.w(TAG, "Profile Soap Excemption.");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideWaitingDialog();
                    showNoStreamsFoundDialog(device);
                }
            });
        }

    }

    /**
     * Replaces any reference held in waitingDialog. Cancelling only interrupts the worker; the
     * dialog is cleared, and the cancel is reported, when the worker's posted Runnable sees the
     * flag.
     */
    @UiThread
    protected void showWaitingDialog(int stringId) {
        waitingDialog = new ProgressDialogBuilder(getContext())
                .setTitle(stringId)
                        .setMessage(R.string.camlib_waiting)
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // The null check covers a second cancel after the
                                        // reference was already cleared.
                                        if (currentThread != null) {
                                            currentThread.interrupt();
                                            currentThread = null;
                                        }
                                    }
                                }).show();
    }

    @UiThread
    protected void hideWaitingDialog() {
        // The guard lets the posted Runnables call this even if no dialog is shown.
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    /**
     * Each alert uses the ALERT code, so closing it reports RESULT_CANCELED to the target
     * fragment.
     */
    @UiThread
    protected void showNoWiFiDialog() {
        Bundle args = new Bundle();
        args.putSerializable("message", getString(R.string.camlib_no_local_network));

        DialogFragment newDialog = new AlertDialogFragment();
        newDialog.setArguments(args);
        newDialog.setTargetFragment(OnvifFragment.this, ALERT);
        newDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @UiThread
    protected void showNoCamerasFoundDialog() {
        Bundle args = new Bundle();
        args.putSerializable("message", getString(R.string.camlib_no_cameras_discovered));

        DialogFragment newDialog = new AlertDialogFragment();
        newDialog.setArguments(args);
        newDialog.setTargetFragment(OnvifFragment.this, ALERT);
        newDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @UiThread
    protected void showNoStreamsFoundDialog(OnvifDevice device) {
        Bundle args = new Bundle();
        // The message is formatted with the device's 1-based number.
        args.putSerializable("message", getString(R.string.camlib_discovered_profiles, Integer.toString(device
                .getNumber())));

        DialogFragment newDialog = new AlertDialogFragment();
        newDialog.setArguments(args);
        newDialog.setTargetFragment(OnvifFragment.this, ALERT);
        newDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @UiThread
    protected void showDevicesDialog() {
        Bundle args = new Bundle();
        // Passes the whole list; the dialog answers with a position into it and a result code of 1
        // or RESULT_OK.
        args.putSerializable("devices", onvifDevices);

        DialogFragment newDialog = new OnvifDevicesDialogFragment();
        newDialog.setArguments(args);
        newDialog.setTargetFragment(OnvifFragment.this, LIST_CAMERAS);
        newDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @UiThread
    protected void showDeviceLoginDialog(OnvifDevice device) {
        Bundle args = new Bundle();
        args.putSerializable("device", device);

        DialogFragment newDialog = new OnvifLoginDialogFragment();
        newDialog.setArguments(args);
        newDialog.setTargetFragment(OnvifFragment.this, LOGIN_DATA);
        newDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @UiThread
    protected void showStreamsDialog(OnvifDevice device) {
        // Names the streams dialog must avoid: the existing names plus the selected stream names
        // of every other device. The current device is skipped so that its own selections do not
        // block themselves.
        ArrayList<String> takenNames = new ArrayList<>(existingNames);
        for (OnvifDevice loopDevice : onvifDevices) {
            if (loopDevice != device) {
                for (OnvifStream stream : loopDevice.getStreams()) {
                    if (stream.isSelected())
                        takenNames.add(stream.getName());
                }
            }
        }

        Bundle args = new Bundle();
        args.putSerializable("device", device);
        args.putStringArrayList("takenNames", takenNames);

        DialogFragment newDialog = new OnvifStreamsDialogFragment();
        newDialog.setArguments(args);
        newDialog.setTargetFragment(OnvifFragment.this, LIST_STREAMS);
        newDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @UiThread
    protected void showExternalDataDialog(OnvifDevice device) {
        Bundle args = new Bundle();
        args.putSerializable("device", device);

        DialogFragment newDialog = new OnvifExternalDataDialogFragment();
        newDialog.setArguments(args);
        newDialog.setTargetFragment(OnvifFragment.this, EXTERNAL_DATA);
        newDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @UiThread
    protected void showVideoDialog(Camera camera, int devicePosition) {

        // Shown as a titleless dialog. The 0-based position is passed under "deviceNumber", and
        // VIDEO_FEED routes the return to onVideoResult.
        DialogFragment newDialog = new VideoFragment();
        Bundle args = new Bundle();
        args.putBoolean("isDialog", true);
        args.putInt("deviceNumber", devicePosition);
        args.putSerializable("camera", camera);
        newDialog.setArguments(args);
        newDialog.setTargetFragment(OnvifFragment.this, VIDEO_FEED);
        newDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        newDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * True only when an active network exists, is connected or connecting, and is of Wi-Fi type; a
     * null NetworkInfo gives false.
     */
    private boolean isWiFiOn() {

        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        final boolean isConnected = info != null
                && info.isConnectedOrConnecting();

        return isConnected
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Ends the flow with RESULT_CANCELED and null data, which the target fragment must accept.
     */
    private void callResultCanceled() {
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED,
                null);
    }

    /**
     * Worker for discovery. It prepares a Looper for its thread but never runs the loop, so
     * results still reach the main thread through uiHandler.
     */
    private class DiscoverOnvifThread extends Thread {

        @Override
        public void run() {
            Looper.prepare();
            discoverOnvif();
        }

    }

    /**
     * Worker that fetches the profiles of one device, held in device for the run.
     */
    private class FindStreamsThread extends Thread {

        OnvifDevice device;

        FindStreamsThread(OnvifDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            Looper.prepare();
            findStreams(device);
        }

    }

}
