/*
 * Plays a camera's RTSP stream in a fragment that can be embedded or shown as a dialog, with
 * overlays for buffering, lost connection and snapshots. When the fragment is visible and has a
 * view, fetchAddressAndPlay sets the preparing flag and, for cameras using the central address,
 * first waits for the host activity to supply that IP. It then builds the URI in getRtspUri and
 * starts the player. Player callbacks drive the overlays: a non-zero size marks the video as
 * prepared, the prepared callback either reveals the video or falls back, and errors or completion
 * lead to showReconnect. Stopping always rebuilds both the player and its render view, and the
 * host activity must implement CentralIpCallback, which supplies the central IP and the storage
 * permission request.
 */
package pl.bralelix.onvifcamera.video;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.ijk.TextureRenderView;
import pl.bralelix.onvifcamera.model.Camera;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoFragment extends AppCompatDialogFragment {

    private static final String TAG = "VIDEO_FRAGMENT";

    public static final int WRITE_STORAGE_REQUEST = 112;
    /**
     * Key under which deviceNumber is returned to the target fragment when the dialog is
     * cancelled.
     */
    public static final String EXTRA_POSITION = "position";

    /* components */
    protected View blinkView;
    protected View bufferingView;
    protected View videoContainerView;
    protected View problemView;
    protected View problemWrapperView;
    protected View connectionLostView;
    protected View internetLostView;
    protected View controlsView;
    protected View fullscreenView;
    protected View takePictureView;

    /* components' helpers */
    protected ConnectivityManager connectivityManager;

    /* flags and data */
    private boolean isDataFetched = false;
    /**
     * Last value passed to setUserVisibleHint; initViews reads it to start playback when the
     * visibility hint arrived before the view existed.
     */
    private boolean isViewVisible = false;
    /**
     * True while the reconnect panel is shown; it blocks automatic starts so playback only resumes
     * when the user taps the panel.
     */
    protected boolean isTapToReconnectEnabled = false;
    protected boolean isTakePictureActive = false;
    /**
     * Set by fetchAddressAndPlay and cleared by showVideoView or resetMediaPlayer; saved across
     * configuration changes together with the three flags around it.
     */
    protected boolean isPreparing = false;
    protected boolean isBuffering = false;
    protected boolean isDataSourceSet = false;
    protected boolean isFirstFrame = true;
    /**
     * Set only when the size callback reports a non-zero width and height; the prepared callback
     * treats a false value as a failed start.
     */
    protected boolean isVideoPrepared = false;
    /**
     * Default size used by adjustProblemWrapper until the player reports one, giving an aspect
     * ratio of 125 / 100 = 1.25.
     */
    private Point videoSize = new Point(125, 100);
    private int[] location = new int[2];
    /**
     * Filled from getBoolean, which yields false when the argument is missing, so auto-unboxing it
     * later cannot meet null.
     */
    protected Boolean isDialog;
    protected Camera camera;
    protected String centralName;
    protected int deviceNumber;

    /* others */
    private View contentView;
    /**
     * The same activity as parentActivity, cast to the callback interface in onAttach.
     */
    private CentralIpCallback videoActivity;
    private Activity parentActivity;
    /**
     * Filled by the one-time IP callback and read by getRtspUri only when the camera uses the
     * central address.
     */
    private String centralIp;
    /**
     * stopRtspPlayer replaces this view with a new instance, so it must not be cached elsewhere.
     */
    private TextureRenderView videoView;
    private RtspVideoViewControl rtspPlayer;
    /**
     * Set by takePicture and consumed by saveFile, which clears both fields afterwards, so each
     * capture is written at most once.
     */
    private File file;
    private File path;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating the f_video layout when the base class provides no view.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.f_video, container, false);
        }
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate so the fields are ready early. Because the
        // instance is retained, a configuration change does not run onCreate again, so a single
        // player survives rotation.
        initData();
        restoreSavedInstanceState(savedInstanceState);
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        initPlayer();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            parentActivity = activity;
            // A host that does not implement CentralIpCallback fails here at attach time instead
            // of later on the first callback.
            videoActivity = (CentralIpCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Wrong instance of activity.");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only these four flags are persisted; they are read back in both onCreate and
        // onActivityCreated.
        outState.putBoolean("isBuffering", isBuffering);
        outState.putBoolean("isPreparing", isPreparing);
        outState.putBoolean("isTakePictureActive", isTakePictureActive);
        outState.putBoolean("isTapToReconnectEnabled", isTapToReconnectEnabled);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreSavedInstanceState(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews looks views up through contentView, so onCreateView must have assigned it
        // first.
        initViews();
    }

    @Override
    public void onDestroy() {
        contentView = null;
        // resetMediaPlayer already releases the player and builds a new one through initPlayer, so
        // the release and listener clearing below act on that fresh instance.
        resetMediaPlayer();
        rtspPlayer.release(true);
        rtspPlayer.setOnVideoSizeChangedListener(null);
        rtspPlayer.setOnCompletionListener(null);
        rtspPlayer.setOnPreparedListener(null);
        rtspPlayer.setOnErrorListener(null);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        isViewVisible = isVisibleToUser;

        // Hiding the fragment, or receiving the hint before a view exists, stops playback. A
        // visible fragment starts playback only when it is idle and the reconnect panel is not
        // waiting for a tap.
        if (!isVisibleToUser || getView() == null) {
            resetMediaPlayer();
        } else if (!isPreparing && !isBuffering && !rtspPlayer.isPlaying() && !isTapToReconnectEnabled) {
            // Marks playback as started here so that initViews does not fetch a second time.
            isDataFetched = true;
            fetchAddressAndPlay();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Returns the device position to the target fragment as RESULT_CANCELED, so a target
        // fragment must have been set.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_POSITION, deviceNumber);
        super.onCancel(dialog);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, resultIntent);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        // On first creation there is no bundle and the flags keep their field defaults.
        if (savedInstanceState == null) {
            return;
        }

        isBuffering = savedInstanceState.getBoolean("isBuffering");
        isPreparing = savedInstanceState.getBoolean("isPreparing");
        isTakePictureActive = savedInstanceState.getBoolean("isTakePictureActive");
        isTapToReconnectEnabled = savedInstanceState.getBoolean("isTapToReconnectEnabled");
    }

    private void initData() {
        // getArguments must be non-null; getInt defaults to 0 and getString to null when their
        // keys are absent.
        camera = (Camera) getArguments().getSerializable("camera");
        isDialog = getArguments().getBoolean("isDialog");
        deviceNumber = getArguments().getInt("deviceNumber");
        centralName = getArguments().getString("centralName");
    }

    private void initPlayer() {
        rtspPlayer = new RtspVideoViewControl();
        rtspPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                showReconnect();
                return false;
            }
        });
        rtspPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                showReconnect();
            }
        });
        rtspPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mediaPlayer) {

                // If no non-zero size arrived before preparation finished, the stream counts as
                // unusable and the reconnect panel is shown.
                if (!isVideoPrepared) {
                    stopRtspPlayer();
                    showReconnect();
                } else {
                    showVideoView();
                }
            }
        });

        rtspPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int newWidth, int newHeight, int sarNum, int sarDen) {
                // A zero dimension clears the prepared flag, so a later prepared callback takes
                // the reconnect path.
                if (newWidth != 0 && newHeight != 0) {
                    isVideoPrepared = true;
                    videoSize.set(newWidth, newHeight);
                    adjustProblemWrapper();
                } else {
                    isVideoPrepared = false;
                }
            }
        });
    }

    private void initViews() {
        /* components */
        blinkView = contentView.findViewById(R.id.v_blink);
        bufferingView = contentView.findViewById(R.id.pb_buffering);
        videoContainerView = contentView.findViewById(R.id.fl_wrapper);
        problemView = contentView.findViewById(R.id.l_problem);
        problemWrapperView = contentView.findViewById(R.id.l_problem_wrapper);
        connectionLostView = contentView.findViewById(R.id.tv_connection_lost);
        internetLostView = contentView.findViewById(R.id.tv_internet_lost);
        controlsView = contentView.findViewById(R.id.rl_controls);
        takePictureView = contentView.findViewById(R.id.iv_picture);
        fullscreenView = contentView.findViewById(R.id.iv_fullscreen);

        /* helpers */
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        /* video view */
        videoView = (TextureRenderView) contentView.findViewById(R.id.video_view);

        // Rebuilds the overlays and the render binding from the flags, which matters after
        // rotation because the retained player outlives the views.
        setupProblemAndBuffering();
        setupVideoView();
        setTakePictureActive(rtspPlayer.isPlaying());

        /* listeners */
        videoContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWrapperClick();
            }
        });

        fullscreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchFullscreenClick();
            }
        });

        takePictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTakePictureClick();
            }
        });

        problemWrapperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProblemWrapperClick();
            }
        });

        // Uses the same idle test as setUserVisibleHint. It covers a visible hint that arrived
        // before the view was created, which only reset the player at that point.
        if (!isDataFetched && isViewVisible && !isPreparing && !isBuffering && !rtspPlayer.isPlaying() && !isTapToReconnectEnabled) {
            fetchAddressAndPlay();
        }
    }

    private void adjustProblemWrapper() {
        double scale = 1;
        // Width and height are first stored in doubles, so the divisions are floating point, not
        // integer.
        double videoAspectRatio = videoSize.x;
        videoAspectRatio /= videoSize.y;
        double containerAspectRatio = videoContainerView.getWidth();
        containerAspectRatio /= videoContainerView.getHeight();

        // Example in landscape: a 1920x1080 container (about 1.78) and a 640x480 video (about
        // 1.33) use the height branch, so scale = 1080 / 480 = 2.25 and the overlay is 1440x1080.
        if (isLandscape()) {
            // fit the video's size into the container
            if (videoAspectRatio > containerAspectRatio) {
                scale = videoContainerView.getWidth();
                scale /= videoSize.x;
            } else {
                scale = videoContainerView.getHeight();
                scale /= videoSize.y;
            }
        } else {
            // Portrait always fits the width: a 1080-wide container with a 640x480 video gives
            // scale 1.6875 and an 1080x810 overlay.
            scale = videoContainerView.getWidth();
            scale /= videoSize.x;
        }

        // Sizes the problem overlay to the rectangle the video occupies on screen, so reconnect
        // messages cover the picture and nothing else.
        ViewGroup.LayoutParams params = problemWrapperView.getLayoutParams();
        params.width = (int) (videoSize.x * scale);
        params.height = (int) (videoSize.y * scale);
        problemWrapperView.setLayoutParams(params);
    }

    /**
     * The snapshot button is enabled only while the player reports that it is playing.
     */
    protected void setupProblemAndBuffering() {
        if (rtspPlayer.isPlaying()) {
            problemWrapperView.setVisibility(View.GONE);
            setTakePictureActive(true);
        } else {
            setTakePictureActive(false);
        }

        if (isBuffering || isPreparing) {
            bufferingView.setVisibility(View.VISIBLE);
        } else if (isTapToReconnectEnabled) {
            showReconnect();
        }
    }

    protected void setupVideoView() {
        // Landscape wraps the video at its aspect ratio, while portrait fits it to the parent;
        // startRtspPlayer applies the same choice.
        rtspPlayer.setRender(videoView, isLandscape() ? TextureRenderView.AR_ASPECT_WRAP_CONTENT : TextureRenderView.AR_ASPECT_FIT_PARENT);

        if (isDialog) {
            controlsView.setVisibility(View.GONE);
            // In dialog mode, playback starts through the same visibility path as embedded use.
            setUserVisibleHint(true);
        }
    }

    /* listeners */
    protected void onWrapperClick() {
        // Cancelling the dialog leads to onCancel, which reports the position back to the target
        // fragment.
        if (isDialog) {
            getDialog().cancel();
        }
    }

    public void onSwitchFullscreenClick() {
        int requestedOrientation;

        // Each tap requests the opposite orientation, still following the sensor within that
        // orientation.
        if (isLandscape()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }

        parentActivity.setRequestedOrientation(requestedOrientation);
    }

    protected void onTakePictureClick() {
        // takePicture disables the button until its flash animation ends, so repeated taps during
        // the flash are ignored.
        if (isTakePictureActive) {
            takePicture();
        }
    }

    protected void onProblemWrapperClick() {
        // Taps on the overlay only retry when the reconnect panel is showing.
        if (isTapToReconnectEnabled) {
            problemView.setVisibility(View.GONE);
            fetchAddressAndPlay();
        }
    }

    /* video helpers [begin] */
    private void resetMediaPlayer() {
        // The player is stopped and the flags are cleared even without a view. The view updates
        // below are skipped then, because the view fields may not be set yet.
        stopRtspPlayer();

        isPreparing = false;
        isBuffering = false;
        isTapToReconnectEnabled = false;
        isFirstFrame = true;

        if (getView() == null) {
            return;
        }

        problemWrapperView.setVisibility(View.VISIBLE);
        problemView.setVisibility(View.GONE);
        bufferingView.setVisibility(View.GONE);
        setTakePictureActive(false);
    }

    private void setTakePictureActive(boolean isActive) {
        isTakePictureActive = isActive;
        // An inactive button stays visible but faded to 15% opacity.
        takePictureView.setAlpha(isActive ? 1.0f : 0.15f);
    }

    private void takePicture() {
        setTakePictureActive(false);
        // The name is the central name, the camera name and a local timestamp with milliseconds,
        // so two shots within the same second still get different names.
        String fileName = centralName + " - " + camera.getName();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss.SSS", Locale.getDefault());
        String date = simpleDateFormat.format(new Date());
        fileName += " " + date;

        path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
        file = new File(path, fileName + ".jpg");

        // Without permission, the host is asked to request it and file and path stay set for a
        // later saveFile call. The flash below runs in both cases.
        if (ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            videoActivity.requestPermission();
        else
            saveFile();

        // The flash fades in for 300 ms and then out for 300 ms, and the button is re-enabled only
        // after the fade-out ends.
        blinkView.setVisibility(View.VISIBLE);

        YoYo.with(Techniques.FadeIn)
                .duration(300)
                .onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        YoYo.with(Techniques.FadeOut)
                                .duration(300)
                                .onEnd(new YoYo.AnimatorCallback() {
                                    @Override
                                    public void call(Animator animator) {
                                        blinkView.setVisibility(View.GONE);
                                        setTakePictureActive(true);
                                    }
                                })
                                .playOn(blinkView);
                    }
                })
                .playOn(blinkView);
    }

    public void saveFile() {
        // Returns without doing anything when no capture is pending, for example when it is called
        // twice.
        if (file == null)
            return;

        // The frame is taken from the player when this method runs, which after a permission
        // request is later than the tap.
        try {
            path.mkdirs();
            OutputStream outputStream = new FileOutputStream(file);
            rtspPlayer.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            Toast.makeText(parentActivity, getString(R.string.camlib_picture_saved, Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(parentActivity, R.string.camlib_picture_save_failure, Toast.LENGTH_SHORT).show();
        }

        // Cleared after both success and failure, so a failed write is not retried automatically.
        path = null;
        file = null;
    }

    private void showReconnect() {
        // resetMediaPlayer clears isTapToReconnectEnabled, so that flag has to be set at the end
        // of this method.
        resetMediaPlayer();

        parentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        boolean isOnline = isOnline();
        // The message depends on whether the device has an active network: camera connection lost
        // versus no internet.
        connectionLostView.setVisibility(isOnline ? View.VISIBLE : View.INVISIBLE);
        internetLostView.setVisibility(isOnline ? View.INVISIBLE : View.VISIBLE);
        bufferingView.setVisibility(View.GONE);
        problemView.setVisibility(View.VISIBLE);

        isTapToReconnectEnabled = true;
    }

    private void showVideoView() {
        // Runs from the prepared callback once a real size is known; it hides the overlays and
        // enables snapshots.
        isDataSourceSet = true;
        setTakePictureActive(true);
        problemWrapperView.setVisibility(View.GONE);
        bufferingView.setVisibility(View.GONE);
        isPreparing = false;
        isFirstFrame = false;
        isBuffering = false;
    }

    private boolean isOnline() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private boolean isLandscape() {
        return Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
    }

    public void showFullscreenControls() {
        controlsView.setVisibility(View.VISIBLE);
        // The position in its parent is recorded so hideFullscreenControls can put the view back
        // after sliding it out. Until the first show it is 0,0.
        location[0] = (int) controlsView.getX();
        location[1] = (int) controlsView.getY();

        // Slides the controls in over 200 ms from the recorded position.
        YoYo.with(Techniques.SlideInUp)
                .duration(200)
                .playOn(controlsView);
    }

    public void hideFullscreenControls() {
        // The slide-out moves the view, so once it ends the recorded position is restored. The
        // view is then made invisible, keeping its layout space, ready for the next slide-in.
        YoYo.with(Techniques.SlideOutDown)
                .duration(200)
                .onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        controlsView.setX(location[0]);
                        controlsView.setY(location[1]);
                        controlsView.setVisibility(View.INVISIBLE);
                    }
                })
                .playOn(controlsView);
    }

    /* video helpers [end] */
    private Uri getRtspUri() {
        StringBuilder uri = new StringBuilder();
        uri.append("rtsp://");

        // Credentials are added only when both login and password are non-empty. Uri.encode
        // escapes reserved characters, for example a password "a:b" becomes "a%3Ab", so the
        // authority still parses.
        if (camera.getLogin() != null && !camera.getLogin().isEmpty() && camera.getPassword() != null && !camera.getPassword().isEmpty()) {
            uri.append(Uri.encode(camera.getLogin()));
            uri.append(":");
            uri.append(Uri.encode(camera.getPassword()));
            uri.append("@");
        }

        if (camera.getUseCentralAddress())
            uri.append(centralIp);
        else
            uri.append(camera.getAddress());

        uri.append(":");
        uri.append(camera.getPort());
        uri.append("/");
        uri.append(camera.getPath());

        Uri rtspUri = Uri.parse(uri.toString());

        // credentials are left out of the log
        Log.d(TAG, "Build camera \"" + camera.getName() + "\" URI: " + rtspUri.getScheme() + "://"
                + rtspUri.getHost() + ":" + rtspUri.getPort() + rtspUri.getEncodedPath());

        return rtspUri;
    }

    private void fetchAddressAndPlay() {
        // The flags are set before any asynchronous wait, so visibility changes during the wait
        // see the player as busy and do not start a second fetch.
        isTapToReconnectEnabled = false;
        isPreparing = true;

        // This can run before initViews has looked up the views, hence the null check.
        if (bufferingView != null)
            bufferingView.setVisibility(View.VISIBLE);

        if (camera.getUseCentralAddress()) {
            // Playback waits for the host to deliver the central IP through the one-time callback,
            // which also stores it for getRtspUri.
            videoActivity.addOnIpOneTimeCallback(new OnIpOneTimeCallback() {
                @Override
                public void onIp(String ip) {
                    centralIp = ip;
                    startRtspPlayer();
                }
            });
        } else {
            startRtspPlayer();
        }
    }

    private void startRtspPlayer() {

        // A playing player is left untouched. The render is bound again because stopRtspPlayer may
        // have replaced videoView since the last start.
        if (!rtspPlayer.isPlaying()) {
            rtspPlayer.setRender(videoView, isLandscape() ? TextureRenderView.AR_ASPECT_WRAP_CONTENT : TextureRenderView.AR_ASPECT_FIT_PARENT);
            rtspPlayer.setVideoPath(getRtspUri().toString());
            rtspPlayer.start();
        }
    }

    private void stopRtspPlayer() {
        // Releases the player and builds a fresh one through initPlayer, which also reattaches new
        // listeners, since the released instance is not reused.
        if (rtspPlayer != null) {
            isVideoPrepared = false;
            rtspPlayer.release(true);
            rtspPlayer = null;

            // recreate the player
            initPlayer();

            // player's view is recreated as well
            if (videoView != null) {
                // The render view is swapped for a new TextureRenderView with the same id, centred
                // and wrapping its content.
                ViewGroup parent = (ViewGroup) (videoView.getView().getParent());

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

                parent.removeView(videoView);
                videoView = null;

                TextureRenderView newView = new TextureRenderView(getContext());
                newView.setLayoutParams(lp);
                newView.setId(R.id.video_view);
                // Index 0 places the new view first in its parent, so it is drawn beneath the
                // buffering and problem overlays.
                parent.addView(newView, 0);

                videoView = newView;
            }
        }
    }

    /**
     * Must be implemented by the hosting activity, which onAttach enforces.
     */
    public interface CentralIpCallback {
        void addOnIpOneTimeCallback(OnIpOneTimeCallback callback);

        void requestPermission();
    }

    /**
     * Receives the central address once for a single pending start in fetchAddressAndPlay.
     */
    public interface OnIpOneTimeCallback {
        void onIp(String centralAddress);
    }
}
