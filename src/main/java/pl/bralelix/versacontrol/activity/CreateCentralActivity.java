/*
 * Runs a paged form for adding a central. Swiping is off, so the back and next buttons move
 * between pages through goToPage. Next on page 0 asks CentralDataFragment to validate; success
 * arrives in onCentralDataValidationSuceeded, which checks the MAC and code with the notification
 * server unless that pair was already accepted, then advances. On the last page saveCentral
 * registers push with the server when push is on, then inserts the central, its empty events and
 * its cameras. The central and camera list live here and are handed out through
 * CentralDataProvider, so those same objects are what gets saved.
 */
package pl.bralelix.versacontrol.activity;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

import pl.bralelix.onvifcamera.video.VideoFragment;
import pl.bralelix.versacontrol.CentralManagePagerAdapter;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.activity.abs.SecuredActivity;
import pl.bralelix.versacontrol.at.NotifServerRegistrationAT;
import pl.bralelix.versacontrol.at.NotifServerValidationAT;
import pl.bralelix.versacontrol.dao.Camera;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.CentralDao;
import pl.bralelix.versacontrol.fragment.CamerasConfigFragment;
import pl.bralelix.versacontrol.fragment.CentralDataFragment;
import pl.bralelix.versacontrol.fragment.NotificationsFragment;
import pl.bralelix.versacontrol.fragment.dialog.QrCodePasswordDialog;
import pl.bralelix.versacontrol.helper.DatabaseHelper;
import pl.bralelix.versacontrol.util.ViewUtils;
import pl.bralelix.versacontrol.widget.NonSwipeableViewPager;

import ru.noties.debug.Debug;

/**
 * The {@code CreateCentralActivity} class guides the user through adding a new {@link Central}.
 * The pages of {@link CentralManagePagerAdapter} fill in its data, and it is saved
 * when the user confirms the last page.
 */
@OptionsMenu(R.menu.create_central_actions)
@EActivity(R.layout.a_create_central)
public class CreateCentralActivity extends SecuredActivity implements
		CentralDataProvider, CentralDataFragment.OnCentralDataValidationSuceededListener, VideoFragment.CentralIpCallback,
		QrCodePasswordDialog.QrCodePasswordObtained {

	@App
	protected Versa app;
	@OptionsMenuItem(R.id.scan_qrcode)
	protected MenuItem qrcodeScan;

	@ViewById(R.id.toolbar)
	protected Toolbar toolbar;
	@ViewById(R.id.bt_step_back)
	protected Button stepBackBT;
	@ViewById(R.id.bt_step_next)
	protected Button stepNextBT;
	@ViewById(R.id.pager)
	protected NonSwipeableViewPager pager;
	@ViewById(R.id.ll_stepper_dots)
	protected ViewGroup stepperDotsVG;
	@ViewById(R.id.block_view)
	protected View blockView;
	@ViewById(R.id.fl_skip)
	FrameLayout skip;
	/**
	 * Pager adapter.
	 */
	private CentralManagePagerAdapter pagerAdapter;

	@SystemService
	protected InputMethodManager inputMethodManager;

	/**
	 * Mac plus code last accepted by the server check; it starts null and equalsIgnoreCase(null)
	 * is false, so the first validation always goes to the server.
	 */
	private String lastValidatedMacAndCodeConcat;

	/**
	 * Passed on to MainActivity when the intent carries the connect action.
	 */
	@Extra
	protected String mac;

	private Central central;
	/**
	 * Live list handed out by getCameras; saveCameras inserts whatever it holds at save time.
	 */
	private List<Camera> cameras = new ArrayList<>();

	@OptionsItem(R.id.scan_qrcode)
	protected void onQRCodeAction(){
		// Clears focus on page 0's fragment, then forwards to the current one; the scan item is
		// shown only on page 0, and any other fragment type ends in the logged ClassCastException.
		try {
			((CentralDataFragment) pagerAdapter.getItem(0)).clearFocus();
			((CentralDataFragment) pagerAdapter.getCurrentFragment()).qrCodeButtonClicked();

		}catch (ClassCastException exception){
			Debug.e("Expected current fragment to be a "+CentralDataFragment.class+" instance to handle QR Code button click",exception);
		}
	}

    public View getBlockingView() {
        return blockView;
    }

    public View getStepperNextView() {
        return stepNextBT;
    }
    public View getSkipView(){
        return skip;
    }

    @AfterExtras
	protected void executeConnectToCentralFromExtra() {
		// Only the connect action redirects: once whenAppUnlocked runs the task, MainActivity gets
		// the same mac and action and this activity finishes.
		if ("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL".equals(getIntent().getAction()))
			whenAppUnlocked(new Runnable() {

				@Override
				public void run() {
					MainActivity_.intent(CreateCentralActivity.this).mac(mac).action(getIntent().getAction()).start();
					CreateCentralActivity.this.finish();
				}
			});
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// Only a CONNECT_TO_CENTRAL intent replaces getIntent(), so its extras reach executeConnectToCentralFromExtra;
		// other intents leave getIntent() as it was.
		if ("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction()))
			setIntent(intent);
		// The notification action forwards only the action, with no mac, and likewise replaces
		// this screen once unlocked.
		if ("pl.bralelix.versacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction()))
			whenAppUnlocked(new Runnable() {

				@Override
				public void run() {
					MainActivity_.intent(CreateCentralActivity.this).action(intent.getAction()).start();
					CreateCentralActivity.this.finish();
				}
			});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so anything that calls getCentral during that call gets
		// a non-null central.
		central = createInitialCentral();

		if (savedInstanceState != null) {
			// Dropping the saved view-hierarchy state keeps views from being restored from the
			// previous instance, so the form starts with fresh views.
			savedInstanceState.remove("android:viewHierarchyState");
		}
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	protected void setupView() {

		setSupportActionBar(toolbar);

		// setupViewPager must come before setupStepperDots, which reads pagerAdapter.getCount().
		setupViewPager();
		setupStepperDots();
	}
public void ChangeSkipLocation(){
skip.setLeft(220);

}
	/**
	 * Setup the {@link ViewPager} holding fragments.
	 */
	protected void setupViewPager() {
		pagerAdapter = new CentralManagePagerAdapter(this, getSupportFragmentManager());

		pager.setAdapter(pagerAdapter);
		// With swiping off, pages change only through goToPage, so a swipe cannot bypass the
		// checks in onStepNextClick.
		pager.setSwipeEnabled(false);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// Index of the dot currently shown as active; it starts at 0 to match the dot styled
			// in setupStepperDots.
			private int oldPosition = 0;

			@Override
			public void onPageSelected(int position) {
				// The QR scan item is visible only on page 0, whose fragment handles it in
				// onQRCodeAction.
				if (position == 0)
					qrcodeScan.setVisible(true);
				else
					qrcodeScan.setVisible(false);
				// hide keyboard when changing page
				inputMethodManager.hideSoftInputFromWindow(pager.getWindowToken(), 0);

				pager.clearFocus();

				// hide back button when at first page
				stepBackBT.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);

				// change next to done when at last page
				stepNextBT.setText(position == pagerAdapter.getCount() - 1 ? R.string.done : R.string.stepper_next);


				// change next button arrow
				int iconId = position == pagerAdapter.getCount() - 1 ? R.drawable.check_lightblue_18dp : R.drawable.chevron_right_lightblue_18dp;
				// The last page shows done with a check icon and the others show next with a
				// chevron; with 3 pages, position 2 gets done.
				stepNextBT.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(iconId), null);

				// animate dots
				ImageView oldDot = ((ImageView) stepperDotsVG.getChildAt(oldPosition).findViewById(R.id.iv_stepper_dot));
				// Child index matches page index because setupStepperDots inflates exactly one dot
				// per page, in order.
				ImageView newDot = ((ImageView) stepperDotsVG.getChildAt(position).findViewById(R.id.iv_stepper_dot));
				animateDotsTransition(oldDot, newDot);

				// Stored after the animation starts, so the next page change shrinks this dot.
				oldPosition = position;
			}
		});
	}

	/**
	 * Setup the dots presented at the bottom of pager. One dot for each page.
	 */
	protected void setupStepperDots() {
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			// attachToRoot true adds each inflated dot as the next child of stepperDotsVG.
			getLayoutInflater().inflate(R.layout.i_stepper_dot, stepperDotsVG, true);
		}

		// setup first dot manually
		ImageView sv = (ImageView) stepperDotsVG.getChildAt(0).findViewById(R.id.iv_stepper_dot);
		// Page 0 is shown without an onPageSelected call, so its dot gets the active color and
		// size here.
		sv.setColorFilter(getResources().getColor(R.color.stepper_dot_active));
		ViewUtils.setSizeDimen(this, sv, R.dimen.stepper_dot_active, R.dimen.stepper_dot_active);
	}

	@Click(R.id.bt_step_back)
	protected void onStepBackClick() {
		goToPrevPage();
	}

	@Click(R.id.bt_step_next)
	protected void onStepNextClick() {
		// handle next button when on first fragment
		if (pager.getCurrentItem() == 0) {
			// Page 0 only validates and does not move; advancing waits for
			// onCentralDataValidationSuceeded. The cast assumes page 0 holds a
			// CentralDataFragment.
			CentralDataFragment cf = (CentralDataFragment) pagerAdapter.getCurrentFragment();
			cf.validate();
		} else
		// when at last page, try to save central
		if (pager.getCurrentItem() == pagerAdapter.getCount() - 1) {
			saveCentral();
		} else
		// in other case, just go to next page
		{
			goToNextPage();
		}
	}

	@Override
	public void onCentralDataValidationSuceeded() {
		// With mac "AA:BB" and code "1234" this is "AA:BB1234"; case is ignored, so "aa:bb1234"
		// counts as already validated and the server is not asked again.
		final String macAndCodeConcat = central.getMac() + central.getCode();
		if (!macAndCodeConcat.equalsIgnoreCase(lastValidatedMacAndCodeConcat)) {
			// validate on notifications server
			new NotifServerValidationAT(this, central.getMac(), central.getCode(), new NotifServerValidationAT.NotifATCallback() {

				@Override
				public void run() {
					// set state of notification checkbox
					central.setNotificationsDisabled(isNotifDisabled());
					// Recorded only when the callback runs, so a pair is skipped later only after
					// its server check has completed.
					lastValidatedMacAndCodeConcat = macAndCodeConcat;
					goToNextPage();
				}
			});
		} else
			goToNextPage();
	}

	/**
	 * Handle hardware back and toolbar navigate up.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		// Sends toolbar up through the same back handling; true marks the event as handled.
		this.onBackPressed();
		return true;
	}

	/**
	 * Only logs a warning; nothing else happens.
	 */
	@Override
	public void requestPermission() {
		Debug.w("MethodException", "This method should not be called.");
	}

	/**
	 * Assumes adapter page 2 is the CamerasConfigFragment that shows the camera QR code.
	 */
	@Override
	public void onQrCodePasswordObtained(String qrCodePass) {
		((CamerasConfigFragment) pagerAdapter.getItem(2)).showCameraQr(qrCodePass);
	}

	/**
	 * Go one screen back.
	 */
	private void goToPrevPage() {
		// Does nothing on the first page.
		if (pager.getCurrentItem() > 0) {
			goToPage(pager.getCurrentItem() - 1);
		}
	}

	/**
	 * Go one screen forward.
	 */
	private void goToNextPage() {
		if (pager.getCurrentItem() < pagerAdapter.getCount()) {
			goToPage(pager.getCurrentItem() + 1);
		}
	}

	/**
	 * Set a page in pager.
	 *
	 * @param position page to set
	 */
	private void goToPage(final int position) {
		// A call for the current page returns early, so the intros below do not restart;
		// goToPage(1) while on page 1 does nothing.
		if (pager.getCurrentItem() != position) {
			pager.setCurrentItem(position, true);
			if (position == 1) {
				// Runs 500 ms later on a Handler bound to the calling thread; the instanceof check
				// reads the current fragment at that moment, so nothing runs if another fragment
				// type is shown by then.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if(pagerAdapter.getCurrentFragment() instanceof  NotificationsFragment)
							((NotificationsFragment)pagerAdapter.getCurrentFragment()).startNotificationIntro();
					}
				},500);
			}
			else if(position ==2)
			{
				// Same delayed check for page 2 and the camera intro.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if(pagerAdapter.getCurrentFragment() instanceof  CamerasConfigFragment)
							((CamerasConfigFragment)pagerAdapter.getCurrentFragment()).startCameraIntro();
					}
				},500);

            }
		}
	}

	/**
	 * Create a new central with default values.
	 */
	private Central createInitialCentral() {
		// if client has access to google play services
		boolean useGcmSender = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;

		// one state character per event type
		String defaultEventStates = "0";
		// One '0' per event type: with 4 types, "0" plus three repeated gives "0000"; with no
		// types StringUtils.repeat gets -1 and returns an empty string, leaving "0".
		defaultEventStates += StringUtils.repeat('0', getResources().getStringArray(R.array.event_types).length - 1);

		// calculate proper order number
		Central c = app.getDao().getCentralDao().queryBuilder().orderDesc(CentralDao.Properties.Number).limit(1).unique();
		// Highest existing Number plus one, or 0 when there are no centrals; numbers 0, 1 and 3
		// give 4.
		long newNumber = c == null ? 0 : c.getNumber() + 1;

		return new Central(null, "", "", "", "", 0, false, useGcmSender, defaultEventStates, true, false,
				newNumber, null, null, null, null, null);
	}

	/**
	 * Saving new central and cameras, if user pushed done button.
	 */
	private void saveCentral() {
		// One callback serves both paths, so saves with and without push run the same insert
		// steps.
		NotifServerValidationAT.NotifATCallback callback = new NotifServerValidationAT.NotifATCallback() {

			@Override
			public void run() {

				// set information about synchronization on notifications server to current central
				// (if was not supposed to be enabled, it is information done, as well)
				central.setSynchronizedWithNotificationsServer(!central.getPush() || isSynchr());

				// save central
				app.getDao().insert(central);
				// The central is inserted before events and cameras because saveCameras links each
				// camera through central.getId().
				Debug.d("Inserted new Central, ID: " + central.getId());

				// create empty events for a new central
				DatabaseHelper.addEmptyEventsToCentral(app.getDao(), central);

				// save added camera for a new central
				saveCameras();

				// inform about success
				Toast.makeText(CreateCentralActivity.this, R.string.success_add_device, Toast.LENGTH_SHORT).show();

				CreateCentralActivity.this.finish();
			}
		};

		// push notifications
		if (central.getPush()) {
			// With push on, saving waits for the registration task, which receives the callback
			// and the push filters.
			new NotifServerRegistrationAT(this, central.getMac(), central.getCode(), callback, central.getPushFilters());
		}
		// without push notifications
		else {
			// Without push, the callback runs at once on this thread.
			callback.run();
		}
	}

	private void saveCameras() {
		try {
			// All camera inserts share one transaction; if an insert throws, endTransaction in
			// finally runs without setTransactionSuccessful and the batch is rolled back.
			app.getDao().getDatabase().beginTransaction();

			for (int i = 0; i < cameras.size(); i++) {
				Camera camera = cameras.get(i);

				// Clearing the id makes each camera insert as a new row.
				camera.setId(null);
				camera.setCentralId(central.getId());
				// Number follows list order, so the third camera gets 2.
				camera.setNumber(i);

				app.getDao().insert(camera);
				Debug.d("Inserted Camera, ID: " + camera.getId());
			}

			app.getDao().getDatabase().setTransactionSuccessful();
		} finally {
			app.getDao().getDatabase().endTransaction();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// post runs this after the method returns; only on page 0, it casts the current fragment
		// to CentralDataFragment and anchors the QR intro on the scan item's view.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (pager.getCurrentItem() == 0) {
					View helpItem = CreateCentralActivity.this.findViewById(R.id.scan_qrcode);
					CentralDataFragment fragment = (CentralDataFragment) getCurrentFragment();
					fragment.startIntroForQrCode(helpItem);
				}
			}
		});
		// Returning true keeps the menu shown.
		return true;
	}

	public Fragment getCurrentFragment() {
		return pagerAdapter.getCurrentFragment();
	}

	/**
	 * Change dots view - make the new active and deactivate the old one, with smooth transition.
	 *
	 * @param oldDot an old dot that will transit to inactive mode
	 * @param newDot a new dot that will transit to active mode
	 */
	private void animateDotsTransition(ImageView oldDot, ImageView newDot) {
		int inactiveDotColor = getResources().getColor(R.color.stepper_dot_inactive);
		int activeDotColor = getResources().getColor(R.color.stepper_dot_active);

		int inactiveDotSize = getResources().getDimensionPixelSize(R.dimen.stepper_dot_inactive);
		int activeDotSize = getResources().getDimensionPixelSize(R.dimen.stepper_dot_active);

		// ObjectAnimator drives "colorFilter" through ImageView.setColorFilter(int), and
		// ArgbEvaluator blends the two colors channel by channel.
		ObjectAnimator oldDotColorAnim = ObjectAnimator.ofObject(oldDot, "colorFilter", new ArgbEvaluator(), activeDotColor, inactiveDotColor);
		ObjectAnimator newDotColorAnim = ObjectAnimator.ofObject(newDot, "colorFilter", new ArgbEvaluator(), inactiveDotColor, activeDotColor);

		// Size goes through an update listener that applies each frame's value as both width and
		// height with ViewUtils.setSizePx.
		ValueAnimator oldDotSizeAnim = ValueAnimator.ofInt(activeDotSize, inactiveDotSize);
		oldDotSizeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int val = (Integer) animation.getAnimatedValue();
				ViewUtils.setSizePx(oldDot, val, val);
			}
		});

		ValueAnimator newDotSizeAnim = ValueAnimator.ofInt(inactiveDotSize, activeDotSize);
		newDotSizeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int val = (Integer) animation.getAnimatedValue();
				ViewUtils.setSizePx(newDot, val, val);
			}
		});

		AnimatorSet set = new AnimatorSet();
		// All four animators start together and use the default duration.
		set.play(oldDotColorAnim).with(newDotColorAnim).with(oldDotSizeAnim).with(newDotSizeAnim);
		set.start();
	}

	@Override
	public Central getCentral() {
		// The same object that saveCentral inserts, so changes made through this reference are
		// what gets saved.
		return central;
	}

	@Override
	public List<Camera> getCameras() {
		// Returns the list itself, not a copy; cameras added to it are inserted by saveCameras.
		return cameras;
	}

	@Override
	public void addOnIpOneTimeCallback(VideoFragment.OnIpOneTimeCallback iOnIpOneTimeCallback) {
		Debug.w("MethodException", "This method should not be called.");
	}
}
