/*
 * Reports a cancel-button tap by reading the row position stored in the button's tag and passing
 * that row's Uri to the adapter's listener.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.view.View;

final class RemoveClickListener implements View.OnClickListener {
	final SelectedItemAdapter adapter;
	
	RemoveClickListener(SelectedItemAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public final void onClick(View v) {
        adapter.listener.onItemRemoved(adapter.selectedItems.get((Integer) v.getTag()).getUri());
	}
}
