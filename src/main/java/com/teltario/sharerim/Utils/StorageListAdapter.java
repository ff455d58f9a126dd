/*
 * Supplies a list view with one row per File, showing its name, last-modified date and a folder or
 * file icon. Rows are inflated once and reused through the FileItemHolder kept in each view's tag.
 * Two paths count as storage roots: the external storage directory and a Removable folder in the
 * app's data directory. The external root is shown under the internalstorage string, and neither
 * root shows a date. setFiles keeps the caller's list by reference, and clear empties that same
 * list in place.
 */
package com.teltario.sharerim.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltario.sharerim.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class StorageListAdapter extends BaseAdapter {
	/**
	 * Read once when the class loads. Each row's path is compared against it by exact string
	 * match.
	 */
	private static final String EXTERNAL_ROOT;
	private final String TAG = "CustomStorageAdapter";
	private List<File> files;
	private Context mContext;
	private final LayoutInflater mInflater;
	private final int iconSizePx;
	private final int innerPaddingPx;
	/**
	 * The Removable folder in the app's data directory. A file with exactly this path is treated
	 * as a root and shows no date.
	 */
	private String removableDir;

	static {
		EXTERNAL_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public StorageListAdapter(Context context) {
		super();
		this.files = new ArrayList<File>();
		this.mContext = context;
		this.mInflater = LayoutInflater.from(this.mContext);
		float density = this.mContext.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: at density 3.0, 24 dp gives 72.5, which truncates to 72.
		this.iconSizePx = (int) (24.0F * density + 0.5F);
		this.innerPaddingPx = (int) (12.0F * density + 0.5F);
		this.removableDir = (new StringBuilder())
				.append(this.mContext.getApplicationInfo().dataDir).append(
						"/Removable").toString();
	}

	public final File getFile(int position) {
		return this.files.get(position);
	}

	/**
	 * Empties whichever list is currently held, which may be the caller's own list from setFiles.
	 */
	public final void clear() {
		if (this.files != null) {
			this.files.clear();
		}
		this.notifyDataSetChanged();
	}

	public final void setFiles(List<File> fileList) {
		// Stores the given list itself, not a copy. A null list makes getCount return 0, so no
		// rows are requested.
		this.files = fileList;
		this.notifyDataSetChanged();
	}

	public final int getCount() {
		int count;
		if (this.files == null) {
			count = 0;
		} else {
			count = this.files.size();
		}
		return count;
	}

	public final Object getItem(int position) {
		return this.getFile(position);
	}

	public final long getItemId(int position) {
		// Ids are positions, so an id identifies a row slot rather than a particular file.
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		FileItemHolder itemHolder;
		View view;
		// A row is inflated only when no recycled view is offered. A recycled view carries the
		// holder that was stored in its tag here.
		if (convertView == null) {
			view = this.mInflater.inflate(R.layout.picker_list_item_file,
					parent, false);
			itemHolder = new FileItemHolder(this, view);
			view.setTag(itemHolder);
		} else {
			view = convertView;
			itemHolder = (FileItemHolder) convertView.getTag();
		}

		File file = this.getFile(position);
		Uri.fromFile(this.files.get(position));
		if (itemHolder.fileName != null) {
			String name;
			// compareTo equal to 0 means an exact, case-sensitive path match. A different spelling
			// of the root path, such as one with a trailing slash, is shown by its plain file
			// name.
			if (file.getPath().compareTo(EXTERNAL_ROOT) == 0) {
				name = this.mContext.getResources().getString(
						R.string.internalstorage);
				itemHolder.fileName.setText(name);
			} else {
				name = file.getName();
				itemHolder.fileName.setText(name);
			}
		}

		if (itemHolder.dateText != null) {
			// The storage roots show no date
			if (file.getPath().compareTo(EXTERNAL_ROOT) != 0
					&& file.getPath().compareTo(this.removableDir) != 0) {
				itemHolder.dateText.setVisibility(View.VISIBLE);
				Configuration configuration = view.getResources().getConfiguration();
				DateFormat dateFormat = android.text.format.DateFormat
						.getDateFormat(this.mContext);
				DateFormat timeFormat = android.text.format.DateFormat
						.getTimeFormat(this.mContext);
				Date modified = new Date(file.lastModified());
				// The layout depends on screen width. At 800 dp or more only the date is shown. At
				// 320 dp or less the date and time are joined by one space. Widths in between,
				// such as 600 dp, separate them with four spaces.
				if (configuration.screenWidthDp >= 800) {
					itemHolder.dateText.setText(dateFormat.format(modified));
				} else if (configuration.screenWidthDp <= 320) {
					itemHolder.dateText.setText(dateFormat.format(modified)
							+ " " + timeFormat.format(modified));
				} else {
					itemHolder.dateText.setText(dateFormat.format(modified)
							+ "    " + timeFormat.format(modified));
				}
			} else {
				itemHolder.dateText.setVisibility(View.GONE);
			}
		}
		if (itemHolder.thumbnail != null) {
			boolean isDirectory = file.isDirectory();
			Resources resource = this.mContext.getResources();
			int iconId;
			if (isDirectory) {
				iconId = R.drawable.asus_ep_ic_folder;
			} else {
				iconId = R.drawable.asus_otherfiles;
			}
			
			// The icon is decoded and its corners rounded on every bind. The radius comes from the
			// item_icon_rounded_corner dimension.
			Bitmap bmpDecoded = BitmapFactory.decodeResource(resource, iconId);
			Resources resources = this.mContext.getResources();
			float cornerRadius = resources
					.getDimension(R.dimen.item_icon_rounded_corner);
			Bitmap bitmap = ThumbnailUtils.getRoundedCornerBitmap(bmpDecoded,
					cornerRadius);
			itemHolder.thumbnail.setImageBitmap(bitmap);
		}

		return view;
	}
}
