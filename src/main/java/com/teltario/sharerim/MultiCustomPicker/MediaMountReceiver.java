/*
 * Reloads the file picker's current folder by restarting loader 1 when external media is mounted
 * or unmounted. Any other action is ignored.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MediaMountReceiver extends BroadcastReceiver
{
	final FilePickerFragment fragment;
	MediaMountReceiver(FilePickerFragment fragment)
	{
		this.fragment = fragment;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// compareTo returns 0 only for equal strings, so each branch matches one action exactly.
		if (action.compareTo(Intent.ACTION_MEDIA_MOUNTED) == 0) {
			fragment.getActivity().getSupportLoaderManager().restartLoader(1, null, fragment);
		} else if (action.compareTo(Intent.ACTION_MEDIA_UNMOUNTED) == 0) {
			fragment.getActivity().getSupportLoaderManager().restartLoader(1, null, fragment);
		}
	}

}
