/*
 * Passes item events from a MultiPickerFragment's adapter back to that fragment, returning early
 * once the weakly held picker fragment is gone. A row toggle starts picker.toggleItemAsync,
 * refreshes the options menu and, when checked, animates the row toward the content view. A URI
 * removal rebuilds selectedUris, re-sends the remaining selected items and deselects the current
 * item, then updates the select-all state.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.net.Uri;
import android.util.Log;

import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.Utils.MySpinnerAdapter;
import com.teltario.sharerim.Utils.ViewAnimationHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class MultiPickerItemListener implements ItemChangeListener {
	final MultiPickerFragment picker;
	WeakReference<AbstractPickerFragment> fragmentRef;
	
	public MultiPickerItemListener(MultiPickerFragment form, AbstractPickerFragment pickerFragment) {
		this.picker = form;
		fragmentRef = new WeakReference<AbstractPickerFragment>(pickerFragment);
	}
		
	@Override
	public final void onUriRemoved(Uri uri, int orientation) {
		if (fragmentRef == null)
			return;
		AbstractPickerFragment pickerFragment = fragmentRef.get();
		if (pickerFragment == null)
			return;
		// The selection becomes every URI except the current selectedUri and the removed one.
		// Example: allUris {a,b,c}, selectedUri a, uri b leaves c added to whatever selectedUris
		// already held.
		picker.selectedUris.addAll(picker.allUris);
		picker.selectedUris.remove(picker.selectedUri);
		picker.selectedUris.remove(uri);
		picker.adapter.setSelectedUris(picker.selectedUris);
		List<SelectedItemInfo> updateList = new ArrayList<SelectedItemInfo>();
		updateList.addAll(picker.selectedItems);
		updateList.remove(picker.createItemInfo(orientation));
		// An empty remainder sends no select call, while the deselect of selectedItem below is
		// sent in every case.
		if (updateList.size() != 0)
			picker.itemSelectedListener.onSelectionChanged(updateList, true);
		picker.itemSelectedListener.onSelectionChanged(picker.selectedItem, false);
		picker.adapter.notifyDataSetChanged();
		
		MySpinnerAdapter.SelectState select_state =
			picker.adapter.isAllSelected(picker.allUris)? 
					MySpinnerAdapter.SelectState.STATE_SELECT_ALL: MySpinnerAdapter.SelectState.STATE_SELECT_ANY; 
		picker.updateSelectState(select_state, picker.countSelected(), 3);
	}
	
	
	@Override
	public final void onItemChanged(int position, boolean checked) {
		if (fragmentRef == null)
			return;
		AbstractPickerFragment pickerFragment = fragmentRef.get();
		if (pickerFragment == null)
			return;
		Log.i(picker.TAG, "onSelectedItemChanged, bIsFolderLevel = " + picker.isFolder + ", position = " + position  + ", checked = " + checked);
		picker.toggleItemAsync(position);	
        pickerFragment.getActivity().invalidateOptionsMenu();
        if (checked) {
			try
			{
				// The child index is offset by the first visible position. Any exception from the
				// animation is caught and printed, so the toggle already started still stands.
				ViewAnimationHelper.animateViewToTarget(picker.mContext, picker.contentView,
						picker.gridView.getChildAt(position - picker.gridView.getFirstVisiblePosition()), picker);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
        }          
	}
	
}
