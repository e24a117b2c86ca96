/*
 * Base for fragments that list central components in a RecyclerView, where tapping a row toggles
 * its selected flag and drives a contextual action mode. Subclasses supply the component list and
 * the adapter. refreshAdapter copies the list into the adapter at view setup, on resume and on a
 * "refresh" broadcast, so adapter positions index the same list that changeSelection and
 * countSelectedComponents read. After each refresh a one-shot layout listener records where the
 * list ends in the window and asks the activity to update its logo. The action-mode callback
 * clears all selections when the mode ends, except while the activity is switching pages.
 */
package pl.bralelix.versacontrol.fragment.abs;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.central.CentralComponent;
import pl.bralelix.versacontrol.util.HexUtils;
import pl.bralelix.onvifcamera.widget.Bindable;
import pl.bralelix.onvifcamera.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.onvifcamera.widget.DividerItemDecoration;

@EFragment
public abstract class CentralComponentsFragment<T extends CentralComponent> extends CentralFragment {

    @ViewById(android.R.id.list)
    protected RecyclerView recyclerView;
    /**
     * Window y coordinate of the bottom of the last row, recomputed after each refresh and
     * returned by getContentEndPosY; it is 0 until the first measured layout.
     */
    private int listEndPosY;

    /**
     * Selection toggles are written into the returned elements, and adapter positions index this
     * list, so it should keep the order refreshAdapter loaded into the adapter.
     */
    protected abstract List<T> getComponentList();

    @AfterViews
    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(getAdapter());
        getAdapter().setOnItemClickListener(new ClickableRecyclerViewAdapter.OnItemClickListener<T>() {

            @Override
            public void onItemClick(T item, View view, int position) {
                // A subclass returning false from onItemClick vetoes the toggle and leaves the
                // action mode untouched.
                if(!CentralComponentsFragment.this.onItemClick(item, view, position))
                    return;
                changeSelection(position);

                // With a selection and no mode, start one; with a selection and a running mode,
                // invalidate it so its menu reflects the change; with nothing selected, finish the
                // running mode.
                if (countSelectedComponents() > 0 && activity.getActionMode() == null) {
                    getActivity().startActionMode(getActionModeCallback());
                } else if (countSelectedComponents() > 0) {
                    activity.getActionMode().invalidate();
                } else if (activity.getActionMode() != null) {
                    activity.getActionMode().finish();
                }
            }
        });

        refreshAdapter();
    }

    /**
     * Hook run before each toggle; returning false skips selection handling for that click, and
     * the default allows every click.
     */
    protected boolean onItemClick(T item, View view, int position) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAdapter();
    }

    @Override
    public int getContentEndPosY() {
        return listEndPosY;
    }

    @Override
    protected void onReceiveLocalBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // "refresh" reloads the rows and "update_buttons" refreshes the action-mode menu; any
        // other action goes to the base class, which only logs it.
        switch (action) {
            case "refresh":
                refreshAdapter();
                break;
            case "update_buttons":
                if (activity.getActionMode() != null) {
                    activity.getActionMode().invalidate();
                }
                break;
            default:
                super.onReceiveLocalBroadcast(context, intent);
        }
    }

    /**
     * Should return the same adapter on each call, because setup installs it once while refreshes
     * and row notifications go through this getter.
     */
    protected abstract ClickableRecyclerViewAdapter<T, ? extends View> getAdapter();

    private void refreshAdapter() {
        getAdapter().clear();
        getAdapter().addAll(getComponentList());
        getAdapter().notifyDataSetChanged();

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Layout can run before the list has a size; returning early keeps the listener
                // attached until a pass with real dimensions, after which it removes itself, so it
                // measures once per refresh.
                if (recyclerView == null || recyclerView.getWidth() <= 0 || recyclerView.getHeight() <= 0)
                    return;
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int[] location = new int[2];
                recyclerView.getLocationInWindow(location);
                final int count = getAdapter().getItemCount();
                // Assumes every row is as tall as the first child. Example: list top at window y
                // 200 and five rows of 80 px give listEndPosY = 200 + 80 × 5 = 600.
                final int itemHeight = count > 0 ? recyclerView.getChildAt(0).getHeight() : 0;
                listEndPosY = location[1] + itemHeight * count;
                activity.updateLogoVisibilityOnCurrentPage();
            }
        });
    }

    /**
     * Packs one bit per component, set only when it has access, exists and is selected. Each group
     * of eight is built by prepending, so a group's first component lands in its lowest bit, and a
     * short last group is left-padded with zeros. Example: ten components with the first and ninth
     * set give "00000001" and then "00000001", so "0000000100000001" is passed to
     * HexUtils.fromBinary.
     */
    protected String createSelectedBits(List<? extends CentralComponent> components) {
        String bits = "", ret = "";
        for (CentralComponent component : components) {
            if (component.hasAccess && component.exists && component.selected) {
                bits = "1" + bits;
            } else {
                bits = "0" + bits;
            }
            if (bits.length() == 8) {
                ret += bits;
                bits = "";
            }
        }
        if (bits.length() > 0) {
            while (bits.length() % 8 != 0) {
                bits = "0" + bits;
            }
            ret = ret + bits;
        }
        return HexUtils.fromBinary(ret);
    }

    /**
     * Flips the flag of the component at the adapter position and redraws only that row.
     */
    protected void changeSelection(int position) {
        getComponentList().get(position).selected = !getComponentList().get(position).selected;
        getAdapter().notifyItemChanged(position);
    }

    /**
     * Only rows whose flag actually changes are notified.
     */
    protected void unselectAll() {
        for (int i = 0; i < getComponentList().size(); ++i) {
            if (getComponentList().get(i).selected) {
                getComponentList().get(i).selected = false;
                getAdapter().notifyItemChanged(i);
            }
        }
    }

    public int countSelectedComponents() {
        int i = 0;
        for (T component : getComponentList()) {
            if (component.selected) {
                ++i;
            }
        }
        return i;
    }

    public abstract CentralActionModeCallback getActionModeCallback();

    public abstract class CentralActionModeCallback implements ActionMode.Callback {

        protected CentralActionModeCallback() {
            super();
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            // While the activity switches pages the mode ends without clearing selections, so they
            // survive the switch; any other end of the mode unselects everything.
            if (activity.isSwitchingPage())
                return;
            unselectAll();
        }

    }

    /**
     * Inner-free static base for component adapters; the view type must also be Bindable to the
     * component type.
     */
    public static abstract class CentralComponentRecyclerViewAdapter<C extends CentralComponent, V extends View & Bindable<C>> extends ClickableRecyclerViewAdapter<C, V> {

        public CentralComponentRecyclerViewAdapter() {
            super();
            // Stable IDs let RecyclerView keep row identity across notifyDataSetChanged; the ID is
            // each component's number, so numbers should be unique within one list.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return getItems().get(position).number;
        }
    }
}
