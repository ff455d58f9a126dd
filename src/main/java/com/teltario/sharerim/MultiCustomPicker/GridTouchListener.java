/*
 * Forwards horizontal swipes on the grid to the fragment's swipeListener, a left swipe as
 * onTouchStart and a right swipe as onTouchEnd.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;

import com.teltario.sharerim.Utils.SwipeTouchListener;

final class GridTouchListener extends SwipeTouchListener {
    final MultiPickerFragment fragment;

    GridTouchListener(MultiPickerFragment f, Context c) {
        super(c);
		fragment = f;
	}
	
	@Override
	public final void onSwipeLeft() {
        fragment.swipeListener.onTouchStart();
	}
	
	@Override
	public final void onSwipeRight() {
        fragment.swipeListener.onTouchEnd();
	}
}
