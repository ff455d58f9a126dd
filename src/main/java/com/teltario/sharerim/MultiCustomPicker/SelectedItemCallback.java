/*
 * Receives selection changes from pickers, either for one item or for a batch sharing a single
 * selected flag.
 */
package com.teltario.sharerim.MultiCustomPicker;

import com.teltario.sharerim.DataStructure.SelectedItemInfo;

import java.util.List;

public interface SelectedItemCallback {	
	public void onSelectionChanged(SelectedItemInfo item, boolean selected);
	public void onSelectionChanged(final List<SelectedItemInfo> items, boolean select);
}
