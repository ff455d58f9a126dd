/*
 * A touch listener that passes each event to a GestureDetector, whose SwipeGestureListener calls
 * onSwipeLeft or onSwipeRight. Subclasses override those empty hooks to react to swipes.
 */
package com.teltario.sharerim.Utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public SwipeTouchListener(final Context context) {
        gestureDetector = new GestureDetector(context,
                new SwipeGestureListener(this));
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Returns the detector's result, which tells the view whether this event was consumed.
        return gestureDetector.onTouchEvent(event);
    }
}
