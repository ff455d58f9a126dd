/*
 * Sleeps half a second on its own thread, then posts a DeselectAllCallback to the picker's
 * handler; an interrupt cuts the wait short, but the callback is still posted.
 */
package com.teltario.sharerim.MultiCustomPicker;

final class DeselectAllTask implements Runnable {

	final MultiPickerFragment2 picker;

	DeselectAllTask(MultiPickerFragment2 picker) {
		this.picker = picker;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		picker.mHandler.post(new DeselectAllCallback(this));

	}

}
