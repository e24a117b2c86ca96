/*
 * Shows the activity's visible troubles in a RecyclerView, with a swipe-refresh indicator, an
 * empty-list message and a clear action in the options menu. The activity supplies the data and
 * state: getVisibleTroubles, isFetchingTroubles, isCanClearTroubles and clearTroubles. Local
 * broadcasts in the "troubles" category refresh the list, toggle the indicator or update the clear
 * action. After each refresh the fragment measures where the list ends on screen and asks the
 * activity to update logo visibility; getContentEndPosY returns that position.
 */
package pl.bralelix.versacontrol.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.dao.Trouble;
import pl.bralelix.versacontrol.fragment.abs.CentralFragment;
import pl.bralelix.onvifcamera.widget.BaseRecyclerViewAdapter;
import pl.bralelix.onvifcamera.widget.Bindable;
import pl.bralelix.onvifcamera.widget.DividerItemDecoration;

@EFragment(R.layout.f_central_list)
@OptionsMenu(R.menu.central_troubles_actions)
public class TroublesFragment extends CentralFragment {

	@ViewById(android.R.id.list)
	protected RecyclerView recyclerView;

	@ViewById(R.id.srl)
	protected SwipeRefreshLayout swipeRefreshLayout;

	@ViewById(R.id.tv_empty_list)
	protected TextView emptyView;

	@Bean
	protected TroubleRecyclerViewAdapter adapter;

	@OptionsMenuItem(R.id.action_clear_troubles)
	protected MenuItem clearTroublesAction;

	/**
	 * Window Y of the list's last item bottom, computed after layout in refreshAdapter; stays 0
	 * until the first measurement.
	 */
	private int listEndPosY;

	// =====================
	// static classes
	// =====================

	@EViewGroup(R.layout.i_central_troubles)
	public static class TroubleItemView extends RelativeLayout implements Bindable<Trouble> {

		@ViewById(android.R.id.text1)
		protected TextView textTV;

		@ViewById(android.R.id.icon1)
		protected ImageView iconIV;

		public TroubleItemView(Context context) {
			super(context);
		}

		@Override
		public void bind(Trouble trouble) {
			// The text must be at least 16 characters long: characters 0–14 form the first line,
			// index 15 is a flag read by getIcon, and index 16 onward forms the second line. For
			// example, "AAAAAAAAAAAAAAA BBB" becomes "AAAAAAAAAAAAAAA\nBBB", and with nothing
			// after index 15 only the first line shows.
			String text1 = trouble.getText().substring(0, 15).trim();
			String text2 = trouble.getText().substring(16).trim();
			textTV.setText((text2.length() > 0) ? String.format("%s\n%s", text1, text2) : text1);
			iconIV.setImageResource(getIcon(trouble));
		}

		private int getIcon(Trouble trouble) {
			// Any character other than a space at index 15 selects the low icon; a space selects
			// the high icon.
			boolean isLow = trouble.getText().charAt(15) != ' ';
			return isLow ? R.drawable.trouble_low_yellow_36dp : R.drawable.trouble_high_yellow_36dp;
		}

	}

	@EBean
	public static class TroubleRecyclerViewAdapter extends BaseRecyclerViewAdapter<Trouble, TroubleItemView> {

		@RootContext
		protected Context context;

		@Override
		protected TroubleItemView onCreateItemView(ViewGroup viewGroup, int viewType) {
			// Creates the item view through its subclass so the item layout is inflated and textTV
			// and iconIV are set before bind runs.
			return TroublesFragment_.TroubleItemView_.build(context);
		}

	}

	// =====================
	// fragment lifecycle
	// =====================

	public TroublesFragment() {
		// Makes the fragment receive local broadcasts in the "troubles" category, which
		// onReceiveLocalBroadcast handles.
		addLocalBroadcastFilterCategory("troubles");
	}

	@AfterViews
	protected void setupRecyclerView() {
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL_LIST));
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);
		refreshAdapter();
	}

	@AfterViews
	protected void setupEmptyListView() {
		emptyView.setText(R.string.empty_troubles);
	}

	@AfterViews
	protected void setupRefreshing() {
		// Matches the indicator to any fetch the activity already has running when the view is
		// created.
		setRefreshing(activity.isFetchingTroubles());
	}

	@Override
	protected void onReceiveLocalBroadcast(Context context, Intent intent) {
		// Only these four actions are handled here; any other action goes to CentralFragment.
		switch (intent.getAction()) {
			case "refresh":
				refreshAdapter();
				break;
			case "show_refreshing_top":
				setRefreshing(true);
				break;
			case "hide_refreshing_top":
				setRefreshing(false);
				break;
			case "update_buttons":
				updateClearTroublesVisibility();
				break;
			default:
				super.onReceiveLocalBroadcast(context, intent);
		}
	}

	@Override
	public int getContentEndPosY() {
		return listEndPosY;
	}

	// =====================
	// options menu
	// =====================

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The clear action's visibility is set before the superclass builds the rest of the menu;
		// if the item has not been looked up yet, the null check makes this a no-op.
		updateClearTroublesVisibility();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@OptionsItem(R.id.action_clear_troubles)
	protected void onClearTroublesAction() {
		activity.clearTroubles();
	}

	protected void updateClearTroublesVisibility() {
		if (clearTroublesAction != null) {
			// The action is shown only when the activity allows clearing and no refresh is in
			// progress.
			clearTroublesAction.setVisible(activity.isCanClearTroubles() && !swipeRefreshLayout.isRefreshing());
		}
	}

	// =====================
	// list view
	// =====================

	private void refreshAdapter() {
		// Replaces the whole list instead of diffing it: the old items are dropped, the activity's
		// current list is added, and the adapter redraws.
		adapter.clear();
		adapter.addAll(activity.getVisibleTroubles());
		adapter.notifyDataSetChanged();
		// read list end position
		if (recyclerView != null) {
			ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
			// The listener waits for a pass in which the list has a nonzero size, then removes
			// itself, so each refresh measures only once.
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (recyclerView.getWidth() > 0 && recyclerView.getHeight() > 0) {
						recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						int[] location = new int[2];
						recyclerView.getLocationInWindow(location);
						int itemCount = adapter.getItemCount();
						// Assumes every row is as tall as the first child. For example, a list top
						// at y=200 with 5 rows of 80 px gives listEndPosY = 200 + 80*5 = 600.
						int itemHeight = (itemCount > 0) ? recyclerView.getChildAt(0).getHeight() : 0;
						listEndPosY = location[1] + itemHeight * itemCount;
						activity.updateLogoVisibilityOnCurrentPage();
					}
				}
			});
		}
		// The empty message is shown when the activity's visible list has no items and hidden
		// otherwise.
		emptyView.setVisibility((activity.getVisibleTroubles().size() > 0) ? View.GONE : View.VISIBLE);
	}

	private void setRefreshing(final boolean refreshing) {
		// Posting defers the change to the layout's message queue, so calls from view setup or
		// from broadcasts take effect on the UI thread after the current work finishes.
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(refreshing);
			}
		});
	}

}
