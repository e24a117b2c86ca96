// Stand-in for tourguide.tourguide.Overlay (TourGuide library): the dimming layer with a hole around a tour step's target.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;

public class Overlay {
    public enum Style { CIRCLE, RECTANGLE }

    int backgroundColor = Color.parseColor("#55000000");
    Animation enterAnimation, exitAnimation;
    boolean disableClick;
    Style style = Style.CIRCLE;
    /** In dp; 0 = around the whole target. */
    int holeRadius;
    View.OnClickListener onClickListener;

    public Overlay setEnterAnimation(Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }

    public Overlay setExitAnimation(Animation exitAnimation) {
        this.exitAnimation = exitAnimation;
        return this;
    }

    /** true: touches outside the hole are taken by the overlay and do not reach the views below. */
    public Overlay disableClick(boolean disableClick) {
        this.disableClick = disableClick;
        return this;
    }

    public Overlay setStyle(Style style) {
        this.style = style;
        return this;
    }

    public Overlay setHoleRadius(int holeRadius) {
        this.holeRadius = holeRadius;
        return this;
    }

    /** Called on a click on the overlay outside the hole. */
    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
