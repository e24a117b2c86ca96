/*
 * Shows a switch that turns push alarms on or off for the central supplied by the host activity,
 * plus one checkable row per event type. The checked rows are mirrored into the Central's filter
 * string, one character per row, with '1' for on and '0' for off. setupFilters runs once the views
 * are bound: it wires the switch, inflates the rows, and then picks the enabled or disabled
 * layout. Rows 1 and 2 depend on row 0: they are disabled, and their bits forced to '0', while row
 * 0 is off. When hosted by CreateCentralActivity, a click-driven tutorial picks its steps from
 * preference flags and the shared introStep counter, and records its completion back into those
 * preferences.
 */
package pl.bralelix.versacontrol.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.activity.CentralDataProvider;
import pl.bralelix.versacontrol.activity.CreateCentralActivity;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.util.AnimUtils;
import pl.bralelix.versacontrol.util.GcmHelper;
import pl.bralelix.versacontrol.util.IntroUtils;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

@EFragment(R.layout.f_manage_notifications)
public class NotificationsFragment extends Fragment {

    /**
     * Request code handed to GcmHelper.checkPlayServices when the switch is turned on.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1;

    @ViewById(R.id.sw_alarms)
    protected Switch alarmsSW;

    @ViewById(R.id.tv_notifDisabled)
    protected TextView disabledTV;

    @ViewById(R.id.ll_filters)
    protected LinearLayout filtersLL;

    @Pref
    protected Prefs_ prefs;

    private CentralDataProvider centralDataProvider;

    private Central central;

    private TourGuide mTutorialHandler;

    private TourGuide mDismissTutorialHandler;

    private View parentBlockingView;

    /**
     * Step counter shared by every enabled-intro and disabled-intro listener instance. It starts
     * at 0 and is only ever incremented, once per click on the overlay or the blocking view.
     */
    private int introStep = 0;

    /**
     * Makes the automatic alarm switch-on in startNotificationIntro happen at most once per
     * fragment instance.
     */
    private boolean switchedAlarms;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement CentralDataProvider; a failed cast is rethrown with a
            // message naming the activity.
            centralDataProvider = (CentralDataProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be an instance of CentralDataProvider");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs onAttach to have run first so that centralDataProvider is set.
        central = centralDataProvider.getCentral();
    }

    @AfterViews
    public void setupFilters() {
        alarmsSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Play Services is checked before alarms are enabled. If it is unavailable,
                // setChecked(false) changes the switch state and re-enters this listener with
                // isChecked false, which collapses the filters and clears push and filters a
                // second time.
                if (isChecked) {
                    if (!GcmHelper.checkPlayServices(getActivity(),
                            REQUEST_GOOGLE_PLAY_SERVICES,
                            getString(R.string.playservices), getString(R.string.no),
                            null)) {
                        buttonView.setChecked(false);
                        central.setPush(false);
                        central.setPushFilters("0000000");
                        return;
                    }
                    AnimUtils.expand(filtersLL, AnimUtils.Speed.FAST);
                    central.setPush(true);
                } else {
                    AnimUtils.collapse(filtersLL, AnimUtils.Speed.FAST);
                    central.setPush(false);
                    central.setPushFilters("0000000");
                }
            }
        });

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row toggles its own CheckedTextView. The row's tag holds its filter index,
                // set in the inflation loop below.
                Checkable checkable = (Checkable) v.findViewById(android.R.id.text1);
                checkable.toggle();

                int index = (int) v.getTag();
                // Replaces one character of the stored string. Example: with "0000000", checking
                // row 3 stores "0001000".
                StringBuilder str = new StringBuilder(central.getPushFilters());
                str.setCharAt(index, checkable.isChecked() ? '1' : '0');

                // Rows 1 and 2 get '1' only when they are both checked and enabled. Example: from
                // "1110000", unchecking row 0 stores "0000000" while rows 1 and 2 keep their check
                // marks. Checking row 0 again restores "1110000".
                if (index == 0) {
                    CheckedTextView tmp = (CheckedTextView) ((ViewGroup) filtersLL.getChildAt(1)).findViewById(android.R.id.text1);
                    CheckedTextView ready = (CheckedTextView) ((ViewGroup) filtersLL.getChildAt(2)).findViewById(android.R.id.text1);
                    tmp.setEnabled(checkable.isChecked());
                    ready.setEnabled(checkable.isChecked());
                    str.setCharAt(1, tmp.isChecked() && tmp.isEnabled() ? '1' : '0');
                    str.setCharAt(2, ready.isChecked() && ready.isEnabled() ? '1' : '0');
                }

                central.setPushFilters(str.toString());
            }
        };

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Both arrays are read by the same index. The colors array and the stored filter string
        // must each be at least as long as event_types, or the indexing below throws.
        String[] filters = getResources().getStringArray(R.array.event_types);

        int[] colors = getResources().getIntArray(R.array.event_types_colors);
        for (int i = 0; i < filters.length; i++) {
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.i_manage_notifications_filter,
                    filtersLL,
                    false);
            // Index read back as the filter position in onClick.
            item.setTag(i);
            item.setOnClickListener(onClickListener);
            ImageView iv = (ImageView) item.findViewById(R.id.iv_circle);
            iv.setColorFilter(colors[i]);

            CheckedTextView tv = (CheckedTextView) item.findViewById(android.R.id.text1);
            tv.setText(filters[i]);
            tv.setChecked(central.getPushFilters().charAt(i) == '1');

            // Rows 1 and 2 hide their colour dot and take their enabled state from row 0's bit,
            // matching the rule the click handler applies.
            if (i == 1 || i == 2) {
                iv.setVisibility(View.INVISIBLE);
                tv.setEnabled(central.getPushFilters().charAt(0) == '1');
            }

            filtersLL.addView(item);
        }

        // Runs after every row has been added, so the chosen visibility covers the whole list.
        if (central.getNotificationsDisabled()) {
            disableNotifications();
        } else {
            enableNotifications();
        }
    }

    /**
     * If the switch was checked, unchecking it fires the listener, which collapses the filters and
     * clears push and the filter bits on the Central.
     */
    public void disableNotifications() {
        alarmsSW.setChecked(false);

        alarmsSW.setVisibility(View.GONE);
        disabledTV.setVisibility(View.VISIBLE);
        filtersLL.setVisibility(View.GONE);
    }

    public void enableNotifications() {
        // Refetches the central if it has not been set yet.
        if (central == null) {
            central = centralDataProvider.getCentral();
        }

        // The switch is on only when the push flag is set and at least one filter bit is '1'.
        // Checking it fires the listener, which runs the Play Services check and expands the
        // filters. The filter list's visibility uses the same condition.
        alarmsSW.setChecked(central.getPushFilters().contains("1") && central.getPush());
        alarmsSW.setVisibility(View.VISIBLE);
        disabledTV.setVisibility(View.GONE);
        filtersLL.setVisibility(central.getPushFilters().contains("1") && central.getPush() ? View.VISIBLE : View.GONE);
    }


    /* CUSTOM INSTRUCTIONS AND TUTORIAL */
    public void startNotificationIntro() {
        // Hosts other than CreateCentralActivity get no intro.
        if (getActivity() instanceof CreateCentralActivity) {

            parentBlockingView = ((CreateCentralActivity) getActivity()).getBlockingView();

            // First choice: the enabled-notifications intro, if not yet shown. Second: the
            // disabled-notifications intro, if not yet shown. Otherwise, with Play Services
            // available and notifications enabled, alarms are switched on once and a click on row
            // 0 is simulated.
            if (!centralDataProvider.getCentral().getNotificationsDisabled() && !prefs.centralEnabledNotificationIntroShown().get()) {
                // Sets mDismissTutorialHandler, which finishIntro and endIntro later clean up, so
                // it must run before either intro starts.
                dismissIntro();
                startEnabledPushIntro();

                // A click on the blocking view advances the same steps as a click on the overlay.
                parentBlockingView.setOnClickListener(onEnabledIntroClickListener());
            } else if (centralDataProvider.getCentral().getNotificationsDisabled() && !prefs.centralDisabledNotificationIntroShown().get()) {
                dismissIntro();
                startDisabledPushIntro();

                parentBlockingView.setOnClickListener(onDisabledIntroClickListener());
            } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS &&
                        !centralDataProvider.getCentral().getNotificationsDisabled() && !switchedAlarms) {
                switchedAlarms = true;
                alarmsSW.setChecked(true);

                filtersLL.getChildAt(0).callOnClick();

            }

        }
    }

    /**
     * Step 0 turns alarms on and clicks row 0 when Play Services is available; otherwise it only
     * expands the filters. It then highlights the filter list. Step 1 points at the stepper's next
     * button, and any later step finishes. Every instance shares introStep.
     */
    private View.OnClickListener onEnabledIntroClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTutorialHandler.cleanUp();
                switch (introStep) {
                    case 0:
                        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                            alarmsSW.setChecked(true);
                            filtersLL.getChildAt(0).callOnClick();
                        } else {
                            AnimUtils.expand(filtersLL, AnimUtils.Speed.FAST);
                        }

                        startPushOptionsIntro();
                        break;
                    case 1:
                        // Undoes step 0's expansion when the switch ended up off, for example
                        // after a failed Play Services check.
                        if (!alarmsSW.isChecked())
                            AnimUtils.collapse(filtersLL, AnimUtils.Speed.FAST);

                        startFinishIntro(true);
                        break;
                    default:
                        finishIntro(true);
                }

                introStep++;
            }
        };
    }

    /**
     * Two steps: step 0 points at the next button, and any later click finishes the intro.
     */
    private View.OnClickListener onDisabledIntroClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTutorialHandler.cleanUp();
                switch (introStep) {
                    case 0:
                        startFinishIntro(false);
                        break;
                    default:
                        finishIntro(false);
                }

                introStep++;
            }
        };
    }

    /**
     * Targets the alarms switch and shows the blocking view, whose click listener is attached by
     * the caller.
     */
    private void startEnabledPushIntro() {
        mTutorialHandler = TourGuide.init(getActivity())
                .with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getRectangleOverlay(onEnabledIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(getString(R.string.intro_notif_push_device))
                        .setGravity(Gravity.TOP));

        parentBlockingView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(alarmsSW);
    }

    /**
     * Targets the disabled-notifications text, with the message formatted from two string
     * resources.
     */
    private void startDisabledPushIntro() {
        final String message = getString(R.string.intro_notif_off_device, getString(R.string.versa_soft_name));

        mTutorialHandler = TourGuide.init(getActivity())
                .with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getRectangleOverlay(onDisabledIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(message));


        parentBlockingView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(disabledTV);
    }

    private void startPushOptionsIntro() {
        // Runs 500 ms later and reuses mTutorialHandler, which the click listener has already
        // cleaned up, giving it a new overlay and tooltip aimed at the filter list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mTutorialHandler
                        .setOverlay(IntroUtils.getRectangleOverlay(onEnabledIntroClickListener()))
                        .setToolTip(new ToolTip()
                                .setDescription(getString(R.string.intro_notif_filters))
                                .setGravity(Gravity.TOP))
                        .playOn(filtersLL);
            }
        }, 500L);
    }

    private void startFinishIntro(final boolean enabledNotifications) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View nextButton = null;
                // nextButton stays null when the host is not CreateCentralActivity.
                if (getActivity() instanceof CreateCentralActivity) {
                    nextButton = ((CreateCentralActivity) getActivity()).getStepperNextView();
                }
                String message = getString(R.string.intro_data_next);
                mTutorialHandler
                        .setOverlay(IntroUtils.getBigCircleOverlay(enabledNotifications ?
                                onEnabledIntroClickListener() : onDisabledIntroClickListener()))
                        .setToolTip(new ToolTip()
                                .setDescription(message)
                                .setGravity(Gravity.TOP | Gravity.LEFT))
                        .playOn(nextButton);
            }
        }, 500L);
    }

    /**
     * Marks only the intro that was just shown, then removes both tour guides and the blocking
     * view.
     */
    private void finishIntro(boolean enabledIntro) {
        if (enabledIntro) {
            prefs.centralEnabledNotificationIntroShown().put(true);
        } else {
            prefs.centralDisabledNotificationIntroShown().put(true);
        }

        mTutorialHandler.cleanUp();
        mDismissTutorialHandler.cleanUp();
        parentBlockingView.setVisibility(View.GONE);
    }

    /**
     * The cast throws unless the host is CreateCentralActivity; startNotificationIntro calls this
     * only after checking that.
     */
    public void dismissIntro() {
        mDismissTutorialHandler = IntroUtils.getSkipIntro(getActivity(), ((CreateCentralActivity) getActivity()).getSkipView(), onSkipClickListener());
    }

    View.OnClickListener onSkipClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endIntro();
            }
        };
    }

    /**
     * Skipping marks the data intro and both notification intros as shown, so none of them starts
     * again.
     */
    private void endIntro() {
        prefs.centralDataIntroShown().put(true);
        prefs.centralEnabledNotificationIntroShown().put(true);
        prefs.centralDisabledNotificationIntroShown().put(true);

        mDismissTutorialHandler.cleanUp();
        mTutorialHandler.cleanUp();
        parentBlockingView.setVisibility(View.GONE);
    }
}
