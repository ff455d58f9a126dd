/*
 * Forwards per-row check changes from the adapter to the picker's handleItemChecked. The picker is
 * held only weakly, so once the fragment is collected, events are dropped instead of keeping it
 * alive. URI removals are ignored here.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.net.Uri;
import android.util.Log;

import java.lang.ref.WeakReference;

final class SelectionChangeListener2 implements ItemChangeListener {
	WeakReference<MultiPickerFragment2> pickerRef;

	public SelectionChangeListener2(MultiPickerFragment2 picker) {
		pickerRef = new WeakReference<MultiPickerFragment2>(picker);
	}

	@Override
	public final void onItemChanged(int position, boolean checked) {
		if (pickerRef != null) {
			MultiPickerFragment2 picker = pickerRef.get();
			if (picker != null) {
				Log.i(MultiPickerFragment2.TAG, "onSelectedItemChanged, position = " + position
						+ ", checked = " + checked);
				picker.handleItemChecked(position, checked);
			}
		}
	}

	@Override
	public final void onUriRemoved(Uri uri, int id) {
	}
}
