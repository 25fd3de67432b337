package at.drei.cloud.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Grows or shrinks the measured size so the content keeps the ratio set by setAspectRatio, unless
 * it is already within 1% of it.
 */
public final class AspectRatioFrameLayout extends FrameLayout {

    /**
     * Maximum amount by which the video's aspect ratio can differ from the view's aspect ratio
     * before a forced resize will occur.
     */
    private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;



    private float videoAspectRatio;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the aspect ratio that this {@link AspectRatioFrameLayout} should satisfy.
     *
     * @param widthHeightRatio The width to height ratio.
     */
    public void setAspectRatio(float widthHeightRatio) {
        // Layout is requested only when the ratio actually changes, so repeated calls with the
        // same value cost no extra measure pass.
        if (this.videoAspectRatio != widthHeightRatio) {
            this.videoAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass takes the size the parent allows; the ratio is then fitted inside it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 0 is the field's default, so the view measures like a plain FrameLayout until a ratio is
        // set.
        if (videoAspectRatio == 0) {
            // Aspect ratio not set.
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        float viewAspectRatio = (float) width / height;
        // Positive means the content is wider than the view. For 16:9 content (1.778) in a
        // 1080x1080 view this is 0.778, so height becomes 1080 / 1.778 = 607.
        float aspectDeformation = videoAspectRatio / viewAspectRatio - 1;

            if (Math.abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
                // We're within the allowed tolerance.
                return;
            }

            if (aspectDeformation > 0) {
                height = (int) (width / videoAspectRatio);
            } else {
                width = (int) (height * videoAspectRatio);
            }

            int widthMeasureSpecMode = MeasureSpec.EXACTLY;
            int heightMeasureSpecMode = MeasureSpec.EXACTLY;
            // Measuring again with EXACTLY specs makes the children and the final measured size
            // use the corrected width and height.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, widthMeasureSpecMode),
                    MeasureSpec.makeMeasureSpec(height, heightMeasureSpecMode));
    }
}
