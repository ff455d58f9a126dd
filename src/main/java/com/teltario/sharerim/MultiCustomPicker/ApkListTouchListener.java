/*
 * Turns swipes on the APK list into touch-state calls on the fragment's swipeListener: a left
 * swipe calls onTouchStart and a right swipe calls onTouchEnd.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;

import com.teltario.sharerim.Utils.SwipeTouchListener;

	final class ApkListTouchListener extends SwipeTouchListener {
		final ApkPickerFragment owner;

		ApkListTouchListener(ApkPickerFragment fragment, Context context) {
			super(context);
			this.owner = fragment;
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
