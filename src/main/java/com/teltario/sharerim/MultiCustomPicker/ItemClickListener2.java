/*
 * Turns a tap anywhere on a list row into a toggle of that row's checkbox; a missing list, row or
 * checkbox ends in a caught, printed NullPointerException.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.teltario.sharerim.R;

/**
 * single click select item.
 */
final class ItemClickListener2 implements AdapterView.OnItemClickListener {

	MultiPickerFragment2 picker;

	ItemClickListener2(MultiPickerFragment2 picker) {
		this.picker = picker;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Child views exist only for visible rows, so the index is the position minus the first
		// visible position; for example, position 12 with row 10 on top is child 2.
		View itemView = (picker.listView != null) ? picker.listView
				.getChildAt(position - picker.listView
						.getFirstVisiblePosition()) : null;
		try {
			CheckBox cb = (CheckBox) itemView.findViewById(R.id.checkbox);
			cb.setChecked(!cb.isChecked());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

}
