/*
 * Caches the views of one file list row, so StorageListAdapter can reuse a recycled row without
 * repeating the findViewById lookups. The constructor starts each row with the date visible and
 * the checkbox hidden. getView later fills each view, or hides the date, for the file at that
 * position.
 */
package com.teltario.sharerim.Utils;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.sharerim.R;

final class FileItemHolder {
    ImageView thumbnail;
    TextView fileName;
    TextView dateText;
    CheckBox checkBox;

    final StorageListAdapter adapter;

    public FileItemHolder(StorageListAdapter adapter, View view) {
        this.adapter = adapter;
        this.thumbnail = (ImageView)view.findViewById(R.id.iv_thumbnail);
        this.fileName = (TextView)view.findViewById(R.id.tv_filename);
        this.dateText = (TextView)view.findViewById(R.id.tv_date);
        this.checkBox = (CheckBox)view.findViewById(R.id.checkbox);
        this.dateText.setVisibility(View.VISIBLE);
        this.checkBox.setVisibility(View.GONE);
    }
}
