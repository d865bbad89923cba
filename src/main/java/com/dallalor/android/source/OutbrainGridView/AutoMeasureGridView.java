package com.dallalor.android.source.OutbrainGridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * GridView whose rows each take the height of their tallest {@link GridViewItemLayout}. When
 * expanded it is as tall as all of its rows, so it can sit inside a scrolling parent.
 */
public class AutoMeasureGridView extends GridView {

    private boolean expanded;
    // Tallest item seen so far in each row; rows only grow until the adapter or the columns change.
    private int[] rowHeights = new int[0];
    private int rowColumns = 1;

    public AutoMeasureGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Expanded, the grid measures the full height of its rows instead of scrolling.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        rowHeights = new int[0];
        super.setAdapter(adapter);
    }

    /**
     * Lets GridView work out the columns, then has a {@link GridViewMeasurableItemsAdapter}
     * measure every item at the column width. Expanded, the height is the sum of the rows, or
     * GridView's own estimate while a row has no height yet.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ListAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        int columns = Math.max(1, getNumColumns());
        int rows = (count + columns - 1) / columns;
        if (rowHeights.length != rows || rowColumns != columns) {
            rowHeights = new int[rows];
            rowColumns = columns;
        }

        if (adapter instanceof GridViewMeasurableItemsAdapter) {
            GridViewItemLayout.startMeasuring(rowHeights, columns);
            try {
                ((GridViewMeasurableItemsAdapter) adapter).measureItems(getColumnWidth());
            } finally {
                GridViewItemLayout.stopMeasuring();
            }
        }

        if (expanded) {
            int height = getListPaddingTop() + getListPaddingBottom();
            for (int row = 0; row < rows; row++) {
                if (rowHeights[row] == 0) {
                    return;
                }
                height += rowHeights[row] + (row > 0 ? getVerticalSpacing() : 0);
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    /**
     * Records the height an item has on its own and returns the height of its row. When the row
     * grows, every item is measured again and the grid laid out again.
     */
    int itemMeasured(View item, int height) {
        int position = getPositionForView(item);
        if (position == INVALID_POSITION || position / rowColumns >= rowHeights.length) {
            return height;
        }
        int row = position / rowColumns;
        if (height > rowHeights[row]) {
            rowHeights[row] = height;
            post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < getChildCount(); i++) {
                        getChildAt(i).forceLayout();
                    }
                    requestLayout();
                }
            });
        }
        return rowHeights[row];
    }
}
