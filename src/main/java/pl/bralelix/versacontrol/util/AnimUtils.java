/*
 * Animates a view's height between zero and its measured wrap-content height, so the view grows
 * open or shrinks closed. Every expand and collapse overload turns its argument into a duration in
 * milliseconds and hands it to the int version. The speed-based overloads get that duration from
 * the view's measured height in dp divided by the speed. The int versions shorten the duration by
 * how far the view has already moved, then run an Animation that rewrites layoutParams.height on
 * each frame. Collapse ends by setting the view to GONE, which is the state expand then opens
 * from.
 */
package pl.bralelix.versacontrol.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimUtils {

    /**
     * Values are read as dp per millisecond by calcDurationForSpeed, so a 200dp view at MEDIUM
     * (0.5) takes 400 ms.
     */
    public enum Speed { SLOW(0.25f), MEDIUM(0.5f), FAST(1f);
        private final float value;
        Speed(float value){
            this.value = value;
        }}

    public enum Duration { VERY_SHORT(200), SHORT(500), MEDIUM(1000), LONG(2000);
        private final int val;
        Duration(int val){
            this.val = val;
        }
        public int getVal() {
            return val;
        }
    }

    public static void expand(final View view, int durationMilis){
        // Passing 0 for both specs means UNSPECIFIED with no size, so the measured height is the
        // full height the view wants, and that becomes the target.
        view.measure(0, 0);
        final int targetHeight = view.getMeasuredHeight();

        final int initialHeight;

        final int currentHeight = view.getHeight();
        // Already fully open and visible, so there is nothing to animate.
        if (currentHeight == targetHeight && view.getVisibility() == View.VISIBLE)
            return;
        if (view.getVisibility() == View.GONE){ // expand from nothing
            // The height is zeroed before the view is made VISIBLE so it does not show at full
            // height for a frame before the animation starts.
            view.getLayoutParams().height = 0;
            view.requestLayout();
            view.setVisibility(View.VISIBLE);
            initialHeight = 0;
        } else {
            // A partly open view continues from where it is; for example, target 200, current 50
            // and 1000 ms leave 1000 - 0.25*1000 = 750 ms.
            initialHeight = currentHeight;
            // shorten the duration by the part of the view that is already shown
            durationMilis = (int) (durationMilis - ((float)currentHeight/(float) targetHeight) * durationMilis);
        }

        // When the current height exceeds the target, the fraction above is greater than 1 and the
        // duration goes negative, for example current 150, target 100, 1000 ms gives -500; abs
        // turns that into 500 ms, and the animation then shrinks the view down to the target.
        durationMilis = Math.abs(durationMilis);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Linear step from initialHeight to targetHeight as interpolatedTime runs from 0
                // to 1; requestLayout makes the new height take effect.
                view.getLayoutParams().height = (int)(initialHeight + (targetHeight-initialHeight)*interpolatedTime);
                view.requestLayout();
            }

            // Reports that this animation changes the view's bounds.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationMilis);

        view.startAnimation(animation);
    }

    public static void expand(final View view){
        expand(view, Speed.MEDIUM);
    }

    public static void expand(final View view, float speed){
        expand(view, calcDurationForSpeed(view, speed));
    }

    public static void expand(final View view, Speed speed){
        expand(view, calcDurationForSpeed(view, speed.value));
    }

    public static void expand(final View view, Duration duration){
        expand(view, duration.val);
    }

    public static void collapse(final View view, int durationMilis){
        // The measured full height is kept so it can be put back into the layout params once the
        // view is hidden.
        view.measure(0, 0);
        final int initialHeight, fullHeight;
        fullHeight = view.getMeasuredHeight();

        final int currentHeight = view.getHeight();
        // A view that is already GONE or has zero height is left as it is.
        if (view.getVisibility() == View.GONE || currentHeight == 0)
            return;
        else {
            initialHeight = currentHeight;
        }

        // scale the duration by the part of the view that is still shown
        durationMilis = Math.abs((int) (durationMilis * ((float)initialHeight/(float) fullHeight)));

        // The duration is scaled by the share still shown; for example, 100 of 200 px with 1000 ms
        // gives 500 ms.
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden and its height is set back to full, so the
                // layout params are not left at the shrunken value.
                if(interpolatedTime == 1){
                    view.setVisibility(View.GONE);
                    //restore height of view
                    view.getLayoutParams().height = fullHeight;
                }else{
                    // Height drops linearly from initialHeight toward 0 on every frame before the
                    // last.
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationMilis);

        view.startAnimation(animation);
    }

    public static void collapse(final View view){
        collapse(view, Speed.MEDIUM);
    }

    public static void collapse(final View view, float speed){
        collapse(view, calcDurationForSpeed(view, speed));
    }

    public static void collapse(final View view, Speed speed){
        collapse(view, calcDurationForSpeed(view, speed.value));
    }

    public static void collapse(final View view, Duration duration){
        collapse(view, duration.val);
    }

    private static int calcDurationForSpeed(final View view, float speed){
        view.measure(0, 0);
        // Measured pixels divided by density give dp, and dp divided by the speed gives ms; for
        // example, 300 px at density 1.5 is 200 dp, which is 200 ms at FAST (1f).
        return (int)((view.getMeasuredHeight() / view.getContext().getResources().getDisplayMetrics().density) / speed);
    }
}
