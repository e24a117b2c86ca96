/*
 * Lists the outputs supplied by the host activity through the shared CentralComponentsFragment
 * machinery. The list comes from the activity's visible outputs, and the adapter binds each output
 * to a row showing its name, a state dot and its selection. The contextual action bar offers arm
 * when a selected output is inactive and disarm when a selected output is active. Choosing one
 * sends a bit string built from the selection to changeActiveOutputs and then clears the
 * selection. Clicks on outputs without control show a toast and return false.
 */
package pl.bralelix.versacontrol.fragment;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.central.Output;
import pl.bralelix.versacontrol.fragment.abs.CentralComponentsFragment;
import pl.bralelix.onvifcamera.widget.Bindable;

@EFragment(R.layout.v_recycler_view)
public class OutputsFragment extends CentralComponentsFragment<Output> {

    @Bean
    protected OutputRecyclerViewAdapter adapter;

    private CentralActionModeCallback actionModeCallback = new ActionModeCallback();

    public OutputsFragment() {
        super();
        addLocalBroadcastFilterCategory("outputs");
    }

    @Override
    protected List<Output> getComponentList() {
        // Before an activity is available the list is empty, so the arm and disarm checks both
        // return false.
        if (activity == null) {
            return new ArrayList<>();
        } else {
            return activity.getVisibleOutputs();
        }
    }

    @Override
    protected OutputRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    @Override
    public CentralActionModeCallback getActionModeCallback() {
        return actionModeCallback;
    }

    @Override
    protected boolean onItemClick(Output item, View view, int position) {
        // Outputs without control show a forbidden message, and the click result is reported as
        // false to the base class.
        if (!item.control) {
            Toast.makeText(activity, getString(R.string.forbidden_activity), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * True when any selected output is inactive. With a mixed selection, both arm and disarm
     * become visible.
     */
    private boolean isArmEnabled() {
        for (Output o : getComponentList()) {
            if (o.selected && !o.active)
                return true;
        }

        return false;
    }

    private boolean isDisarmEnabled() {
        for (Output o : getComponentList()) {
            if (o.selected && o.active)
                return true;
        }

        return false;
    }

    // Builds the output control bit string: the selected-output bits padded with zero groups depending on the mode
    private void changeState(Mode mode) {
        // For ARM the result is the selected bits followed by "00000000"; for DISARM it is "0000",
        // then the selected bits, then "0000". The selected bits come from all outputs, not only
        // the visible ones.
        String bits = "";

        if (Mode.DISARM.equals(mode)) {
            bits += "0000";
        }

        bits += createSelectedBits(activity.getOutputs());

        if (!Mode.DISARM.equals(mode))
            bits += "0000";

        bits += "0000";

        activity.changeActiveOutputs(bits);
        // Selection is cleared after the state change is sent.
        unselectAll();
    }


    private class ActionModeCallback extends CentralActionModeCallback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.central_outputs_cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Visibility is recomputed from the current selection each time the action mode is
            // prepared.
            menu.findItem(R.id.action_disarm).setVisible(isDisarmEnabled());
            menu.findItem(R.id.action_arm).setVisible(isArmEnabled());
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only arm and disarm finish the action mode and report the click as handled; other
            // items return false and leave it open.
            boolean closeAB = false;
            switch (item.getItemId()) {
                case R.id.action_arm:
                    changeState(Mode.ARM);
                    closeAB = true;
                    break;
                case R.id.action_disarm:
                    changeState(Mode.DISARM);
                    closeAB = true;
                    break;
            }

            if (closeAB) {
                mode.finish();
            }

            return closeAB;
        }
    }


    public enum Mode {
        ARM, DISARM
    }


    @EBean
    public static class OutputRecyclerViewAdapter extends CentralComponentsFragment.CentralComponentRecyclerViewAdapter<Output, OutputItemView> {
        @RootContext
        protected Context context;

        @Override
        protected OutputItemView onCreateItemView(ViewGroup parent, int viewType) {
            // Builds each row with the adapter's root context.
            return OutputsFragment_.OutputItemView_.build(context);
        }
    }

    @EViewGroup(R.layout.i_central_inputs)
    public static class OutputItemView extends RelativeLayout implements Bindable<Output> {
        @ViewById(android.R.id.text1)
        protected TextView nameTV;

        @ViewById(android.R.id.icon1)
        protected ImageView stateIV;

        public OutputItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(Output output) {
            nameTV.setText(output.name);
            // Outputs without control are drawn at half opacity.
            nameTV.setAlpha(output.control ? 1 : 0.5f);
            stateIV.setImageResource(getStateIcon(output));
            setSelected(output.selected);
        }

        private int getStateIcon(Output output) {
            // Green when the output is active, grey otherwise.
            return output.active ? R.drawable.circle_green_24dp : R.drawable.circle_grey_24dp;
        }
    }

}
