/*
 * Runs on the handler's thread after the select-all delay and reports the picker's item list to
 * the selection listener as selected.
 */
package com.teltario.sharerim.MultiCustomPicker;

final class SelectAllCallback implements Runnable {

	final SelectAllTask task;
	SelectAllCallback(SelectAllTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		task.picker.itemSelectedListener.onSelectionChanged(
				task.picker.selectedItems, true);

	}

}
