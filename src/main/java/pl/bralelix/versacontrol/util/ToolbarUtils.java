/*
 * Finds the view a Toolbar shows its navigation icon in, by searching its direct children.
 */
package pl.bralelix.versacontrol.util;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

public class ToolbarUtils {

    private ToolbarUtils() {
    }

    /**
     * @return the toolbar's navigation (up/drawer) button, or null if it has none
     */
    public static View getToolbarNavigationIcon(Toolbar toolbar) {
        // Without an icon there is nothing to match; this also keeps an ImageButton with no
        // drawable from matching null.
        if (toolbar.getNavigationIcon() == null) {
            return null;
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // Identity comparison: the match is the button drawing the very drawable instance the
            // toolbar reports.
            if (child instanceof ImageButton
                    && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                return child;
            }
        }
        return null;
    }
}
