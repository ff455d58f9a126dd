/*
 * Applies one file row's checkbox change to the adapter, then tells the adapter's listener,
 * passing the row position read from the button's Integer tag.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.net.Uri;
import android.util.Log;
import android.widget.CompoundButton;

final class FileItemCheckListener implements CompoundButton.OnCheckedChangeListener
{

	final FileListAdapter adapter;
	final Uri uri;
	
	FileItemCheckListener(FileListAdapter adapter, Uri uri)
	{
		this.adapter = adapter;
		this.uri = uri;
	}
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int position = ((Integer) buttonView.getTag()).intValue();
		// When the adapter already matches the new checked state, nothing is updated or reported.
		if (adapter.isSelected(uri) != isChecked) {
			adapter.setSelected(uri, isChecked);
			if (adapter.listener != null)
				adapter.listener.onItemChanged(position, isChecked);
			else
				Log.e("FileListAdapter",
						"mOnSelectedItemChangedListener is NULL !!!");
		}
	}
}
