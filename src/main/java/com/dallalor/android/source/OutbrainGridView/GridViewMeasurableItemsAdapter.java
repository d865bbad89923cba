package com.dallalor.android.source.OutbrainGridView;

/**
 * An adapter that can measure all of its items at a given column width, so an
 * {@link AutoMeasureGridView} knows each row's height before laying the rows out.
 */
public interface GridViewMeasurableItemsAdapter {
    void measureItems(int columnWidth);
}
