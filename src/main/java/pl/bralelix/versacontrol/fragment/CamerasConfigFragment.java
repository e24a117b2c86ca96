/*
 * Shows the central's camera list and lets the user add cameras in three ways: by hand, by ONVIF
 * discovery, or by scanning a QR code. It also exports a single camera as a password-protected QR
 * code and runs a step-by-step tooltip tutorial. The adapter displays the host's camera list from
 * CentralDataProvider. Every dialog or helper fragment is started with this fragment as its target
 * and a request code, and its result comes back to the matching @OnActivityResult method. A QR
 * import chains four steps: scanner result, then password dialog, then JSON parsing, then the
 * details dialog, whose result finally adds the camera to the adapter. The tutorial is a small
 * state machine driven by introStep and shared click listeners.
 */
package pl.bralelix.versacontrol.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.bralelix.onvifcamera.onvif.OnvifFragment;
import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.activity.CentralDataProvider;
import pl.bralelix.versacontrol.activity.CreateCentralActivity;
import pl.bralelix.versacontrol.activity.QRCodeScannerActivity_;
import pl.bralelix.versacontrol.backup.QRCameraData;
import pl.bralelix.versacontrol.dao.Camera;
import pl.bralelix.versacontrol.fragment.dialog.CameraDetailsDialogFragment_;
import pl.bralelix.versacontrol.fragment.dialog.QrCodePasswordDialog_;
import pl.bralelix.versacontrol.fragment.dialog.QrExportDialog_;
import pl.bralelix.versacontrol.helper.NotifServerHelper;
import pl.bralelix.versacontrol.util.CameraConverter;
import pl.bralelix.versacontrol.util.IntroUtils;
import pl.bralelix.onvifcamera.widget.Bindable;
import pl.bralelix.onvifcamera.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.onvifcamera.widget.DividerItemDecoration;
import pl.bralelix.versacontrol.widget.ReorderItemTouchHelperCallback;
import pl.bralelix.onvifcamera.widget.SingleViewHolder;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

@EFragment(R.layout.f_manage_camerasconfig)
public class CamerasConfigFragment extends Fragment {

	/**
	 * Tag under which the ONVIF fragment is added to the fragment manager without a view, so
	 * onOnvifDialogResult can find it again and remove it.
	 */
	private static final String ONVIF_FRAGMENT_TAG = "onvif_fragment";

	private static final int MANUAL_DIALOG_REQUEST = 1;
	private static final int ONVIF_FRAGMENT_REQUEST = 2;
	private static final int QRCODE_SCANNER = 3;
	public static final int QRCODE_PASSWORD = 4;

	/**
	 * Set in onAttach from the host activity. Its camera list is what the adapter shows, what name
	 * checks read, and what removals change.
	 */
	private CentralDataProvider centralDataProvider;

	@ViewById(R.id.fab_add_manually)
	FloatingActionButton fab_manually;
	@ViewById(R.id.fab_add_auto)
	FloatingActionButton fab_auto;
	@ViewById(R.id.fab_add_qr)
	FloatingActionButton fab_qr;
	@ViewById(android.R.id.list)
	protected RecyclerView recyclerView;
	@ViewById(R.id.fab_menu)
	protected FloatingActionsMenu fab;

	@Bean
	protected CameraRecyclerViewAdapter adapter;
	@App
	protected Versa app;
	@Bean
	protected NotifServerHelper notifServerHelper;
	@Pref
	protected Prefs_ prefs;

	/**
	 * Skip-button tooltip created in dismissIntro. Both finishIntro and endIntro clean it up.
	 */
	private TourGuide mDismissTutorialHandler;
	private TourGuide mTutorialHandler;
	/**
	 * Index of the next tutorial stage. Each click runs the current stage and then increments it:
	 * 0 expands the menu and shows the manual tip, 1 the discovery tip, 2 the QR tip, 3 the
	 * stepper's next button, and 4 or more finishes.
	 */
	private int introStep = 0;

	private View parentBlockingView;
	/**
	 * Set by a row's export button before the password dialog opens. showCameraQr reads it later.
	 */
	private Camera cameraToExport;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast with the host's name if the activity cannot supply camera data, rather than
		// failing later on a null provider.
		try {
			centralDataProvider = (CentralDataProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must be an instance of CentralDataProvider");
		}
	}

	/**
	 * Initialize the list. Add item decoration and custom click listener.
	 */
	@AfterViews
	protected void setupRecyclerView() {
		// Runs once views are injected. The list is a plain vertical list with dividers.
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);
		adapter.setOnItemClickListener(new ClickableRecyclerViewAdapter.OnItemClickListener<Camera>() {
			@Override
			public void onItemClick(Camera camera, View view, int position) {
				// Editing passes true so the camera's own name is dropped from the taken names and
				// it can keep its name.
				showDetailsDialog(camera, true);
			}
		});
		adapter.setOnRemoveButtonClickListener(new CameraRecyclerViewAdapter.OnRemoveButtonClickListener() {
			@Override
			public void onRemoveButtonClick(View view, int position) {
				Camera camera = adapter.getItems().get(position);
				confirmRemove(camera);
			}
		});

		adapter.setOnExportCameraQrCodeClickListener(new CameraRecyclerViewAdapter.OnExportButtonClickListener() {
			@Override
			public void onExportButtonClick(View view, int position) {
				cameraToExport = adapter.getItems().get(position);
				// Null QR data makes the password dialog collect a password for export instead of
				// import.
				showQrCodePasswordDialog(null);
			}
		});
		// Drag gestures reach the adapter's onItemMove through this callback, which lets the user
		// reorder rows.
		ReorderItemTouchHelperCallback callback = new ReorderItemTouchHelperCallback(adapter);
		new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
		// Loads the data only after all listeners are set, so every bound row already has working
		// buttons.
		refreshAdapter();
	}

	@Click(R.id.fab_add_manually)
	protected void onAddManuallyButtonClick() {
		showDetailsDialog(null, false);
		fab.collapse();
	}

	@Click(R.id.fab_add_auto)
	protected void onAddAutoButtonClick() {
		showOnvifDialog();
		fab.collapse();
	}

	@Click(R.id.fab_add_qr)
	protected void onAddQrButtonClick() {
		// The scanner's result returns to onQRCodeScanningResult under QRCODE_SCANNER.
		QRCodeScannerActivity_.intent(this).startForResult(QRCODE_SCANNER);
		fab.collapse();
	}

	@OnActivityResult(QRCODE_SCANNER)
	protected void onQRCodeScanningResult(int resultCode,
			@OnActivityResult.Extra("central data") String centralData) {
		// RESULT_OK forwards the scanned text to the password dialog. RESULT_FIRST_USER shows the
		// failure dialog. Any other code, such as a cancel, does nothing.
		if (resultCode == Activity.RESULT_OK) {
			showQrCodePasswordDialog(centralData);
		} else if (resultCode == Activity.RESULT_FIRST_USER) {
			// scanner reported an error
			showQRCodeScanningFailedDialog();
		}
	}

	private void showQrCodePasswordDialog(String qrcodeData) {
		DialogFragment dialog = QrCodePasswordDialog_.builder().titleRes(R.string.qr_export_protection).
				qrcodeData(qrcodeData).build();
		// Sets this fragment as target with QRCODE_PASSWORD, so the dialog's answer arrives in
		// onImportCamera.
		dialog.setTargetFragment(CamerasConfigFragment.this, QRCODE_PASSWORD);
		dialog.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	@OnActivityResult(QRCODE_PASSWORD)
	protected void onImportCamera(int resultCode, @OnActivityResult.Extra("password") String password) {
		// Any result other than RESULT_OK, including a cancel, shows the scan-failed dialog.
		if (resultCode == Activity.RESULT_OK) {
			parseQRCodeData(password);
		} else {
			showQRCodeScanningFailedDialog();
		}
	}

	/**
	 * Accepts the text only if Gson yields an object with a non-null name and useCentralAddress
	 * flag. Malformed JSON, or a null result from Gson that makes getName throw, is caught and
	 * shows the failure dialog.
	 */
	private void parseQRCodeData(String scannerData) {
		Gson gson = new Gson();
		try {
			QRCameraData qrCameraData = gson.fromJson(scannerData, QRCameraData.class);
			if (qrCameraData.getName() != null && qrCameraData.isUseCentralAddress() != null) {
				// Passes false, so every existing name counts as taken for the imported camera.
				showDetailsDialog(qrCameraData.getCamera(), false);
			} else {
				showQRCodeScanningFailedDialog();
			}
		} catch (Exception e) {
			showQRCodeScanningFailedDialog();
		}
	}

	protected void showQRCodeScanningFailedDialog() {
		// The OK listener is empty; pressing OK only closes the dialog.
		new AlertDialog.Builder(getActivity()).setMessage(R.string.qr_scan_failed)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	private void refreshAdapter() {
		// Shows the provider's current camera list.
		adapter.setList(centralDataProvider.getCameras());
	}

	@OnActivityResult(MANUAL_DIALOG_REQUEST)
	protected void onManualDialogResult(int resultCode, @OnActivityResult.Extra("camera") Camera camera) {
		if (resultCode == Activity.RESULT_OK) {
			// A returned camera that equals one already listed, by Camera's own equality,
			// refreshes that row. Otherwise it is appended as a new camera.
			if (adapter.getItems().contains(camera)) {
				adapter.notifyItemChanged(adapter.getItems().indexOf(camera));
			} else {
				adapter.add(camera);
			}
		}
	}

	@OnActivityResult(ONVIF_FRAGMENT_REQUEST)
	protected void onOnvifDialogResult(int resultCode,
			@OnActivityResult.Extra("cameras_to_add") ArrayList<pl.bralelix.onvifcamera.model.Camera> cameras) {
		if (resultCode == Activity.RESULT_OK) {
			// Converts the ONVIF module's camera models into this app's Camera objects before
			// adding them.
			adapter.addAll(CameraConverter.fromCameraModuleArray(cameras));
		}
		// Removes the ONVIF fragment whatever the result, so the next discovery can add a fresh
		// one under the same tag.
		getFragmentManager().beginTransaction().remove(
				getFragmentManager().findFragmentByTag(ONVIF_FRAGMENT_TAG)).commit();
	}


	private void confirmRemove(final Camera camera) {
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.camera_confirm_remove_title, camera.getName()))
				.setMessage(R.string.camera_confirm_remove_device).setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes the camera from the provider's list and then redraws the whole
						// list, because no single row position is passed here.
						centralDataProvider.getCameras().remove(camera);
						adapter.notifyDataSetChanged();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Example: with cameras "Gate" and "Yard", editing "Gate" passes ["Yard"], while adding a new
	 * one passes both names. ArrayList.remove drops only the first matching name.
	 */
	private void showDetailsDialog(Camera camera, boolean withNameUniquenessCheck) {
		ArrayList<String> takenNames = getTakenNames();
		if (camera != null && withNameUniquenessCheck) {
			takenNames.remove(camera.getName());
		}
		DialogFragment cameraDetailsDialogFragment = CameraDetailsDialogFragment_.builder().camera(camera)
				.takenNames(takenNames).build();
		cameraDetailsDialogFragment.setTargetFragment(this, MANUAL_DIALOG_REQUEST);
		cameraDetailsDialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	private void showOnvifDialog() {
		// Names come from the adapter's items and go to the ONVIF fragment under "existing_names".
		ArrayList<String> existingNames = new ArrayList<>();
		for (Camera camera : adapter.getItems()) {
			existingNames.add(camera.getName());
		}
		Bundle onvifFragmentArgs = new Bundle();
		onvifFragmentArgs.putStringArrayList("existing_names", existingNames);
		OnvifFragment onvifFragment = new OnvifFragment();
		onvifFragment.setArguments(onvifFragmentArgs);
		onvifFragment.setTargetFragment(this, ONVIF_FRAGMENT_REQUEST);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(onvifFragment, ONVIF_FRAGMENT_TAG);
		transaction.commit();
	}

	/**
	 * Builds a new list on each call, so showDetailsDialog can remove entries without touching the
	 * provider's cameras.
	 */
	private ArrayList<String> getTakenNames() {
		ArrayList<String> names = new ArrayList<>();
		for (Camera camera : centralDataProvider.getCameras()) {
			names.add(camera.getName());
		}
		return names;

	}

	/**
	 * Binding sets only the name text. The remove and export icons get their listeners in the
	 * adapter's onBindViewHolder.
	 */
	@EViewGroup(R.layout.i_manage_camera)
	public static class CameraItemView extends RelativeLayout implements Bindable<Camera> {

		@ViewById(android.R.id.text1)
		protected TextView nameTV;
		@ViewById(android.R.id.icon)
		protected ImageView removeIV;
		@ViewById(R.id.export)
		protected ImageView exportIV;

		public CameraItemView(Context context) {
			super(context);
		}

		@Override
		public void bind(Camera camera) {
			nameTV.setText(camera.getName());
		}

	}

	@EBean
	public static class CameraRecyclerViewAdapter extends ClickableRecyclerViewAdapter<Camera, CameraItemView>
			implements ReorderItemTouchHelperCallback.ReorderingAdapter {

		@RootContext
		protected Context context;

		@App
		protected Versa app;

		private OnRemoveButtonClickListener onRemoveButtonClickListener;
		private OnExportButtonClickListener onExportCameraQrCodeClickListener;

		@Override
		protected CameraItemView onCreateItemView(ViewGroup parent, int viewType) {
			// Uses the generated subclass so the injected views are present.
			return CamerasConfigFragment_.CameraItemView_.build(context);
		}

		@Override
		public void onBindViewHolder(final SingleViewHolder<CameraItemView> holder, int position) {
			// Listeners are reattached on every bind and read holder.getAdapterPosition() at click
			// time, so a row moved after binding still reports its current position. The export
			// listener is called without a null check, so it must be set before any row is
			// clicked.
			super.onBindViewHolder(holder, position);
			holder.getView().removeIV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (onRemoveButtonClickListener != null) {
						onRemoveButtonClickListener.onRemoveButtonClick(view, holder.getAdapterPosition());
					}
				}
			});
			holder.getView().exportIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onExportCameraQrCodeClickListener.onExportButtonClick(view, holder.getAdapterPosition());
				}
			});
		}

		public void setOnRemoveButtonClickListener(OnRemoveButtonClickListener onRemoveButtonClickListener) {
			this.onRemoveButtonClickListener = onRemoveButtonClickListener;
		}

		public void setOnExportCameraQrCodeClickListener(
				OnExportButtonClickListener onExportCameraQrCodeClickListener) {
			this.onExportCameraQrCodeClickListener = onExportCameraQrCodeClickListener;
		}

		@Override
		public boolean onItemMove(int fromPosition, int toPosition) {
			// Swaps the two items in the backing list and animates the move. Returning true tells
			// the touch helper the move was accepted.
			Collections.swap(getItems(), fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
			return true;
		}

		@Override
		public void onItemMoveStart() {

		}

		@Override
		public void onItemMoveEnd() {
			// Rebinds all rows once a drag finishes.
			notifyDataSetChanged();
		}

		private interface OnRemoveButtonClickListener {

			void onRemoveButtonClick(View view, int position);

		}

		private interface OnExportButtonClickListener {

			void onExportButtonClick(View view, int position);

		}

	}

	/**
	 * Wraps cameraToExport in QRCameraData, serializes it to JSON, and shows it in the export
	 * dialog with the given password. An export button click must have set cameraToExport first.
	 */
	public void showCameraQr(String password) {
		QRCameraData cameraData = new QRCameraData(cameraToExport);
		Gson gson = new Gson();
		String json = gson.toJson(cameraData);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		DialogFragment dialog = QrExportDialog_.builder().titleRes(R.string.qr_camera_export_title).
				messageRes(R.string.qr_camera_export_text)
				.centralJson(json)
				.password(password)
				.build();
		dialog.show(fm, "dialog");
	}

	public void startCameraIntro() {
		// The tutorial runs only inside CreateCentralActivity and only until the
		// centralCameraIntroShown preference is true.
		if (getActivity() instanceof CreateCentralActivity) {
			parentBlockingView = ((CreateCentralActivity) getActivity()).getBlockingView();
			if (prefs.centralCameraIntroShown().get() == false) {
				// A click on the blocking view advances the tutorial the same way as a click on
				// the overlay.
				parentBlockingView.setOnClickListener(onStartCameraIntroClickListener());
				dismissIntro();
				startIntro();
			}
		}
	}

	/**
	 * First stage: shows the blocking view and points the first tooltip at the manual-add button.
	 */
	private void startIntro() {
		mTutorialHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK)
				.setOverlay(IntroUtils.getBigCircleOverlay(onStartCameraIntroClickListener())).setToolTip(
						new ToolTip()
								.setDescription(getString(R.string.intro_webcams))
								.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		parentBlockingView.setVisibility(View.VISIBLE);
		mTutorialHandler.playOn(fab_manually);
	}

	/**
	 * A new listener is created on each call, but every listener shares introStep. Each one clears
	 * the current tooltip before showing the next stage.
	 */
	private View.OnClickListener onStartCameraIntroClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTutorialHandler.cleanUp();
				switch (introStep) {
					case 0:
						fab.expand();
						startManualIntro();
						break;
					case 1:
						startDiscoverIntro();
						break;
					case 2:
						startScanQRIntro();
						break;
					case 3:
						startNextIntro();
						break;

					default:
						finishIntro();
				}
				introStep++;
			}
		};
	}

	private void startManualIntro() {
		// delayed so that the just expanded menu is in place before the tooltip is shown
		new Handler().postDelayed(
				new Runnable() {
					// Runs 500 ms after fab.expand() in the stage 0 click.
					public void run() {
						mTutorialHandler.setOverlay(IntroUtils.getBigCircleOverlay(onStartCameraIntroClickListener()))
								.setToolTip(
										new ToolTip()
												.setDescription(getString(R.string.intro_webcams_manually))
												.setGravity(Gravity.TOP | Gravity.LEFT)
								).playOn(fab_manually);
					}
				},
				500);
	}

	private void startDiscoverIntro() {
		mTutorialHandler.setOverlay(IntroUtils.getBigCircleOverlay(onStartCameraIntroClickListener()))
				.setToolTip(new ToolTip().setDescription(getString(R.string.intro_webcams_discover))
						.setGravity(Gravity.TOP | Gravity.LEFT)).playOn(fab_auto);
	}

	private void startScanQRIntro() {
		mTutorialHandler.setOverlay(IntroUtils.getBigCircleOverlay(onStartCameraIntroClickListener()))
				.setToolTip(new ToolTip().setDescription(getString(R.string.intro_webcams_qr))
						.setGravity(Gravity.TOP | Gravity.LEFT)).playOn(fab_qr);
	}

	/**
	 * Points at the stepper's next button when the host is CreateCentralActivity.
	 */
	private void startNextIntro() {
		View nextView = null;
		if (getActivity() instanceof CreateCentralActivity) {
			nextView = ((CreateCentralActivity) getActivity()).getStepperNextView();
		}
		mTutorialHandler.setOverlay(IntroUtils.getBigCircleOverlay(onStartCameraIntroClickListener())).setToolTip(
				new ToolTip().setDescription(getString(R.string.intro_notif_next_device))
						.setGravity(Gravity.TOP | Gravity.LEFT)).playOn(nextView);
	}

	/**
	 * Stores the preference so startCameraIntro will not show this tutorial again, then removes
	 * both tooltips and the blocking view.
	 */
	private void finishIntro() {
		prefs.centralCameraIntroShown().put(true);
		mTutorialHandler.cleanUp();
		mDismissTutorialHandler.cleanUp();
		parentBlockingView.setVisibility(View.GONE);
		fab.collapse();
	}

	/**
	 * Casts without checking, so this method requires a CreateCentralActivity host.
	 * startCameraIntro calls it only after that check.
	 */
	public void dismissIntro() {
		((CreateCentralActivity) getActivity()).ChangeSkipLocation();
		mDismissTutorialHandler = IntroUtils.getSkipIntro(getActivity()
				, ((CreateCentralActivity) getActivity()).getSkipView(), onSkipClickListener());
	}

	View.OnClickListener onSkipClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endIntro();
			}
		};
	}

	/**
	 * Skipping marks all four intro preferences as shown, so the later intros are skipped too.
	 * Unlike finishIntro, it leaves the menu as it is.
	 */
	private void endIntro() {
		prefs.centralDataIntroShown().put(true);
		prefs.centralEnabledNotificationIntroShown().put(true);
		prefs.centralDisabledNotificationIntroShown().put(true);
		prefs.centralCameraIntroShown().put(true);
		mDismissTutorialHandler.cleanUp();
		mTutorialHandler.cleanUp();
		parentBlockingView.setVisibility(View.GONE);
	}
}
