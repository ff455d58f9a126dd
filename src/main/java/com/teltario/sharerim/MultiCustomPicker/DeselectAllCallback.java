/*
 * Runs on the handler's thread after the deselect delay and reports the picker's item list to the
 * selection listener as deselected.
 */
package com.teltario.sharerim.MultiCustomPicker;

final class DeselectAllCallback implements Runnable {

	final DeselectAllTask task;

	DeselectAllCallback(DeselectAllTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		task.picker.itemSelectedListener.onSelectionChanged(
				task.picker.selectedItems, false);

	}

}
