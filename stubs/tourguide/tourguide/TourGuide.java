// Stand-in for tourguide.tourguide.TourGuide (TourGuide library): points at a view with a dimming overlay and a tooltip.
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * playOn adds the overlay (when set) over the activity's content and the tooltip to the decor view,
 * so tooltips stay above every overlay. Touches inside the target's bounds go through to the target.
 */
public class TourGuide {
    public enum Technique { CLICK }

    private final Activity activity;
    private Technique technique;
    private Overlay overlay;
    private ToolTip toolTip;

    private View target;
    private HoleView holeView;
    private TextView toolTipView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /**
     * The technique is only stored in this stub and never changes what is drawn, unlike TourGuide,
     * where it picks the animation of the pointer shown on the target.
     */
    public TourGuide with(Technique technique) {
        this.technique = technique;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    /** Shows the overlay and tooltip for targetView; a null target puts the tooltip in the middle of the screen. */
    public TourGuide playOn(View targetView) {
        cleanUp();
        target = targetView;
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (overlay != null) {
            ViewGroup content = (ViewGroup) decor.findViewById(android.R.id.content);
            holeView = new HoleView(activity, overlay, target);
            content.addView(holeView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (overlay.enterAnimation != null) {
                holeView.startAnimation(overlay.enterAnimation);
            }
        }
        if (toolTip != null) {
            toolTipView = new TextView(activity);
            int padH = dp(activity, 12), padV = dp(activity, 8);
            toolTipView.setPadding(padH, padV, padH, padV);
            toolTipView.setTextColor(Color.WHITE);
            toolTipView.setBackgroundColor(toolTip.backgroundColor);
            toolTipView.setText(toolTip.description);
            toolTipView.setMaxWidth(activity.getResources().getDisplayMetrics().widthPixels * 2 / 3);
            if (toolTip.onClickListener != null) {
                toolTipView.setOnClickListener(toolTip.onClickListener);
            }
            decor.addView(toolTipView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        }
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                placeToolTip(decor);
                if (holeView != null) {
                    holeView.invalidate();
                }
            }
        };
        decor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        placeToolTip(decor);
        return this;
    }

    /** Removes the overlay (fading it out with the exit animation, if any) and the tooltip. */
    public void cleanUp() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (layoutListener != null) {
            decor.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        if (toolTipView != null) {
            decor.removeView(toolTipView);
            toolTipView = null;
        }
        if (holeView != null) {
            final ViewGroup parent = (ViewGroup) holeView.getParent();
            final HoleView leaving = holeView;
            holeView = null;
            if (parent != null) {
                parent.removeView(leaving);
                final Animation exit = leaving.overlay.exitAnimation;
                if (exit != null) {
                    // Drawn but not touchable while it fades out, then dropped.
                    leaving.target = null;
                    parent.getOverlay().add(leaving);
                    leaving.startAnimation(exit);
                    parent.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            leaving.clearAnimation();
                            parent.getOverlay().remove(leaving);
                        }
                    }, exit.getStartOffset() + exit.getDuration());
                }
            }
        }
        target = null;
    }

    private void placeToolTip(ViewGroup decor) {
        if (toolTipView == null) {
            return;
        }
        int tw = toolTipView.getWidth(), th = toolTipView.getHeight();
        int dw = decor.getWidth(), dh = decor.getHeight();
        int x, y;
        if (target == null) {
            x = (dw - tw) / 2;
            y = (dh - th) / 2;
        } else {
            int[] t = new int[2], d = new int[2];
            target.getLocationInWindow(t);
            decor.getLocationInWindow(d);
            int left = t[0] - d[0], top = t[1] - d[1];
            int right = left + target.getWidth(), bottom = top + target.getHeight();
            int cx = (left + right) / 2, cy = (top + bottom) / 2;
            int hg = toolTip.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vg = toolTip.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            boolean vertical = vg == Gravity.TOP || vg == Gravity.BOTTOM;
            if (hg == Gravity.LEFT) {
                x = (vertical ? cx : left) - tw;
            } else if (hg == Gravity.RIGHT) {
                x = vertical ? cx : right;
            } else {
                x = cx - tw / 2;
            }
            if (vg == Gravity.TOP) {
                y = top - th;
            } else if (vg == Gravity.BOTTOM) {
                y = bottom;
            } else {
                y = cy - th / 2;
            }
        }
        toolTipView.setX(Math.max(0, Math.min(x, dw - tw)));
        toolTipView.setY(Math.max(0, Math.min(y, dh - th)));
    }

    private static int dp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** The dimming layer: its colour everywhere except a circle or rectangle around the target. */
    private static class HoleView extends View {
        private final Overlay overlay;
        private View target;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int[] loc = new int[2];
        private final RectF hole = new RectF();

        HoleView(Context context, Overlay overlay, View target) {
            super(context);
            this.overlay = overlay;
            this.target = target;
            paint.setColor(overlay.backgroundColor);
            path.setFillType(Path.FillType.EVEN_ODD);
            if (overlay.disableClick || overlay.onClickListener != null) {
                setClickable(true);
                setOnClickListener(overlay.onClickListener);
            }
        }

        private boolean findHole() {
            if (target == null || !target.isShown()) {
                return false;
            }
            target.getLocationInWindow(loc);
            int tx = loc[0], ty = loc[1];
            getLocationInWindow(loc);
            hole.set(tx - loc[0], ty - loc[1], tx - loc[0] + target.getWidth(), ty - loc[1] + target.getHeight());
            return true;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (findHole() && hole.contains(event.getX(), event.getY())) {
                return false;
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (findHole()) {
                if (overlay.style == Overlay.Style.RECTANGLE) {
                    path.addRect(hole, Path.Direction.CW);
                } else {
                    float radius = overlay.holeRadius > 0 ? dp(getContext(), overlay.holeRadius)
                            : (float) Math.hypot(hole.width(), hole.height()) / 2;
                    path.addCircle(hole.centerX(), hole.centerY(), radius, Path.Direction.CW);
                }
            }
            canvas.drawPath(path, paint);
        }
    }
}
