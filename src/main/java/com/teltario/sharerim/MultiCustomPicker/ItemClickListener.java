/*
 * Handles taps on grid cells: at folder level a tap opens that folder, and at image level it flips
 * the cell's checkbox.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.teltario.sharerim.R;

final class ItemClickListener implements AdapterView.OnItemClickListener {

    final ImageFragment owner;

    ItemClickListener(ImageFragment imageFragment) {
        owner = imageFragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (owner.isFolder) {
            //Invalidate menu(in order to show 'select all' and so on)
            owner.getActivity().invalidateOptionsMenu();

            //Get cursor of this folder
            owner.folderPath = owner.adapter.getBucketName(position);
            // The child index is position minus the first visible position, so 12 - 9 gives child
            // 3; the URI assigned to currentUri is stored in that checkbox's tag_uri tag.
            CheckBox selected = (CheckBox) owner.gridView.getChildAt(position - owner.gridView.getFirstVisiblePosition()).findViewById(R.id.checkbox);
            owner.currentUri = (Uri) selected.getTag(R.id.tag_uri);
            // Built while isFolder is still true, so it describes the folder; isFolder is set
            // false next, before loadFolder starts the image query.
            owner.currentItemInfo = owner.getItemInfo(position);
            owner.isFolder = false;
            owner.loadFolder(owner.adapter.getBucketId(position));
        } else {
            // item selected is managed by the container view group
            try {
                CheckBox selected = (CheckBox) owner.gridView.getChildAt(position - owner.gridView.getFirstVisiblePosition()).findViewById(R.id.checkbox);
                // A tap toggles the checkbox; a NullPointerException from a missing child view is
                // caught and printed.
                selected.setChecked(!selected.isChecked());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
