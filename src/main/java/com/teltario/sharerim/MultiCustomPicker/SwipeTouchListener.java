/*
 * Forwards swipes on the file list to the host activity: a left swipe calls onTouchStart and a
 * right swipe calls onTouchEnd.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;

final class SwipeTouchListener extends com.teltario.sharerim.Utils.SwipeTouchListener
{

	final FilePickerFragment fragment;
	SwipeTouchListener(FilePickerFragment fragment, Context context)
	{
		super(context);
		this.fragment = fragment;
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
