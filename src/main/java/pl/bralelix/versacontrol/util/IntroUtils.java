/*
 * Builds overlays and a skip tooltip with the TourGuide library for the app intro. Each overlay
 * starts from a shared default with a 600 ms fade-in, a 600 ms fade-out and disableClick(true). It
 * then sets a rectangle or circle hole style and the caller's click listener, and the two circle
 * variants differ only in hole radius. getSkipIntro attaches an upper-cased skip tooltip to a view
 * and starts it with playOn.
 */
package pl.bralelix.versacontrol.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import pl.bralelix.versacontrol.R;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class IntroUtils {

    /**
     * Hole radii passed to setHoleRadius by the small and big circle overlays.
     */
    private final static int small_circle_radius = 50;
    private final static int big_circle_radius = 100;

    /**
     * A new Animation is built on each call, so overlays do not share one instance; setFillAfter
     * keeps the final alpha after the fade ends.
     */
    private static Animation getEnterAnimation(){
        Animation enterAnimation = new AlphaAnimation(0f, 1f);
        enterAnimation.setDuration(600);
        enterAnimation.setFillAfter(true);
        return enterAnimation;
    }

    private static Animation getExitAnimation(){
        Animation exitAnimation = new AlphaAnimation(1f, 0f);
        exitAnimation.setDuration(600);
        exitAnimation.setFillAfter(true);
        return exitAnimation;
    }

    /**
     * Shared base for the three public overlay builders, each of which adds a style and a listener
     * on top of it.
     */
    private static Overlay getDefaultOverlay(){
        return new Overlay()
                .setEnterAnimation(getEnterAnimation())
                .setExitAnimation(getExitAnimation())
                .disableClick(true);
    }

    public static Overlay getRectangleOverlay(View.OnClickListener listener){
        return getDefaultOverlay()
                .setStyle(Overlay.Style.RECTANGLE)
                .setOnClickListener(listener);
    }

    public static Overlay getBigCircleOverlay(View.OnClickListener listener){
        return getDefaultOverlay()
                .setStyle(Overlay.Style.CIRCLE)
                .setHoleRadius(big_circle_radius)
                .setOnClickListener(listener);
    }

    public static Overlay getSmallCircleOverlay(View.OnClickListener listener){
        return getDefaultOverlay()
                .setStyle(Overlay.Style.CIRCLE)
                .setHoleRadius(small_circle_radius)
                .setOnClickListener(listener);
    }

    public static TourGuide getSkipIntro(Activity activity, View view, View.OnClickListener listener){
        // Uses the CLICK technique, with a top-left tooltip on the primary colour whose listener
        // is the caller's; playOn shows the guide on the given view.
        return TourGuide.init(activity).with(TourGuide.Technique.CLICK)
                .setToolTip(new ToolTip()
                        .setDescription(activity.getString(R.string.intro_skip).toUpperCase())
                        .setGravity(Gravity.LEFT | Gravity.TOP)
                        .setOnClickListener(listener)
                        .setBackgroundColor(activity.getResources().getColor(R.color.primary)))
                .playOn(view);
    }
}
