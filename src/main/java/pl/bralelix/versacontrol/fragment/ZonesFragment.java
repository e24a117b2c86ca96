/*
 * Shows the central's visible zones in a list and lets the user arm, disarm or reset alarms on the
 * selected ones through a contextual action menu. Zone data comes from the hosting activity, and
 * each row is a ZoneItemView created by ZoneRecyclerViewAdapter. An "update_info" local broadcast
 * in the "zones" category refreshes the service-mode, sabotage and troubles indicators. The
 * action-mode callback picks the visible menu items from user permissions, panel version and the
 * inputs of the selected zones. A chosen item becomes the selection bits plus an encoded mode
 * value, passed to activity.changeZones.
 */
package pl.bralelix.versacontrol.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.central.Input;
import pl.bralelix.versacontrol.central.PanelVersion;
import pl.bralelix.versacontrol.central.Zone;
import pl.bralelix.versacontrol.fragment.abs.CentralComponentsFragment;
import pl.bralelix.versacontrol.util.HexUtils;
import pl.bralelix.onvifcamera.widget.Bindable;
import pl.bralelix.versacontrol.widget.RaisedButton;

/**
 * A fragment for viewing zones.
 */
@EFragment(R.layout.f_central_zones)
@SuppressWarnings("unused")
public class ZonesFragment extends CentralComponentsFragment<Zone> {

    /**
     * Filled by the subclass's init_ with a new instance built on the hosting activity's context,
     * and handed to the base class through getAdapter.
     */
    @Bean
    protected ZoneRecyclerViewAdapter adapter;

    /**
     * Shown only while the activity reports service mode; updateInfo sets its visibility.
     */
    @ViewById(R.id.tv_service_mode)
    protected View serviceView;

    @ViewById(R.id.tv_central_sabotage)
    protected View sabotageView;

    /**
     * Visible only when the activity reports at least one visible trouble; a click jumps to the
     * troubles page.
     */
    @ViewById(R.id.bt_troubles)
    protected RaisedButton troublesView;

    /**
     * One callback instance serves the fragment's whole life, so every action mode started on this
     * list uses the same menu logic.
     */
    private CentralActionModeCallback actionModeCallback = new ActionModeCallback();

    /**
     * Adds the "zones" category to the local broadcast filter through the base class, so intents
     * tagged with it reach onReceiveLocalBroadcast.
     */
    public ZonesFragment() {
        addLocalBroadcastFilterCategory("zones");
    }

    @Override
    protected void onReceiveLocalBroadcast(Context context, Intent intent) {
        // Only "update_info" is handled here; any other action is passed to the base class
        // unchanged.
        switch (intent.getAction()) {
            case "update_info":
                updateInfo();
                break;
            default:
                super.onReceiveLocalBroadcast(context, intent);
                break;
        }
    }

    @Override
    protected List<Zone> getComponentList() {
        // Returns an empty list while no activity is attached, so isDisarmEnabled and
        // isResetAlarmEnabled loop over nothing instead of dereferencing null.
        return activity == null ? new ArrayList<Zone>() : activity.getVisibleZones();
    }

    @Override
    protected ZoneRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    @Override
    public CentralActionModeCallback getActionModeCallback() {
        return actionModeCallback;
    }

    /**
     * Runs once after the views are bound, called by the subclass from onViewChanged, and again
     * for every "update_info" broadcast. It reads activity state directly, so an activity must be
     * attached.
     */
    @AfterViews
    protected void updateInfo() {
        serviceView.setVisibility(activity.isServiceMode() ? View.VISIBLE : View.GONE);
        sabotageView.setVisibility(activity.isCentralSabotage() ? View.VISIBLE : View.GONE);
        troublesView.setVisibility(activity.getVisibleTroubles().size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Click(R.id.bt_troubles)
    protected void onTroublesBtnClick() {
        // Page index of the troubles list
        activity.goToPage(3);
    }

    /**
     * Builds the command from the selection bits of all zones, then appends the encoded sum of the
     * arm code and the delay flag. Day or night arming is dropped silently when getEnabledModes
     * lacks that mode, which matches the menu hiding those items; full arming is never filtered
     * here.
     */
    private void changeMode(ArmMode mode, DelayMode delay) {
        Collection<ArmMode> enabledModes = getEnabledModes();
        if ((ArmMode.DAY.equals(mode) && !enabledModes.contains(ArmMode.DAY)) ||
                (ArmMode.NIGHT.equals(mode) && !enabledModes.contains(ArmMode.NIGHT))) return;

        String bits = createSelectedBits(activity.getZones());
        // Arm codes sit in the low bits and delay flags in bits 6 and 7, so the sum equals a
        // bitwise OR. DAY with NONE gives 3 + 128 = 131, NIGHT with IN gives 2 + 64 = 66, and FULL
        // with BOTH gives 1 + 0 = 1.
        bits += HexUtils.fromInt(mode.getCode() + delay.getValue());
        activity.changeZones(bits);
    }

    /**
     * True only when the user may disarm and at least one selected visible zone is armed; an
     * unarmed selection hides the disarm item.
     */
    private boolean isDisarmEnabled() {
        if (!activity.getSelf().disarm) return false;

        for (Zone zone : getComponentList()) {
            if (zone.selected && zone.armed) return true;
        }
        return false;
    }

    /**
     * True only when the user may reset alarms and a selected visible zone has any of its four
     * alarm kinds in a state other than INACTIVE, so memorised alarms count too.
     */
    private boolean isResetAlarmEnabled() {
        if (!activity.getSelf().resetAlarm) return false;

        for (Zone zone : getComponentList()) {
            if (zone.selected && (
                            zone.fireAlarm != Zone.Alarm.INACTIVE ||
                            zone.breakinAlarm != Zone.Alarm.INACTIVE ||
                            zone.awareAlarm != Zone.Alarm.INACTIVE ||
                            zone.sabotageAlarm != Zone.Alarm.INACTIVE)) return true;
        }
        return false;
    }

    /**
     * Collects the arm modes the inputs allow for the current selection, looking only at the first
     * two entries of getZones, which must exist. An input counts when it exists and belongs to one
     * of those two zones that is selected; its day and night flags add DAY and NIGHT. The loop
     * stops once both modes are found. FULL is never added, so callers test only DAY and NIGHT
     * against the result.
     */
    private Collection<ArmMode> getEnabledModes() {
        Set<ArmMode> modes = new HashSet<>();
        for (Input input : activity.getInputs()) {
            // By operator precedence this skips an input that does not exist, or one that belongs
            // to neither selected zone. Example: with zone 0 selected and zone 1 not, an input
            // with firstZone false and secondZone true is skipped.
            if (!input.exists || !(activity.getZones().get(0).selected && input.firstZone) && !(activity.getZones().get(1).selected && input.secondZone))
                continue;

            if (input.activeDay) modes.add(ArmMode.DAY);
            if (input.activeNight) modes.add(ArmMode.NIGHT);
            if (modes.size() == 2) break;
        }

        return modes;
    }

    /**
     * Delay flags added to the arm code: NONE sets bit 7 (128), IN sets bit 6 (64), and BOTH adds
     * nothing.
     */
    @SuppressWarnings("unused")
    public enum DelayMode {
        NONE(1 << 7),
        IN(1 << 6),
        BOTH(0);

        private int value;

        DelayMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Arm codes carried in the low bits of the mode value. DAY 3 and NIGHT 2 are the same numbers
     * that ZoneItemView reads from Zone.mode to pick the day and night icons.
     */
    private enum ArmMode {
        DAY(3),
        NIGHT(2),
        FULL(1);

        private int code;

        ArmMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * One list row with a name, a mode icon and an optional alarm icon; the view's selected state
     * mirrors the zone's selection so the layout can highlight it.
     */
    @EViewGroup(R.layout.i_central_zones)
    public static class ZoneItemView extends RelativeLayout implements Bindable<Zone> {

        @ViewById(android.R.id.text1)
        protected TextView nameTV;

        @ViewById(android.R.id.icon1)
        protected ImageView modeIV;

        @ViewById(android.R.id.icon2)
        protected ImageView alarmIV;

        public ZoneItemView(Context context) {
            super(context);
        }

        /**
         * Every view is set on every bind because rows are reused. The alarm icon is hidden when
         * getAlarmIcon returns -1, so a recycled row never keeps an earlier zone's icon.
         */
        @Override
        public void bind(Zone zone) {
            nameTV.setText(zone.name);
            modeIV.setImageResource(getModeIcon(zone));
            if (getAlarmIcon(zone) != -1) {
                alarmIV.setVisibility(VISIBLE);
                alarmIV.setImageResource(getAlarmIcon(zone));
            } else {
                alarmIV.setVisibility(GONE);
            }
            setSelected(zone.selected);
        }

        /**
         * Countdowns outrank the armed mode. An entry countdown wins first; then an exit countdown
         * above 10 picks the long-exit icon and 1 to 10 the short one, so timeToExit 15 gives the
         * long icon and 5 the short one. Armed zones map mode 2 to night, 3 to day and any other
         * value to full. Unarmed zones get the transparent color resource, which blanks the image.
         */
        private int getModeIcon(Zone zone) {
            if (zone.timeToEnter > 0) {
                return R.drawable.time_in_lightblue_36dp;
            } else if (zone.timeToExit > 10) {
                return R.drawable.time_out_long_lightblue_36dp;
            } else if (zone.timeToExit > 0) {
                return R.drawable.time_out_lightblue_36dp;
            } else if (zone.armed) {
                switch (zone.mode) {
                    case 2:
                        return R.drawable.mode_night_lightblue_36dp;
                    case 3:
                        return R.drawable.mode_day_lightblue_36dp;
                    default:
                        return R.drawable.mode_full_lightblue_36dp;
                }
            } else {
                return android.R.color.transparent;
            }
        }

        /**
         * Any ACTIVE alarm outranks every MEMORY one, and within each state the order is fire,
         * break-in, warning, tamper; -1 means no alarm and no icon.
         */
        private int getAlarmIcon(Zone zone) {
            if (Zone.Alarm.ACTIVE.equals(zone.fireAlarm)) {
                return R.drawable.alarm_fire_red_36dp;
            } else if (Zone.Alarm.ACTIVE.equals(zone.breakinAlarm)) {
                return R.drawable.alarm_burglary_red_36dp;
            } else if (Zone.Alarm.ACTIVE.equals(zone.awareAlarm)) {
                return R.drawable.alarm_warning_red_36dp;
            } else if (Zone.Alarm.ACTIVE.equals(zone.sabotageAlarm)) {
                return R.drawable.alarm_tamper_red_36dp;
            } else if (Zone.Alarm.MEMORY.equals(zone.fireAlarm)) {
                return R.drawable.alarm_fire_memory_grey_36dp;
            } else if (Zone.Alarm.MEMORY.equals(zone.breakinAlarm)) {
                return R.drawable.alarm_burglary_memory_grey_36dp;
            } else if (Zone.Alarm.MEMORY.equals(zone.awareAlarm)) {
                return R.drawable.alarm_warning_grey_36dp;
            } else if (Zone.Alarm.MEMORY.equals(zone.sabotageAlarm)) {
                return R.drawable.alarm_tamper_memory_grey_36dp;
            } else {
                return -1;
            }
        }
    }

    @EBean
    public static class ZoneRecyclerViewAdapter extends CentralComponentRecyclerViewAdapter<Zone, ZoneItemView> {

        @RootContext
        protected Context context;

        @Override
        protected ZoneItemView onCreateItemView(ViewGroup parent, int viewType) {
            // build inflates the row layout and binds its child views before returning, so bind
            // can be called on the row at once.
            return ZonesFragment_.ZoneItemView_.build(context);
        }
    }

    /**
     * Builds and refreshes the contextual menu for the current zone selection and turns a chosen
     * item into a zone command.
     */
    private class ActionModeCallback extends CentralActionModeCallback {

        /**
         * Day and night items follow getEnabledModes. Without arm permission all arm entries are
         * hidden; otherwise panels that do not satisfy V1_06 lose the enter-delay variants. Disarm
         * and reset follow their checks. Returning false when nothing is visible makes Android
         * abort the action mode, so no empty menu appears.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.central_zones_cab, menu);

            Collection<ArmMode> enabledModes = getEnabledModes();
            menu.findItem(R.id.action_arm_day).setVisible(enabledModes.contains(ArmMode.DAY));
            menu.findItem(R.id.action_arm_night).setVisible(enabledModes.contains(ArmMode.NIGHT));

            if (!activity.getSelf().arm) {
                menu.findItem(R.id.action_arm_day).setVisible(false);
                menu.findItem(R.id.action_arm_night).setVisible(false);
                menu.findItem(R.id.action_arm_full).setVisible(false);
            } else if (!PanelVersion.V1_06.isSatisfiedBy(activity.getCentral().getPanelVersion())) {
                menu.findItem(R.id.action_arm_day_enter_delay).setVisible(false);
                menu.findItem(R.id.action_arm_night_enter_delay).setVisible(false);
                menu.findItem(R.id.action_arm_full_enter_delay).setVisible(false);
            }

            if (!isDisarmEnabled()) {
                menu.findItem(R.id.action_disarm).setVisible(false);
            }

            if (!isResetAlarmEnabled()) {
                menu.findItem(R.id.action_disable_alarm).setVisible(false);
            }

            return menu.hasVisibleItems();
        }

        /**
         * Runs when the action mode is invalidated, to track selection changes. Disarm and reset
         * visibility are recomputed and count as a change only when they differ. Day and night are
         * reset from getEnabledModes every time, and without arm permission the arm items are
         * hidden and a change is always reported.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean changed = false;

            Collection<ArmMode> enabledModes = getEnabledModes();
            menu.findItem(R.id.action_arm_day).setVisible(enabledModes.contains(ArmMode.DAY));
            menu.findItem(R.id.action_arm_night).setVisible(enabledModes.contains(ArmMode.NIGHT));

            if (menu.findItem(R.id.action_disarm).isVisible() != isDisarmEnabled()) {
                menu.findItem(R.id.action_disarm).setVisible(isDisarmEnabled());
                changed = true;
            }

            if (menu.findItem(R.id.action_disable_alarm).isVisible() != isResetAlarmEnabled()) {
                menu.findItem(R.id.action_disable_alarm).setVisible(isResetAlarmEnabled());
                changed = true;
            }

            if (!activity.getSelf().arm) {
                menu.findItem(R.id.action_arm_day).setVisible(false);
                menu.findItem(R.id.action_arm_night).setVisible(false);
                menu.findItem(R.id.action_arm_full).setVisible(false);
                changed = true;
            }

            return changed;
        }

        /**
         * Each arm item maps to one ArmMode and DelayMode pair. Disarm sends mode value 0 and
         * reset sends 4 after the same selection bits. A handled item finishes the action mode,
         * which ends the selection; unknown ids return false.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean actionHandled = false;

            switch (item.getItemId()) {
                case R.id.action_arm_day_no_delay:
                    changeMode(ArmMode.DAY, DelayMode.NONE);
                    actionHandled = true;
                    break;

                case R.id.action_arm_day_enter_delay:
                    changeMode(ArmMode.DAY, DelayMode.IN);
                    actionHandled = true;
                    break;

                case R.id.action_arm_day_both_delay:
                    changeMode(ArmMode.DAY, DelayMode.BOTH);
                    actionHandled = true;
                    break;

                case R.id.action_arm_night_no_delay:
                    changeMode(ArmMode.NIGHT, DelayMode.NONE);
                    actionHandled = true;
                    break;

                case R.id.action_arm_night_enter_delay:
                    changeMode(ArmMode.NIGHT, DelayMode.IN);
                    actionHandled = true;
                    break;

                case R.id.action_arm_night_both_delay:
                    changeMode(ArmMode.NIGHT, DelayMode.BOTH);
                    actionHandled = true;
                    break;

                case R.id.action_arm_full_no_delay:
                    changeMode(ArmMode.FULL, DelayMode.NONE);
                    actionHandled = true;
                    break;

                case R.id.action_arm_full_enter_delay:
                    changeMode(ArmMode.FULL, DelayMode.IN);
                    actionHandled = true;
                    break;

                case R.id.action_arm_full_both_delay:
                    changeMode(ArmMode.FULL, DelayMode.BOTH);
                    actionHandled = true;
                    break;

                case R.id.action_disarm:
                    String disarmBits = createSelectedBits(activity.getZones());
                    disarmBits += HexUtils.fromInt(0);
                    activity.changeZones(disarmBits);
                    actionHandled = true;
                    break;

                case R.id.action_disable_alarm:
                    String resetAlarmBits = createSelectedBits(activity.getZones());
                    resetAlarmBits += HexUtils.fromInt(4);
                    activity.changeZones(resetAlarmBits);
                    actionHandled = true;
                    break;

            }

            if (actionHandled) mode.finish();
            return actionHandled;
        }
    }
}
