/*
 * Sets a view's layout width and height, given as dimension resources or as raw pixels.
 */
package pl.bralelix.versacontrol.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    private ViewUtils() {
    }

    public static void setSizeDimen(Context context, View view, int widthDimenId, int heightDimenId) {
        // getDimensionPixelSize converts each dimension to whole pixels for the current density.
        setSizePx(view, context.getResources().getDimensionPixelSize(widthDimenId),
                context.getResources().getDimensionPixelSize(heightDimenId));
    }

    public static void setSizePx(View view, int width, int height) {
        // The view must already have layout params, e.g. from inflation; setLayoutParams applies
        // the new size and requests a new layout.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }
}
