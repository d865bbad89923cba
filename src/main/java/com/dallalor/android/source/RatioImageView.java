package com.dallalor.android.source;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * RatioImageView class overrides {@link ImageView} for custom ratio scaling based on the size of a device.
 */
public class RatioImageView extends ImageView {

    /**
     * Constructor without a parameter set.
     * @param context The {@link Context}
     */
    public RatioImageView(Context context) {
        super(context);
    }

    /**
     * Constructor with a parameter set.
     * @param context The {@link Context}
     * @param attrs The {@link AttributeSet}
     */
    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Override of onMeasure.  If an image is set, scale that image with a ratio of 16:9.
     * Otherwise use the default measurement.
     * @param widthMeasureSpec the system width
     * @param heightMeasureSpec the system height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The 16:9 ratio applies only once a drawable is set; until then the normal measurement
        // runs.
        if (getDrawable() != null) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height ignores heightMeasureSpec and uses integer division. A width of 1080
            // gives 1080 * 9 / 16 = 607.
            setMeasuredDimension(width, width * 9 / 16);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
