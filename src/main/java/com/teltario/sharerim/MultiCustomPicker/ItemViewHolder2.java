/*
 * Holds the view references for one row so getView can rebind a recycled row without looking them
 * up again. A field is null when the inflated layout lacks that id, and getView checks for that
 * before each use.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.sharerim.R;

// Caches the views of one selected-item row.
final class ItemViewHolder2 {
    final SelectedItemAdapter adapter;
    ImageView thumbnailView;
    TextView fileNameView;
    ImageButton cancelButton;

    public ItemViewHolder2(SelectedItemAdapter adapter, View convertView) {
        this.adapter = adapter;
        thumbnailView = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
        fileNameView = (TextView) convertView.findViewById(R.id.tv_filename);
        cancelButton = (ImageButton) convertView.findViewById(R.id.btn_cancel);
    }
}
