/*
 * Base fragment that binds to a CentralActivity and receives local broadcasts only while resumed.
 * The receiver is registered in onResume with a filter of seven actions and unregistered in
 * onPause. Each broadcast it receives is passed to onReceiveLocalBroadcast for subclasses to
 * handle.
 */
package pl.bralelix.versacontrol.fragment.abs;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import pl.bralelix.versacontrol.activity.CentralActivity;

import ru.noties.debug.Debug;

public abstract class CentralFragment extends Fragment {

    /**
     * Set in onAttach; null before the fragment is attached.
     */
    protected CentralActivity activity;
    /**
     * Filled in the constructor, so the action list is complete before the first registration.
     */
    private final IntentFilter localBroadcastFilter = new IntentFilter();
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveLocalBroadcast(context, intent);
        }
    };

    /**
     * Window y coordinate where this fragment's content ends, computed by subclasses.
     */
    public abstract int getContentEndPosY();

    protected CentralFragment() {
        super();
        fillLocalBroadcastFilter();
    }

    private void fillLocalBroadcastFilter() {
        localBroadcastFilter.addAction("refresh");
        localBroadcastFilter.addAction("refresh_finished");
        localBroadcastFilter.addAction("refresh_single");
        localBroadcastFilter.addAction("show_refreshing_top");
        localBroadcastFilter.addAction("hide_refreshing_top");
        localBroadcastFilter.addAction("update_buttons");
        localBroadcastFilter.addAction("update_info");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = (CentralActivity) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the activity, so attaching to any other activity type
            // fails at once.
            throw new ClassCastException(activity.toString() + " must be instance of CentralActivity");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(activity).registerReceiver(localBroadcastReceiver, localBroadcastFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(localBroadcastReceiver);
    }

    /**
     * An intent matches only if each of its categories is in the filter, so added categories let
     * categorized broadcasts through.
     */
    protected final void addLocalBroadcastFilterCategory(String category) {
        localBroadcastFilter.addCategory(category);
    }

    /**
     * Fallback for actions a subclass does not handle: it only logs a warning.
     */
    protected void onReceiveLocalBroadcast(Context context, Intent intent) {
        Debug.w("Unhandled local broadcast action: %s", intent.getAction());
    }
}
