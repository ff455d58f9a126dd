/*
 * Two-call listener marking the start and end of a touch interaction.
 */
package com.teltario.sharerim.MultiCustomPicker;

public interface TouchStateListener {
	void onTouchStart();
	void onTouchEnd();
}
