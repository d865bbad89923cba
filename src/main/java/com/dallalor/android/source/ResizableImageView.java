package com.dallalor.android.source;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ResizableImageView class overrides {@link ImageView} so an image fills the width it is given
 * and takes the height that keeps the image's own aspect ratio.
 */
public class ResizableImageView extends ImageView {

    /**
     * Constructor without a parameter set.
     * @param context The {@link Context}
     */
    public ResizableImageView(Context context) {
        super(context);
    }

    /**
     * Constructor with a parameter set.
     * @param context The {@link Context}
     * @param attrs The {@link AttributeSet}
     */
    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Override of onMeasure. If an image with a known size is set, use the full width and a height
     * in the image's ratio, plus the padding. Otherwise use the default measurement.
     * @param widthMeasureSpec the system width
     * @param heightMeasureSpec the system height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            // The ratio applies to the width inside the padding. A 640x360 image in 1080 px with
            // 16 px bottom padding gives 1080 * 360 / 640 + 16 = 623.
            final int imageWidth = width - getPaddingLeft() - getPaddingRight();
            final int height = imageWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth()
                    + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
