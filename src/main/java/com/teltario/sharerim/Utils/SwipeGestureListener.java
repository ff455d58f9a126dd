/*
 * Turns fling gestures into horizontal swipe callbacks on the owning SwipeTouchListener and
 * reports whether the fling was used.
 */
package com.teltario.sharerim.Utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    final SwipeTouchListener owner;

    SwipeGestureListener(final SwipeTouchListener owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2,
            final float velocityX, final float velocityY) {
        // Stays false unless a swipe is recognized, so other flings are left unconsumed.
        boolean result = false;
        try {
            final float diffX = e2.getX() - e1.getX();
            final float diffY = e2.getY() - e1.getY();
            // Only flings that move more horizontally than vertically count, and both the distance
            // and the speed must then exceed 100. Example: diffX = -150, diffY = 40, velocityX =
            // -800 calls onSwipeLeft and returns true, while diffX = 90 is ignored.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                    if (diffX > 0) {
                        owner.onSwipeRight();
                    } else {
                        owner.onSwipeLeft();
                    }
                    result = true;
                }
            }
        } catch (final Exception exception) {
            // Any exception, such as one caused by a null start event, is printed and the fling is
            // reported as unconsumed.
            exception.printStackTrace();
        }
        return result;
    }
}
