package pl.bralelix.onvifcamera.sample;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.model.Camera;
import pl.bralelix.onvifcamera.video.VideoFragment;

/**
 * Pages through a central's cameras, hands the central IP to VideoFragments and shows fullscreen
 * controls in landscape.
 */
public class SampleCameraActivity extends AppCompatActivity implements VideoFragment.CentralIpCallback {

    //region PROPERTIES

    public static final String EXTRA_CAMERAS = "cameras";
    public static final String EXTRA_POSITION = "position";

    /**
     * The cameras to page through, as passed in EXTRA_CAMERAS.
     */
    private ArrayList<Camera> cameras;

    /**
     * Delay before the fullscreen controls are hidden
     */
    private static final int HIDE_FULLSCREEN_CONTROLS_DELAY= 2 * 1000; //2 seconds

    /**
     * Camera device's central ip address.
     */
    protected volatile String centralIp;

    /**
     * Callbacks waiting to be notified when address is fetched
     * Implemented on VideoFragment
     * @see VideoFragment.OnIpOneTimeCallback#onIp(String)
     */
    private List<VideoFragment.OnIpOneTimeCallback>  onIpOneTimeCallbacks = new ArrayList<>();

    /**
     * Flag thar indicate when AsyncTask to fetch address is executing or not.
     */
    private volatile boolean isGetAddressATExecuting = false;

    /**
     * Indicates if the fullscreen controls are open
     */
    private boolean areFullscreenControlsShown = false;

    /**
     * Handler to hide fullscreen controls
     */
    private Handler hideControlsHandler = new Handler();

    /**
     * Runnable to hide fullscreen controls
     */
    private Runnable hideControlsRunnable = new Runnable() {
        // Runs on the main thread through hideControlsHandler, so it can touch the fragment's
        // views.
        @Override
        public void run() {
            areFullscreenControlsShown = false;
            // Null until the pager has made a page primary.
            VideoFragment fragment = (VideoFragment) pagerAdapter.getCurrentFragment();
            if(fragment != null) {
                fragment.hideFullscreenControls();
            }
        }
    };

    /**
     * Adapter to navigate between cameras
     */
    private ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());


    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameras = (ArrayList<Camera>) getIntent().getSerializableExtra(EXTRA_CAMERAS);
        setupLandscapeFullscreen();
        setContentView(R.layout.a_sample_camera);
        ViewPager pager = (ViewPager) findViewById(R.id.sample_pager);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0));
    }

    /**
     * If the devices is on landscape show fullscreen(no title)
     */
    protected void setupLandscapeFullscreen() {
        if(isLandscape()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Add a single {@link VideoFragment.OnIpOneTimeCallback} that will be notified at any moment when IP is obtained.
     * If IP already obtained, then the callback is notified immediately.
     * If IP not obtained, then it fetched and the callback added to a list to be notified once obtained.
     * If IP currently fetching, then the callback is added to a list to be notified once obtained.
     * @param onIpOneTimeCallback The callback to be added
     */
    @Override
    public void addOnIpOneTimeCallback(VideoFragment.OnIpOneTimeCallback onIpOneTimeCallback) {
        // centralIp is volatile, so a value written by the background fetch is seen here.
        if(centralIp != null) {
            //IP already obtained, we call immediately callback
            onIpOneTimeCallback.onIp(centralIp);
        } else if(centralIp != null) {
            //IP obtained just now, we call immediately callback, double check centralIp required
            onIpOneTimeCallback.onIp(centralIp);
        } else {
            //IP currently null, not fetching.
            onIpOneTimeCallbacks.add(onIpOneTimeCallback);
            fetchCentralAddressIfNotRunning();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In landscape every touch shows the controls and restarts the hide timer; in portrait
        // touches pass through unchanged.
        if(isLandscape()) {
            //Handle fullscreen controls

            if(!areFullscreenControlsShown) {
                areFullscreenControlsShown = true;
                VideoFragment fragment = (VideoFragment) pagerAdapter.getCurrentFragment();
                if(fragment != null) {
                    fragment.showFullscreenControls();
                }
                hideControlsHandler.postDelayed(hideControlsRunnable, HIDE_FULLSCREEN_CONTROLS_DELAY);
            } else {
                // Removed before reposting so only one hide is pending; an earlier post would
                // otherwise hide the controls less than 2 seconds after the last touch.
                hideControlsHandler.removeCallbacks(hideControlsRunnable);
                hideControlsHandler.postDelayed(hideControlsRunnable, HIDE_FULLSCREEN_CONTROLS_DELAY);
            }
        }

        // The touch is still delivered normally after the controls are handled.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Checks if orientation is landscape or not.
     * @return {@code true}  if orientation is landscape, {@code false} otherwise
     */
    public boolean isLandscape() {
        return Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
    }

    /**
     * Fetches central address if not fetching already
     */
    protected void fetchCentralAddressIfNotRunning() {
        if (!isGetAddressATExecuting) {
            fetchCentralAddress();
        }
    }

    /**
     * Fetches central address
     *
     */
    protected void fetchCentralAddress() {
        isGetAddressATExecuting = true;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Not ready


            }
        });
    }

    /**
     * Ask for permissions we need to working with video feeds
     * @see SampleCameraActivity#onRequestPermissionsResult(int, String[], int[])
     */
    @Override
    public void requestPermission() {
        // Request code 112 must match the case in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                VideoFragment.WRITE_STORAGE_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case VideoFragment.WRITE_STORAGE_REQUEST: { // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    VideoFragment fragment = (VideoFragment) pagerAdapter.getCurrentFragment();
                    fragment.saveFile();
                } else {
                    Toast.makeText(this, "Picture saved text", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Override with the implementation to provide a camera with a central at {@code i}
     * @param i The central position
     * @return The camera
     */
    public Camera getCameraForCentralAt(int i) {
        return cameras.get(i);
    }

    /**
     * Override with the implementation to provide a list of cameras for a central.
     * @return The list of cameras
     */
    public  List<Camera> getCamerasForCentral() {
        return cameras;
    }

    /**
     * Adapter to navigate between cameras
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The page the pager last made primary; getCurrentFragment returns null before the first
         * setPrimaryItem.
         */
        private Fragment currentFragment;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter may destroy and recreate pages, so everything the
            // VideoFragment needs goes into its arguments.
            Camera camera = getCameraForCentralAt(position);

            Fragment fragment = new VideoFragment();
            Bundle args = new Bundle();
            // Shown embedded in the pager, not as a dialog.
            args.putBoolean("isDialog", false);
            args.putString("centralName", camera.getName());
            args.putString("applicationName", "APPLICATION NAME"); //TODO: Set Application Name
            args.putSerializable("camera", camera);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getCameraForCentralAt(position).getName();
        }

        @Override
        public int getCount() {
            // The page count follows the size of the central's camera list.
            return getCamerasForCentral().size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The reference changes only when a different fragment becomes primary.
            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }
    }
}
