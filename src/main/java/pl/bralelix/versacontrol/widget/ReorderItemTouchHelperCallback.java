/*
 * ItemTouchHelper callback passing drag events on to a ReorderingAdapter: onSelectedChanged
 * reports the start of a drag, each onMove one step between two adapter positions, and clearView
 * the end.
 */
package pl.bralelix.versacontrol.widget;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Long-press vertical drag that reorders the adapter's rows; swiping is off.
 */
public class ReorderItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ReorderingAdapter adapter;

    public ReorderItemTouchHelperCallback(ReorderingAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag directions are up and down only; 0 for the swipe flags means no swipe direction.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
            RecyclerView.ViewHolder target) {
        // Returns the adapter's answer; true tells ItemTouchHelper the row moved from the source
        // to the target position.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Only entering the drag state counts as a start, not returning to idle.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            adapter.onItemMoveStart();
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // clearView runs when the interaction with the row ends, so onItemMoveEnd comes after all
        // its onItemMove calls.
        adapter.onItemMoveEnd();
    }

    /**
     * Contract an adapter implements to be reordered by this callback.
     */
    public interface ReorderingAdapter {

        boolean onItemMove(int fromPosition, int toPosition);

        void onItemMoveStart();

        void onItemMoveEnd();
    }
}
