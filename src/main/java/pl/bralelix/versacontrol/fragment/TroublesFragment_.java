/*
 * Extends TroublesFragment to find its views, create its adapter and run its setup methods.
 * onCreate registers the fragment with its own notifier, creates a new adapter and turns on the
 * options menu. onViewCreated fires the notifier, and onViewChanged finds the list, refresh layout
 * and empty text, then runs the three setup methods. The options menu is inflated here and the
 * clear item is routed to onClearTroublesAction. Nested subclasses inflate the item row layout and
 * supply the adapter's context.
 */
package pl.bralelix.versacontrol.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.R;

public final class TroublesFragment_
  extends TroublesFragment
  implements HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private View contentView_;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    if (contentView_ == null) {
      return null;
    }
    return ((T) contentView_.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    // Falls back to inflating the list layout when the superclass returns no view.
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.f_central_list, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView_ = null;
    // Clears the view references but keeps the adapter, so a recreated view reuses the same
    // adapter.
    emptyView = null;
    swipeRefreshLayout = null;
    recyclerView = null;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Each onCreate builds a new adapter with the activity as its context.
    adapter = TroubleRecyclerViewAdapter_.getInstance_(getActivity());
    // Needed for the framework to call onCreateOptionsMenu and onOptionsItemSelected on this
    // fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  public void onViewChanged(HasViews hasViews) {
    emptyView = ((TextView) hasViews.internalFindViewById(R.id.tv_empty_list));
    swipeRefreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.srl));
    recyclerView = ((RecyclerView) hasViews.internalFindViewById(android.R.id.list));
    // All three lookups must finish first, because setupRecyclerView calls refreshAdapter, which
    // uses emptyView; setupRefreshing then posts to swipeRefreshLayout.
    setupRecyclerView();
    setupEmptyListView();
    setupRefreshing();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    menuInflater.inflate(R.menu.central_troubles_actions, menu);
    // The item is stored before super.onCreateOptionsMenu, so the visibility update there finds
    // it.
    clearTroublesAction = menu.findItem(R.id.action_clear_troubles);
    super.onCreateOptionsMenu(menu, menuInflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_clear_troubles:
        onClearTroublesAction();
        return true;
    }
    // Items this fragment does not handle go to the superclass.
    return super.onOptionsItemSelected(item);
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, TroublesFragment>
  {


    @Override
    public TroublesFragment build() {
      TroublesFragment_ fragment_ = new TroublesFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }

  }

  public static final class TroubleItemView_
      extends TroublesFragment.TroubleItemView
      implements HasViews, OnViewChangedListener
  {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Guards against inflating the row twice when onFinishInflate runs again after build has
     * already called it.
     */
    private boolean alreadyInflated_ = false;

    public TroubleItemView_(Context context) {
      super(context);
      init_();
    }

    public static TroublesFragment.TroubleItemView build(Context context) {
      TroubleItemView_ instance = new TroubleItemView_(context);
      // Building the view in code does not trigger onFinishInflate, so build calls it to inflate
      // the row and fill the fields.
      instance.onFinishInflate();
      return instance;
    }

    public void onFinishInflate() {
      if (!alreadyInflated_) {
        alreadyInflated_ = true;
        inflate(getContext(), R.layout.i_central_troubles, this);
        // Sets textTV and iconIV through onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
      }
      super.onFinishInflate();
    }

    private void init_() {
      // Registers with this view's own notifier and then restores the previous one, so an
      // enclosing creation keeps its notifier.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
      // Searches only this row's hierarchy.
      return ((T) findViewById(id));
    }

    public void onViewChanged(HasViews hasViews) {
      textTV = ((TextView) hasViews.internalFindViewById(android.R.id.text1));
      iconIV = ((ImageView) hasViews.internalFindViewById(android.R.id.icon1));
    }

  }

  public final static class TroubleRecyclerViewAdapter_
      extends TroublesFragment.TroubleRecyclerViewAdapter
  {

    private Context context_;

    private TroubleRecyclerViewAdapter_(Context context) {
      context_ = context;
      init_();
    }

    public static TroubleRecyclerViewAdapter_ getInstance_(Context context) {
      // Creates a new instance on every call; no instance is shared between fragments.
      return new TroubleRecyclerViewAdapter_(context);
    }

    private void init_() {
      // Copies the stored context into the base class field that onCreateItemView uses.
      context = context_;
    }

    public void rebind(Context context) {
      // Swaps in a new context and copies it into the base field again.
      context_ = context;
      init_();
    }

  }

}
