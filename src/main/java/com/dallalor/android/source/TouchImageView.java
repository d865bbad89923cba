package com.dallalor.android.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * TouchImageView class overrides {@link ImageView} for a full screen image that is fitted to the
 * view, zoomed with a pinch and moved with a drag. A long press performs the long click.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    private final Matrix imageMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /** Size relative to the fitted image; 1 fits the whole image in the view. */
    private float zoom = 1f;
    /** Offset in pixels of the image centre from the view centre. */
    private float panX;
    private float panY;

    /**
     * Constructor with a parameter set.
     * @param context The {@link Context}
     * @param attrs The {@link AttributeSet}
     */
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                // The point under the fingers stays where it is.
                float factor = newZoom / zoom;
                float focusX = detector.getFocusX() - getWidth() / 2f;
                float focusY = detector.getFocusY() - getHeight() / 2f;
                panX = focusX - (focusX - panX) * factor;
                panY = focusY - (focusY - panY) * factor;
                zoom = newZoom;
                updateImageMatrix();
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                panX -= distanceX;
                panY -= distanceY;
                updateImageMatrix();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    /**
     * Shows the image at scale times its fitted size, centred. Pinching later keeps the zoom
     * between 1 and 4.
     * @param scale the zoom, 1 for the fitted image
     */
    public void setZoom(float scale) {
        zoom = scale;
        panX = 0;
        panY = 0;
        updateImageMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateImageMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Fits the image in the view, applies the zoom and the pan, and keeps the pan inside the
     * image's edges (an image smaller than the view stays centred on that axis).
     */
    private void updateImageMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        float scale = Math.min(getWidth() / imageWidth, getHeight() / imageHeight) * zoom;

        float maxPanX = Math.max(0, (imageWidth * scale - getWidth()) / 2);
        float maxPanY = Math.max(0, (imageHeight * scale - getHeight()) / 2);
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));

        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - imageWidth * scale) / 2 + panX,
                (getHeight() - imageHeight * scale) / 2 + panY);
        setImageMatrix(imageMatrix);
    }
}
