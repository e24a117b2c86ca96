package pl.bralelix.onvifcamera.ijk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * The surface the player draws on. Once the video size is known it measures itself to the
 * video's aspect ratio: AR_ASPECT_FIT_PARENT scales the picture to fit the parent,
 * AR_ASPECT_WRAP_CONTENT keeps its own size unless that is larger than the parent.
 */
public class TextureRenderView extends TextureView {

    public static final int AR_ASPECT_FIT_PARENT = 0;
    public static final int AR_ASPECT_WRAP_CONTENT = 2;

    private int videoWidth;
    private int videoHeight;
    private int aspectRatio = AR_ASPECT_FIT_PARENT;

    public TextureRenderView(Context context) {
        super(context);
    }

    public TextureRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getView() {
        return this;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        double maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Double.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        double maxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Double.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
        double scale = Math.min(maxWidth / videoWidth, maxHeight / videoHeight);
        if (aspectRatio == AR_ASPECT_WRAP_CONTENT) {
            scale = Math.min(scale, 1);
        }
        setMeasuredDimension((int) (videoWidth * scale), (int) (videoHeight * scale));
    }
}
