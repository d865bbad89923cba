package com.dallalor.android.source.OutbrainGridView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Grid item whose height is the height of the tallest item in its grid row, so the rows of an
 * {@link AutoMeasureGridView} line up. A detached item measured for a position (as
 * {@link GridViewMeasurableItemsAdapter#measureItems} does) reports its height to the grid that
 * asked for the measuring.
 */
public class GridViewItemLayout extends LinearLayout {

    // Set only while an AutoMeasureGridView runs its adapter's measureItems, on the UI thread.
    private static int[] measuringRowHeights;
    private static int measuringColumns;

    private int position;

    public GridViewItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static void startMeasuring(int[] rowHeights, int columns) {
        measuringRowHeights = rowHeights;
        measuringColumns = columns;
    }

    static void stopMeasuring() {
        measuringRowHeights = null;
    }

    /**
     * Sets the adapter position this item is measured for.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Measures the item, then records its height in its row. Inside a grid an item shorter than
     * its row is measured again at the row's height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getParent() instanceof AutoMeasureGridView) {
            int rowHeight = ((AutoMeasureGridView) getParent()).itemMeasured(this, getMeasuredHeight());
            if (rowHeight > getMeasuredHeight()) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            }
        } else if (getParent() == null && measuringRowHeights != null) {
            int row = position / measuringColumns;
            if (row < measuringRowHeights.length) {
                measuringRowHeights[row] = Math.max(measuringRowHeights[row], getMeasuredHeight());
            }
        }
    }
}
