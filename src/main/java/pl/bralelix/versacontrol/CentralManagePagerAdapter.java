/*
 * Supplies the fragments and icons for the central management tab pager. The constructor builds a
 * fixed list of fragment and icon pairs once, so getItem, getCount and getPageIcon all index the
 * same list and each tab keeps a single fragment instance. Page titles are null, so a tab carries
 * only its icon. setPrimaryItem records the fragment the pager reports as primary, so callers can
 * reach the visible tab.
 */
package pl.bralelix.versacontrol;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.versacontrol.fragment.CamerasConfigFragment_;
import pl.bralelix.versacontrol.fragment.CentralDataFragment_;
import pl.bralelix.versacontrol.fragment.NotificationsFragment_;

/**
 * Pager adapter and icon setup for the central management tabs.
 */
public final class CentralManagePagerAdapter extends FragmentPagerAdapter {

    /**
     * Class for holding data associated with a tab (fragment and icon).
     */
    private class Position {

        /**
         * Both are fixed at construction; this pair is what each list index stands for.
         */
        final Fragment fragment;
        final Drawable icon;

        public Position(Fragment fragment, Drawable icon) {
            this.fragment = fragment;
            this.icon = icon;
        }
    }

    /**
     * Android context
     */
    private final Context context;

    /**
     * List of tab positions
     */
    private final List<Position> positions = new ArrayList<>();

    /**
     * Current tab
     */
    private Fragment currentFragment;

    /**
     * Constructor setup the list of tabs.
     */
    public CentralManagePagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        setupPositions();
    }

    /**
     * Setups the tab fragment and icon.
     */
    private void setupPositions() {
        // Insertion order is the tab order: central data, then notifications, then cameras.
        positions.add(new Position(CentralDataFragment_.builder().build(),
                context.getResources().getDrawable(R.drawable.manipulator_white_24dp)));
        positions.add(new Position(NotificationsFragment_.builder().build(),
                context.getResources().getDrawable(R.drawable.notification_white_24dp)));
        // The cameras tab exists only on KitKat and newer, so getCount is 3 there and 2 below; any
        // index past that range throws from positions.get.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            positions.add(new Position(CamerasConfigFragment_.builder().build(),
                    context.getResources().getDrawable(R.drawable.camera_white_24dp)));
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Hands back the pre-built instance instead of creating a new fragment on each call.
        return positions.get(position).fragment;
    }

    @Override
    public int getCount() {
        return positions.size();
    }

    /**
     * Returns icon associated with a tab.
     */
    public Drawable getPageIcon(int position) {
        return positions.get(position).icon;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Null gives an empty label, so getPageIcon supplies the only per-tab decoration.
        return null;
    }

    /**
     * Tracks currently selected tab.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Compared by reference, so the field changes only when a different fragment becomes
        // primary; it stays null until the pager first calls this.
        if(getCurrentFragment() != object) {
            currentFragment = ((Fragment) object);
        }
        // The superclass call must still run, because FragmentPagerAdapter uses it to update the
        // menu visibility and user-visible hint of the primary fragment.
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
