/*
 * Receives row checkbox changes from the file adapter. It flips the row's uri in the fragment's
 * selection, then updates the host and select state through toggleItemSelection. On a check it
 * also animates the row thumbnail toward the content view.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.ViewAnimationHelper;

final class SelectionChangeListener implements ItemChangeListener
{

	final FilePickerFragment fragment;
	SelectionChangeListener(FilePickerFragment fragment)
	{
		this.fragment = fragment;
	}
	@Override
	public final void onUriRemoved(Uri uri, int position) {

	}

	@Override
	public final void onItemChanged(int position, boolean isChecked) {
		Log.i(fragment.TAG, "onSelectedItemChanged, position = " + position
				+ ", checked = " + isChecked);
		Uri uri = Uri.fromFile(fragment.fileAdapter.getFile(position));
		// Membership is toggled without reading isChecked, so each real change must arrive exactly
		// once.
		if (fragment.selectedUris.contains(uri)) {
			fragment.selectedUris.remove(uri);
		} else {
			fragment.selectedUris.add(uri);
		}
		fragment.fileAdapter.setSelectedUris(fragment.selectedUris);
		fragment.toggleItemSelection(position);
		fragment.getActivity().invalidateOptionsMenu();
		if(isChecked)
		{
			try
			{
				// Offsets to the visible child. An off-screen row gives null, and the caught
				// exception skips the animation.
				int index = position - fragment.listView.getFirstVisiblePosition();
				View wantedView = fragment.listView.getChildAt(index);
				ImageView imageView = (ImageView) wantedView.findViewById(R.id.iv_thumbnail);
				ViewAnimationHelper.animateViewToTarget(fragment.mContext, fragment.contentView, imageView, fragment);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
