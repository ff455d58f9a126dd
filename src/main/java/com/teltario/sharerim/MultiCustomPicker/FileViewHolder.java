/*
 * Looks up a file row's thumbnail, name and checkbox views once and keeps them with the owning
 * adapter. The checkbox gets its custom check drawable here.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.sharerim.R;

final class FileViewHolder
{
TextView fileNameView;
ImageView thumbnailView;
CheckBox checkBox;
final FileListAdapter adapter;
public FileViewHolder(FileListAdapter adapter, View view)
{
	this.adapter = adapter;
	thumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail);
	fileNameView = (TextView) view.findViewById(R.id.tv_filename);
	checkBox = (CheckBox) view.findViewById(R.id.checkbox);
	checkBox.setButtonDrawable(R.drawable.asus_btn_check_light);
}
}
