/*
 * Reacts to a row checkbox being toggled in the APK list. It reads the row position and package
 * name that getView stored as view tags. When the adapter's stored state differs from the new
 * checked value, it updates the adapter and passes the change on to the adapter's item listener.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.util.Log;
import android.widget.CompoundButton;

import com.teltario.sharerim.R;

final class ApkCheckedChangeListener implements
		CompoundButton.OnCheckedChangeListener {
	final ApkPickerAdapter adapter;
	
	ApkCheckedChangeListener(ApkPickerAdapter p) {
		this.adapter = p;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean changed) {
		final int position = (Integer) buttonView.getTag(R.id.tag_position);
		final String pkgName = (String) buttonView.getTag(R.id.tag_pkgname);

		// getView calls setChecked after attaching this listener. When that restores the state the
		// adapter already holds, the values match here, so no second selection event is sent.
		if (this.adapter.isPackageSelected(pkgName) != changed) {
			this.adapter.setPackageSelected(pkgName, changed);
			if (adapter.onItemChangedListener != null) {
				adapter.onItemChangedListener.onItemChanged(position, changed);
			} else {
				Log.e("ApkPickerAdapter",
						"mOnSelectedItemChangedListener is NULL !!!");
			}
		}
	}
}
