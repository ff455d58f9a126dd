/*
 * Applies AppLoadTask results on the handler's thread. Message 1 hides the loading view and
 * replaces the adapter's items with the posted snapshot. Message 2 hides it, redraws the list and
 * refreshes the options menu. Both are dropped when the activity is gone or finishing.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.os.Handler;
import android.os.Message;

import com.teltario.sharerim.DataStructure.DisplayItem;

import java.util.List;

final class UpdateHandler extends Handler {
	final ApkPickerFragment owner;

	UpdateHandler(ApkPickerFragment fragment) {
		this.owner = fragment;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 1:
			if (owner.getActivity() == null)
				return;
			if (owner.getActivity().isFinishing())
				return;
			owner.setLoadingVisible(owner.rootView, false);
			@SuppressWarnings("unchecked")
			List<DisplayItem> items = (List<DisplayItem>) msg.obj;

			// The adapter is null after the fragment's onDestroy, so late snapshots are discarded.
			if (owner.adapter != null) {
				owner.adapter.setItems(items);
			}
			return;
		case 2:
			if (owner.getActivity() == null)
				return;
			if (owner.getActivity().isFinishing())
				return;
			owner.setLoadingVisible(owner.rootView, false);
			if (owner.adapter != null)
				owner.adapter.notifyDataSetChanged();
			owner.getActivity().invalidateOptionsMenu();
			break;
		}
	}
}
