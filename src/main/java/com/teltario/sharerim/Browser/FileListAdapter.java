/*
 * Feeds a ListView from a list of File objects: setFiles swaps in a new list and clear empties it,
 * and both refresh the view. getView reuses rows through a ViewHolder kept in each row's tag,
 * shows the file's name, and asks the shared image loader for a thumbnail whose kind comes from
 * getContentType.
 */
package com.teltario.sharerim.Browser;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.ConstantValue.ContentType;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.FileUtils;
import com.teltario.sharerim.Utils.ThumbnailUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileListAdapter extends BaseAdapter 
{
	private List<File> files; // the file list in the browser window.
	private Context mContext;
	private final LayoutInflater mInflater;
	private DisplayImageOptions displayOptions;
	public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	public FileListAdapter(Context context)
	{
		this.files = new ArrayList<File>();
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		ThumbnailUtils.init(mContext.getApplicationContext());
		// The same placeholder drawable is shown while a thumbnail loads, for an empty URI and on
		// failure, and loaded images are cached both in memory and on disk.
		this.displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.item_bg_unknown).showImageForEmptyUri(R.drawable.item_bg_unknown).showImageOnFail(R.drawable.item_bg_unknown).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
	}

	public final File getFile(int position)
	{
		// return the file by the position(order number of list)
		return this.files.get(position);
	}
	
	public final void clear()
	{
		this.files.clear();
		this.notifyDataSetChanged();
	}
	
	public final void setFiles(List<File> files) 
	{
		// The caller's list is kept as is rather than copied, so a later clear empties that same
		// list object too.
		this.files = files;
		this.notifyDataSetChanged();
	}

	@Override
	public final int getCount()
	{
		// A null list counts as zero rows instead of failing here.
		return this.files == null ? 0 : this.files.size();
	}
	
	@Override
	public final Object getItem(int position)
	{
		return getFile(position);
	}

	@Override
	public final long getItemId(int position) 
	{
		// Ids are just positions, so they change whenever setFiles installs a different list.
		return position;
	}

	@Override
	public final View getView(int position, View row, ViewGroup parent) 
	{
		ViewHolder holder;

		// A row is inflated only when the ListView has none to recycle; recycled rows already
		// carry their holder in the tag.
		if (row == null) 
		{
			// row layout:
			// <ImageView id:iv_thumbnail/>
			// <TextView id:tv_filename/>
			row = mInflater.inflate(R.layout.browser_list_item_file, parent, false);
			holder = new ViewHolder(this, row);
			row.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) row.getTag();
		}

		// A row whose path equals the external storage root is labelled "sdcard" instead of its
		// last path segment.
		File file = getFile(position);
		// extract the file in position

		holder.fileNameView.setText(file.getPath().compareTo(externalStoragePath) == 0 ? "sdcard" : file.getName());

		// The row layout may lack the thumbnail view, in which case findViewById gave null and
		// only the name is shown.
		if (holder.thumbnailView != null)
		{
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(ThumbnailUtils.getThumbnailUri(mContext, Uri.fromFile(file).toString(), getContentType(file.getPath()), false), holder.thumbnailView, displayOptions);
		}

		return row;
	}
	
	// get content type by the file path.
	private static ConstantValue.ContentType getContentType(String path)
    {
    	try
    	{
    		File file = new File(path);
    		// Directories are checked first, so a folder never reaches the MIME lookup.
    		if (file.isDirectory()) return ConstantValue.ContentType.TYPE_FOLDER;
    		else
    		{
    			String type = FileUtils.getMimeTypeByName(path);
    			
    	    	// MIME prefixes pick the type, e.g. "image/png" gives TYPE_IMAGE; only the APK
    	    	// case needs the full MIME string.
    	    	if (type.startsWith("audio")) return ConstantValue.ContentType.TYPE_AUDIO;
    	    	else if (type.startsWith("image")) return ConstantValue.ContentType.TYPE_IMAGE;
    	    	else if (type.startsWith("video")) return ConstantValue.ContentType.TYPE_VIDEO;
    	    	else if (type.startsWith("application/vnd.android.package-archive")) return ConstantValue.ContentType.TYPE_APK;
    	    	
    	    	// Any other MIME type, e.g. "text/plain", is shown as a plain file.
    	    	return ConstantValue.ContentType.TYPE_FILE;
    		}
    	}
    	catch (Exception e)
    	{
    		// If getMimeTypeByName returns null, startsWith throws and this catch also yields
    		// TYPE_FILE.
    		return ConstantValue.ContentType.TYPE_FILE;
    	}
    }
}
