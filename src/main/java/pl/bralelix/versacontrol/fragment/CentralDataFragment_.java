/*
 * Extends CentralDataFragment with dependency and view wiring through the AndroidAnnotations
 * library. onCreate swaps in this fragment's own notifier, runs init_ to set prefs, the input
 * method manager and the app instance and to restore two edit flags, then registers this fragment
 * as a listener. After onViewCreated, that notifier calls onViewChanged, which binds the form
 * views, hooks up the icon buttons and calls setupView. onDestroyView drops the view references,
 * onActivityResult routes request codes 1 and 2 to handlers with one string extra, and
 * FragmentBuilder_ creates instances with arguments.
 */
package pl.bralelix.versacontrol.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa_;

public final class CentralDataFragment_
		extends CentralDataFragment
		implements HasViews, OnViewChangedListener
{

	public static final String CENTRAL_DATA_EXTRA = "central data";
	public static final String PASSWORD_EXTRA = "password";

	private View contentView_;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The listener registered inside init_ must attach to onViewChangedNotifier_, so that
		// notifier is made current first and the previous one is restored afterwards. init_ runs
		// before super.onCreate, so the parent already sees these fields set.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id)
	{
		// Gives null before onCreateView or after onDestroyView, so any lookup made then yields
		// null fields.
		return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A view returned by the parent wins; f_manage_centraldata is inflated only when super
		// gives null.
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.f_manage_centraldata, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// onViewChanged reassigns all these references on the next view creation, so none is used
		// between destroy and recreate.
		contentView_ = null;
		nameET = null;
		nameTIL = null;
		centralData = null;
		macTIL = null;
		macET = null;
		codeTIL = null;
		codeET = null;
		userTIL = null;
		userET = null;
		icons = null;
	}

	private void init_(Bundle savedInstanceState)
	{
		// Uses getActivity(), so this needs the fragment attached, which holds during onCreate.
		prefs = new Prefs_(getActivity());
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		inputMethodManager = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
		app = Versa_.getInstance();
		restoreSavedInstanceState_(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// onViewChanged and its setupView call run only after the parent's onViewCreated has
		// finished.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder()
	{
		return new FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews)
	{
		// The casts are unchecked: a missing id leaves the field null, and a view of another type
		// throws ClassCastException.
		nameET = (TextInputEditText)hasViews.internalFindViewById(R.id.et_name);
		nameTIL = (TextInputLayout)hasViews.internalFindViewById(R.id.til_name);
		centralData = (ViewGroup)hasViews.internalFindViewById(R.id.ll_central_data);
        macTIL = (TextInputLayout)hasViews.internalFindViewById(R.id.til_mac);
		macET = (TextInputEditText)hasViews.internalFindViewById(R.id.et_mac);
        codeTIL = (TextInputLayout)hasViews.internalFindViewById(R.id.til_code);
        codeET = (TextInputEditText)hasViews.internalFindViewById(R.id.et_code);
        userTIL = (TextInputLayout)hasViews.internalFindViewById(R.id.til_user);
        userET = (TextInputEditText)hasViews.internalFindViewById(R.id.et_user);
		icons = (ViewGroup)hasViews.internalFindViewById(R.id.ll_icons);
		// All four icon buttons call onIconClick with the clicked view, so that handler must tell
		// them apart by the view. A button absent from the layout is skipped.
		View view_ib_icon_house = hasViews.internalFindViewById(R.id.ib_icon_house);
		View view_ib_icon_lake_house = hasViews.internalFindViewById(R.id.ib_icon_lake_house);
		View view_ib_icon_factory = hasViews.internalFindViewById(R.id.ib_icon_factory);
		View view_ib_icon_garage = hasViews.internalFindViewById(R.id.ib_icon_garage);
		if (view_ib_icon_house != null) {
			view_ib_icon_house.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CentralDataFragment_.this.onIconClick(view);
				}
			});
		}
		if (view_ib_icon_lake_house != null) {
			view_ib_icon_lake_house.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CentralDataFragment_.this.onIconClick(view);
				}
			});
		}
		if (view_ib_icon_factory != null) {
			view_ib_icon_factory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CentralDataFragment_.this.onIconClick(view);
				}
			});
		}
		if (view_ib_icon_garage != null) {
			view_ib_icon_garage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CentralDataFragment_.this.onIconClick(view);
				}
			});
		}
		// Runs last, after every field is bound and every click listener is set.
		setupView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only these two flags are saved, and the keys must match those read in
		// restoreSavedInstanceState_.
		outState.putBoolean("codeEdited", codeEdited);
		outState.putBoolean("userEdited", userEdited);
	}

	private void restoreSavedInstanceState_(Bundle savedInstanceState)
	{
		// On a first creation there is no bundle, so both flags keep their default values.
		if (savedInstanceState == null) {
			return;
		}
		codeEdited = savedInstanceState.getBoolean("codeEdited");
		userEdited = savedInstanceState.getBoolean("userEdited");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case 1:
				// The empty Bundle fallback turns a missing intent or missing extras into a null
				// string rather than a crash. For example, a cancelled scan with null data calls
				// onQRCodeScanningResult(resultCode, null). Request codes other than 1 and 2 are
				// ignored here.
				onQRCodeScanningResult(resultCode, ((data != null) && (data.getExtras() != null)? data.getExtras(): (new Bundle())).getString(CENTRAL_DATA_EXTRA));
				break;
			case 2:
				onImportPassword(resultCode, ((data != null) && (data.getExtras() != null)? data.getExtras(): (new Bundle())).getString(PASSWORD_EXTRA));
				break;
		}
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<FragmentBuilder_, CentralDataFragment>
	{

		/**
		 * Uses the arguments collected by FragmentBuilder and returns this subclass, so the wiring
		 * above is applied to the new fragment.
		 */
		@Override
		public CentralDataFragment build() {
			CentralDataFragment_ fragment_ = new CentralDataFragment_();
			fragment_.setArguments(args);
			return fragment_;
		}
	}
}
