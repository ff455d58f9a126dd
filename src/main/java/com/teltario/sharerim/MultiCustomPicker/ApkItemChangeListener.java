/*
 * Passes row selection changes on to ApkPickerFragment.onItemChanged through a weak reference, so
 * this listener does not keep the fragment alive; once the fragment is collected, changes are
 * dropped. onUriRemoved does nothing here.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.net.Uri;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class ApkItemChangeListener implements ItemChangeListener {
	WeakReference<ApkPickerFragment> fragmentRef;
	
	public ApkItemChangeListener(ApkPickerFragment fragment) {
		fragmentRef = new WeakReference<ApkPickerFragment>(fragment);
	}
	
	
	@Override
	public final void onUriRemoved(Uri uri, int orientation) {
		
	}


	@Override
	public final void onItemChanged(int position, boolean selected) {
		if (fragmentRef != null) {
			ApkPickerFragment frag = fragmentRef.get();
			if (frag != null) {
				frag.onItemChanged(position, selected);
				Log.i(ApkPickerFragment.TAG, "onSelectedItemChanged, position = " + position  + ", checked = " + selected);
			}
		}
	}

}
