/*
 * Draws a themed divider after each visible RecyclerView child and reserves matching space for it.
 * The drawable is read once from the theme's listDivider attribute in the constructor. Both onDraw
 * and getItemOffsets branch on the orientation, so the painted strip and the gap reserved below or
 * to the right of each item share the drawable's intrinsic height or width. The optional left and
 * right padding shortens only vertical-list dividers.
 */
package pl.bralelix.onvifcamera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider for RecyclerView
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL_LIST = 0;
    public static final int VERTICAL_LIST = 1;

    /**
     * Single-element attribute array, so index 0 of the obtained TypedArray is the listDivider
     * drawable.
     */
    private static final int[] ATTRS = new int[] { android.R.attr.listDivider };

    private Drawable mDivider;
    private int mOrientation;
    private int paddingLeft, paddingRight;

    /**
     * Creates new Divider using current theme.
     */
    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        // The drawable was read out before recycling, so it stays usable after the TypedArray is
        // returned.
        a.recycle();
        setOrientation(orientation);
        paddingLeft = paddingRight = 0;
    }

    /**
     * Creates new Divider using current theme with padding.
     */
    public DividerItemDecoration(Context context, int orientation, int paddingLeft, int paddingRight) {
        this(context, orientation);

        // These paddings are read only by drawVertical; drawHorizontal ignores them.
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
    }

    public void setOrientation(int orientation) {
        // Only the two constants pass, so the else branches in onDraw and getItemOffsets always
        // mean HORIZONTAL_LIST.
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }

    }

    public void drawVertical(Canvas c, RecyclerView parent) {

        // The strip spans the parent's inner width minus the extra padding; e.g. width 1080,
        // parent padding 16 on each side and padding 32/0 give left 48 and right 1064.
        final int left = paddingLeft + parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight() - paddingRight;

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            // The strip starts below the child's bottom margin, inside the gap getItemOffsets
            // reserved; only currently attached children are drawn.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            // Mirrors the vertical case: the strip starts past the right margin and spans the
            // parent's full padded height.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item gets the offset, including the last one, so the final item also has a
        // trailing divider gap.
        if (mOrientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
