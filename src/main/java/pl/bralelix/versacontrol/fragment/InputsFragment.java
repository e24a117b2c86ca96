/*
 * Lists the activity's visible inputs in a recycler view and lets the user select them, then lock
 * them permanently, lock them temporarily or unlock them from a contextual action bar. The
 * action-mode callback shows only the actions that at least one selected input permits, and it
 * closes the mode when none remain. A chosen action calls changeState, which encodes the lock
 * state of the first 31 inputs as two hex strings, passes them to the activity and clears the
 * selection. InputItemView shows each input's name, dims disabled inputs and picks one state icon
 * by priority. The adapter creates its rows through the subclass's build method.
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
import pl.bralelix.versacontrol.central.Input;
import pl.bralelix.versacontrol.fragment.abs.CentralComponentsFragment;
import pl.bralelix.versacontrol.util.HexUtils;
import pl.bralelix.onvifcamera.widget.Bindable;

@EFragment(R.layout.v_recycler_view)
public class InputsFragment extends CentralComponentsFragment<Input> {
    @Bean
    protected InputRecyclerViewAdapter adapter;
    private CentralActionModeCallback actionModeCallback = new ActionModeCallback();

    public InputsFragment() {
        // Adds the "inputs" category to the local-broadcast filter kept by the parent fragment.
        addLocalBroadcastFilterCategory("inputs");
    }

    @Override
    protected List<Input> getComponentList() {
        // Before an activity is available, an empty list is returned instead of null, so the loops
        // over it simply find nothing.
        if (activity == null) {
            return new ArrayList<>();
        }
        return activity.getVisibleInputs();
    }

    @Override
    protected InputRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    @Override
    public CentralActionModeCallback getActionModeCallback() {
        return actionModeCallback;
    }

    @Override
    protected boolean onItemClick(Input input, View view, int position) {
        // A disabled input only shows a toast and reports false to the parent's click handling.
        if (!input.isEnabled()) {
            Toast.makeText(activity, getString(R.string.forbidden_activity), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Returns true as soon as any selected input allows permanent locking. With nothing selected,
     * this check and the next two all return false.
     */
    private boolean isLockPermanentlyEnabled() {
        for (Input input : getComponentList()) {
            if (input.selected && input.canLockPermanently) {
                return true;
            }
        }
        return false;
    }

    private boolean isLockTemporaryEnabled() {
        for (Input input : getComponentList()) {
            if (input.selected && input.canLockTemporary) {
                return true;
            }
        }
        return false;
    }

    private boolean isUnlockEnabled() {
        for (Input input : getComponentList()) {
            if (input.selected && input.canUnlock) {
                return true;
            }
        }
        return false;
    }

    private void changeState(Mode mode) {
        // Reads activity.getInputs(), not the visible list, so at least 31 inputs must exist
        // there. Each group of eight bits is built by prepending, so the lowest index in a group
        // ends up as its rightmost bit.
        String binaryValue = "";
        for (int i = 0; i < 4; i++) {
            String part = "";
            for (int j = 0; j < 8; j++) {
                Input input = activity.getInputs().get(i * 8 + j);
                if (input.selected) {
                    // Selected inputs get bit 1 for either lock mode and 0 for UNLOCK. Unselected
                    // inputs keep their current locked flag. For example, with inputs 0 and 2
                    // selected for LOCK_TEMPORARY and nothing locked, the first group is
                    // "00000101".
                    part = (Mode.LOCK_PERMANENTLY.equals(mode) || Mode.LOCK_TEMPORARY.equals(mode) ? 1 : 0) + part;
                } else {
                    int bit = 0;
                    if (input.locked) {
                        bit = 1;
                    }
                    part = bit + part;
                }
                // Index 30 is the last input encoded. A leading "0" pads the last group (indexes
                // 24 to 30) to eight bits, so the mask is 32 bits long.
                if (i * 8 + j == 30) {
                    part = "0" + part;
                    break;
                }
            }
            binaryValue += part;
        }
        String newState = HexUtils.fromBinary(binaryValue);

        binaryValue = "";
        for (int i = 0; i < 4; i++) {
            String part = "";
            for (int j = 0; j < 8; j++) {
                Input input = activity.getInputs().get(i * 8 + j);
                if (input.selected) {
                    // The second mask marks permanent locks only: selected inputs get 1 just for
                    // LOCK_PERMANENTLY, and unselected ones keep 1 only when they are both locked
                    // and lockedPermanently.
                    part = (Mode.LOCK_PERMANENTLY.equals(mode) ? 1 : 0) + part;
                } else {
                    int bit = 0;
                    if (input.locked && input.lockedPermanently) {
                        bit = 1;
                    }
                    part = bit + part;
                }
                if (i * 8 + j == 30) {
                    part = "0" + part;
                    break;
                }
            }
            binaryValue += part;
        }
        // The state sent to the activity is the hex of the first mask followed by the hex of the
        // second mask.
        newState += HexUtils.fromBinary(binaryValue);
        activity.changeLockedInputs(newState);
        // The selection is cleared after the change is sent, so a later action starts from an
        // empty selection.
        unselectAll();
    }

    public enum Mode {
        LOCK_PERMANENTLY,
        LOCK_TEMPORARY,
        UNLOCK
    }

    private class ActionModeCallback extends CentralActionModeCallback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.central_inputs_cab, menu);

            menu.findItem(R.id.action_lock_permanently).setVisible(isLockPermanentlyEnabled());
            menu.findItem(R.id.action_lock_temporary).setVisible(isLockTemporaryEnabled());
            menu.findItem(R.id.action_unlock).setVisible(isUnlockEnabled());

            // Returning false when no action is visible prevents the action mode from starting.
            return menu.hasVisibleItems();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // When the current selection permits none of the actions, the mode is closed instead
            // of updating the menu.
            if (!isLockPermanentlyEnabled()
                    && !isLockTemporaryEnabled()
                    && !isUnlockEnabled()) {
                mode.finish();
                return true;
            }

            boolean updated = false;

            if (menu.findItem(R.id.action_lock_permanently).isVisible() != isLockPermanentlyEnabled()) {
                menu.findItem(R.id.action_lock_permanently).setVisible(isLockPermanentlyEnabled());
                updated = true;
            }
            if (menu.findItem(R.id.action_lock_temporary).isVisible() != isLockTemporaryEnabled()) {
                menu.findItem(R.id.action_lock_temporary).setVisible(isLockTemporaryEnabled());
                updated = true;
            }
            if (menu.findItem(R.id.action_unlock).isVisible() != isUnlockEnabled()) {
                menu.findItem(R.id.action_unlock).setVisible(isUnlockEnabled());
                updated = true;
            }

            // Returns true only if some visibility changed, signalling that the menu was updated.
            return updated;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean flag = false;
            switch (item.getItemId()) {
            case R.id.action_lock_permanently: {
                changeState(Mode.LOCK_PERMANENTLY);
                flag = true;
                break;
            }
            case R.id.action_lock_temporary: {
                changeState(Mode.LOCK_TEMPORARY);
                flag = true;
                break;
            }
            case R.id.action_unlock: {
                changeState(Mode.UNLOCK);
                flag = true;
                break;
            }
            }
            if (flag) {
                mode.finish(); // action picked, so close the CAB
            }
            // An unknown item id returns false and leaves the mode open.
            return flag;
        }
    }

    @EViewGroup(R.layout.i_central_inputs)
    public static class InputItemView extends RelativeLayout implements Bindable<Input> {
        @ViewById(android.R.id.text1)
        protected TextView nameTV;
        @ViewById(android.R.id.icon1)
        protected ImageView stateIV;

        public InputItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(Input input) {
            nameTV.setText(input.name);
            // Disabled inputs are drawn at half opacity, matching the toast shown when one is
            // clicked.
            nameTV.setAlpha(input.isEnabled() ? 1.0f : 0.5f);
            stateIV.setImageResource(getStateIcon(input));
            // The row's selected state mirrors input.selected, so the selection appears on the row
            // after each bind.
            this.setSelected(input.selected);
        }

        private int getStateIcon(Input input) {
            // Flags are tested in a fixed order and the first true one wins. For example, an input
            // that is locked but not lockedPermanently gets the temporary-lock icon even if
            // sabotage is also set. With no flag set, the armed icon is used.
            return (input.locked
                    && input.lockedPermanently) ? R.drawable.locked_permanently_red_24dp
                    : input.locked ? R.drawable.locked_temporary_red_24dp
                    : input.sabotage ? R.drawable.alarm_tamper_red_24dp
                    : input.longViolation ? R.drawable.trouble_high_yellow_24dp
                    : input.violated ? R.drawable.circle_green_24dp
                    : input.sabotageMemory ? R.drawable.alarm_tamper_memory_grey_24dp
                    : input.alarmMemory ? R.drawable.alarm_burglary_memory_grey_24dp
                    : input.noViolation ? R.drawable.trouble_low_yellow_24dp
                    : R.drawable.armed_green_24dp;
        }
    }

    @EBean
    public static class InputRecyclerViewAdapter extends CentralComponentRecyclerViewAdapter<Input, InputItemView> {
        @RootContext
        protected Context context;

        @Override
        protected InputItemView onCreateItemView(ViewGroup parent, int viewType) {
            // Rows come from the subclass's build method, so the layout is inflated and nameTV and
            // stateIV are bound before bind is called.
            return InputsFragment_.InputItemView_.build(context);
        }
    }
}
