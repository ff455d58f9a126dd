/*
 * Flips one row's selection off the main thread and reports the result on it. doInBackground reads
 * the row at the given position from the adapter's cursor, builds its media URI, and adds it to or
 * removes it from the picker's selectedUris. onPostExecute then notifies the selection listener,
 * copies the picks into the adapter and updates the select-all state.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.ConstantValue.ContentType;
import com.teltario.sharerim.DataStructure.FileInfo;
import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.Utils.MediaDbUtils;
import com.teltario.sharerim.Utils.MySpinnerAdapter;

final class ToggleSelectionTask extends AsyncTask {

	Cursor cursor;
	final MultiPickerFragment2 	picker;

	/**
	 * Result of the toggle, written in the background and read in onPostExecute; it stays false
	 * when the row has no positive id.
	 */
	Boolean selected;

	public ToggleSelectionTask(MultiPickerFragment2 picker, Cursor cursor) {
		super();
		this.picker = picker;
		this.cursor = cursor;
		selected = false;
	}

	private FileInfo toggleItem(Integer... p) {
		FileInfo item = new FileInfo();
		try {
			// The cursor is shared with the adapter, so it is only read on the main thread.
			item = MediaDbUtils.readRowOnMainThread(cursor, p[0], () -> MediaDbUtils.audioItemFromCursor(cursor));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Uses the same URI scheme as populateFromCursor, so the toggled URI matches entries
			// in cursorUris and selectedUris.
			int id = (int) item.getId();
			if (id > 0) {
				Uri uri = Uri.withAppendedPath(
						Uri.parse("content://media/external/audio/media/"), "" + id);
				item.setUri(uri);
				// Presence decides the direction: a URI already picked is removed and reported as
				// deselected, otherwise it is added and reported as selected.
				if (picker.selectedUris.contains(uri)) {
					picker.selectedUris.remove(uri);
					selected = false;
				} else {
					picker.selectedUris.add(uri);
					selected = true;
				}

			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return item;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return toggleItem((Integer[]) params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		FileInfo item = (FileInfo) result;
		SelectedItemInfo selectItem = new SelectedItemInfo(
				ConstantValue.ContentType.TYPE_AUDIO, MultiPickerFragment2.LOADER_AUDIO, null, null,
				item.getFileName(), item.getUri(), null);

		picker.itemSelectedListener.onSelectionChanged(selectItem,
				selected);
		// Copies the updated picks into the adapter before the select-all check below.
		picker.adapter.setSelectedUris(picker.selectedUris);

		// Passes STATE_SELECT_ALL when the adapter reports every cursor URI selected, otherwise
		// STATE_SELECT_ANY, along with the current pick count.
		picker.updateSelectState(picker.adapter
				.isAllSelected(picker.cursorUris) ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL
				: MySpinnerAdapter.SelectState.STATE_SELECT_ANY, picker.countSelected(),
				1);
	}

}
