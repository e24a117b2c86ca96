/*
 * ViewPager whose touch handling is gated by a flag.
 */
package pl.bralelix.versacontrol.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be turned off; pages are then changed in code.
 */
public class NonSwipeableViewPager extends ViewPager {

    /**
     * Swiping is on by default until setSwipeEnabled(false) is called.
     */
    private boolean swipeEnabled = true;

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When off, the pager never intercepts, so touches go on to the page's own views.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When off, touches are not consumed and the pager doesn't move.
        return swipeEnabled && super.onTouchEvent(ev);
    }
}
