/*
 * Turns swipe gestures on the grid into calls on the owner's swipeListener: a left swipe calls
 * onTouchStart and a right swipe calls onTouchEnd.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;

import com.teltario.sharerim.Utils.SwipeTouchListener;

final class PickerTouchListener extends SwipeTouchListener {

    final ImageFragment owner;

    PickerTouchListener(ImageFragment imageFragment, Context context) {
        super(context);
        owner = imageFragment;
    }

    @Override
    public final void onSwipeLeft() {
        owner.swipeListener.onTouchStart();
    }

    @Override
    public final void onSwipeRight() {
        owner.swipeListener.onTouchEnd();
    }
}
