package com.belronor.android.framework.map.overlay;

/**
 * Stand-in for the map SDK's render-task callback: drawing stops once the task is cancelled.
 */
public interface RenderOverlayTaskCallback {

    boolean isCanceled();
}
