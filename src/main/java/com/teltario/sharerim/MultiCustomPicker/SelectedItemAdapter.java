/*
 * Backs the list of items already chosen, one row per SelectedItemInfo with a thumbnail, a name
 * and a cancel button. getView recycles rows through ItemViewHolder2. Each cancel button is wired
 * to a RemoveClickListener, which reports the row's Uri to the SelectionListener2 set here.
 * copyToGlobalVariable turns the list into MultipleTypeItem entries in GlobalVariable.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltario.sharerim.DataStructure.ConstantValue.ContentType;
import com.teltario.sharerim.DataStructure.MultipleTypeItem;
import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.ThumbnailUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public final class SelectedItemAdapter extends BaseAdapter {
	private final String TAG = "SelectedItemAdapter";
	private LayoutInflater inflater = null;
	List<SelectedItemInfo> selectedItems;
	/**
	 * Loading, empty and failed images all show the same placeholder; thumbnails are cached in
	 * memory and on disk, and EXIF orientation is applied.
	 */
	private DisplayImageOptions displayOptions;
	private Context mContext;
	SelectionListener2 listener;

	public SelectedItemAdapter(Context c) {
		mContext = c;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectedItems = new ArrayList<SelectedItemInfo>();
		ThumbnailUtils.init(c.getApplicationContext());
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.item_bg_unknown).showImageForEmptyUri(R.drawable.item_bg_unknown).showImageOnFail(R.drawable.item_bg_unknown).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(ThumbnailUtils.thumbnailOption).considerExifParams(true).build();
	}

	/**
	 * Clears and refills the global list rather than replacing it, creating the list first if
	 * absent. Each entry keeps type, index and Uri. An item without a Uri is logged and added as
	 * null, which keeps positions in step with selectedItems.
	 */
	public final void copyToGlobalVariable(GlobalVariable s) {
		if (s.selectedItems == null) {
			s.selectedItems = new ArrayList<MultipleTypeItem>();
		}
		s.selectedItems.clear();
		for (SelectedItemInfo f : selectedItems) {
			ArrayList<MultipleTypeItem> val = s.selectedItems;
			ContentType cType = f.getType();
			int index = f.getIndex();
			MultipleTypeItem item = null;
			if (f.getUri() != null) {
				Uri path = f.getUri();
				item = new MultipleTypeItem(cType, index, path);
			} else {
				Log.e(TAG, "");
			}
			val.add(item);
		}
	}

	public final void setSelectionListener(SelectionListener2 listener) {
		this.listener = listener;
	}

	/**
	 * Uses List.contains, so a match follows SelectedItemInfo.equals.
	 */
	public final boolean isSelected(SelectedItemInfo item) {
		return selectedItems.contains(item);
	}

	public final boolean addItem(SelectedItemInfo item) {
		return selectedItems.add(item);
	}

	/**
	 * Removes the first equal entry and returns false when none matches.
	 */
	public final boolean removeItem(SelectedItemInfo item) {
		return selectedItems.remove(item);
	}

	/**
	 * Returns the live list, so the caller's edits show in the adapter.
	 */
	public final List<SelectedItemInfo> getSelectedItems() {
		return selectedItems;
	}

	@Override
	public final int getCount() {
		return (selectedItems == null) ? 0 : selectedItems.size();
	}

	@Override
	public final Object getItem(int position) {
		return selectedItems.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// Every row reports id 0; rows are told apart only by position.
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		SelectedItemInfo info = selectedItems.get(position);

		ItemViewHolder2 holder;
		// A recycled view without a holder tag is inflated fresh, so only rows made here are
		// reused.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.picker_selected_item, null);
			holder = new ItemViewHolder2(this, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder2) convertView.getTag();
		}

		if (holder.thumbnailView != null) {
			// APK rows show their own icon. Image, video and audio rows load a thumbnail
			// asynchronously through ImageLoader. Folders and any other type get fixed icons.
			switch (info.getType()) {
			case TYPE_APK:
				holder.thumbnailView.setImageDrawable(info.getIcon());
				break;
			case TYPE_IMAGE:
			case TYPE_VIDEO:
			case TYPE_AUDIO:
				ImageLoader.getInstance()
						.displayImage(ThumbnailUtils.getThumbnailUri(mContext, info.getUri().toString(), info.getType(), false), holder.thumbnailView, displayOptions);
				break;
			case TYPE_FOLDER:
				holder.thumbnailView.setImageResource(R.drawable.asus_icon_file_manager);
				break;
			default:
				holder.thumbnailView.setImageResource(R.drawable.asus_otherfiles);
				break;
			}
		}

		if (holder.fileNameView != null) {
			holder.fileNameView.setText(info.getFileName());
		}

		if (holder.cancelButton != null) {
			// Position is stored on the button so RemoveClickListener can find the row; a new
			// listener is set on every bind.
			holder.cancelButton.setTag(Integer.valueOf(position));
			holder.cancelButton.setOnClickListener(new RemoveClickListener(this));
		}

		return convertView;
	}

	/**
	 * Keeps the caller's list itself, so later edits to it change the rows after
	 * notifyDataSetChanged.
	 */
	public final void setSelectedItems(List<SelectedItemInfo> selectedItems) {
		this.selectedItems = selectedItems;
	}
}
