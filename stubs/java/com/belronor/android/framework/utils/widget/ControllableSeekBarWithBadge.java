package com.belronor.android.framework.utils.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Stand-in for the map SDK's ControllableSeekBarWithBadge: a SeekBar that draws a badge text on
 * its thumb and can ignore touches.
 */
public class ControllableSeekBarWithBadge extends SeekBar {

    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mBadgeText;
    private boolean mHandleTouch = true;

    public ControllableSeekBarWithBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBadgePaint.setColor(Color.BLACK);
        mBadgePaint.setTextAlign(Paint.Align.CENTER);
        mBadgePaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setBadgeText(String badgeText) {
        mBadgeText = badgeText;
        invalidate();
    }

    public void setHandleTouch(boolean handleTouch) {
        mHandleTouch = handleTouch;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mHandleTouch && super.onTouchEvent(event);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBadgeText != null && getThumb() != null) {
            final Rect thumb = getThumb().getBounds();
            canvas.drawText(mBadgeText, getPaddingLeft() - getThumbOffset() + thumb.exactCenterX(),
                    getPaddingTop() + thumb.exactCenterY() - mBadgePaint.ascent() / 2, mBadgePaint);
        }
    }
}
