/*
 * When run, removes the view held by a FragmentViewRunnable from the contentView of that
 * runnable's fragment.
 */
package com.teltario.sharerim.MultiCustomPicker;

final class RemoveViewRunnable implements Runnable {
	final FragmentViewRunnable fragment;
	
	RemoveViewRunnable(FragmentViewRunnable runnable) {
		this.fragment = runnable;
	}
	
	@Override
	public final void run() {
		fragment.fragment.contentView
				.removeView(fragment.view);
	}
}
