/*
 * Horizontal divider under the rows of one view type. getItemOffsets reserves space under each
 * matching row equal to the divider's intrinsic height, and onDraw paints the divider into that
 * space, so both rely on hasDivider giving the same answer. Rows of other types get neither space
 * nor line.
 */
package pl.bralelix.versacontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Vertical list divider drawn only under rows of one view type (e.g. the visible events), so
 * hidden rows of other types leave no line.
 */
public class DividerSpecificItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int viewType;

    public DividerSpecificItemDecoration(Context context, int viewType) {
        // Takes the theme's listDivider drawable; if it is null, hasDivider is false for every row
        // and nothing is reserved or drawn.
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
        this.viewType = viewType;
    }

    private boolean hasDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        return divider != null && holder != null && holder.getItemViewType() == viewType;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The line spans the parent's width minus its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the bottom margin: a child ending at 100 px with a 4 px margin and a 2
            // px divider is drawn from 104 to 106.
            int top = child.getBottom() + params.bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With a 2 px divider, matching rows get 2 px of extra bottom space and all other rows get
        // none.
        outRect.set(0, 0, 0, hasDivider(view, parent) ? divider.getIntrinsicHeight() : 0);
    }
}
