/*
 * Caches the views that newView finds in one item layout, so bindItem can reach them through the
 * view's tag without searching again; a field stays null when the layout lacks that view.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * hold item view on adapter.
 *
 */
final class ItemViewHolder
{
    final MediaStorePickerAdapter adapter;
    
    TextView bucketNameView;
    TextView fileNameView;
    
    ImageView thumbnailView;
    CheckBox checkBox;
    ItemViewHolder(MediaStorePickerAdapter adapter) {
        this.adapter = adapter;
    }
}
