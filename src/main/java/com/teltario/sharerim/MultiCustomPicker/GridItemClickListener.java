/*
 * Handles taps on grid cells. At folder level a tap enters that folder and starts loading its
 * contents. At item level a tap flips the cell's checkbox.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.teltario.sharerim.R;

final class GridItemClickListener implements AdapterView.OnItemClickListener {
    final MultiPickerFragment fragment;
    
	GridItemClickListener(MultiPickerFragment f) {
		fragment = f;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (fragment.isFolder) {
			fragment.getActivity().invalidateOptionsMenu();
            fragment.currentFolderPath = fragment.adapter.getBucketName(position);
            // GridView only holds views for visible cells, so the child index is the adapter
            // position minus the first visible position.
            CheckBox c = (CheckBox) fragment.gridView.getChildAt(position - fragment.gridView.getFirstVisiblePosition()).findViewById(R.id.checkbox);
            fragment.selectedUri = (Uri) c.getTag(R.id.tag_uri);
            // Must run while isFolder is still true so the item is built as a folder entry rather
            // than a video entry.
            fragment.selectedItem = fragment.createItemInfo(position);
            fragment.isFolder = false;
            // loadBucket destroys and recreates the loader, so the new query reads the isFolder
            // and selectedId values just set.
            fragment.loadBucket(fragment.adapter.getBucketId(position));
		} else {// when at the item layer, click an item behaves like it is someone check box is check.
			try {
				// Uses the same visible-child offset as above; a missing child view or checkbox
				// ends in the caught NullPointerException.
				CheckBox checkbox = (CheckBox) fragment.gridView.getChildAt(position - fragment.gridView.getFirstVisiblePosition()).findViewById(R.id.checkbox);
				checkbox.setChecked(!checkbox.isChecked());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
}
