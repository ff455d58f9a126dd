/*
 * Maps horizontal swipes on the list to the picker's swipe listener: a left swipe calls
 * onTouchStart and a right swipe calls onTouchEnd.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;

import com.teltario.sharerim.Utils.SwipeTouchListener;

final class PickerTouchListener2 extends SwipeTouchListener {

	final MultiPickerFragment2 picker;

	PickerTouchListener2(MultiPickerFragment2 picker, Context context) {
		super(context);
		this.picker = picker;
	}

	@Override
	public final void onSwipeLeft() {
		picker.swipeListener.onTouchStart();
	}

	@Override
	public final void onSwipeRight() {
		picker.swipeListener.onTouchEnd();
	}

}
