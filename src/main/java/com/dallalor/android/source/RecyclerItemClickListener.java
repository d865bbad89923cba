package com.dallalor.android.source;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a single tap on a RecyclerView row into {@link OnItemClickListener#onItemClick} with the
 * row view and its adapter position. Scrolls and long presses are not taps.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener listener;
    private GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * Never intercepts, so the list keeps scrolling; a tap that lands on a row is reported. A tap
     * between rows, or on a row that is no longer bound, reports nothing.
     */
    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        // Every event goes to the detector so it sees whole gestures, including ones that start
        // between rows.
        if (gestureDetector.onTouchEvent(e)) {
            View child = view.findChildViewUnder(e.getX(), e.getY());
            if (child != null && listener != null) {
                int position = view.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(child, position);
                }
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
