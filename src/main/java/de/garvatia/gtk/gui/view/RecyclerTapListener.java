/*
 * Item touch listener that turns a single tap on a RecyclerView child into a call to
 * ItemTapListener with that child's view, and consumes that event. A GestureDetector decides what
 * counts as a tap.
 */
package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class RecyclerTapListener implements RecyclerView.OnItemTouchListener {

    private ItemTapListener tapListener;

    GestureDetector gestureDetector;

    public RecyclerTapListener(Context context, ItemTapListener listener) {
        tapListener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true makes the detector report only the lift that completes a single tap,
            // so drags and flings still reach the list.
            @Override public boolean onSingleTapUp(MotionEvent event) { return true; }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        try {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // A touch with no child under it, or with no listener, is never consumed.
            if (child != null && tapListener != null && gestureDetector.onTouchEvent(e)) {
                rv.getChildPosition(child);
                tapListener.onItemTapped(child);
                return true;
            }
        }
        catch (Throwable t) { t.printStackTrace(); }
        return false;
    }

    @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) { }
    @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

    public static interface ItemTapListener {
        void onItemTapped (View view);
    }
}
