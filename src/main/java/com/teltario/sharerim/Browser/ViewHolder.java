package com.teltario.sharerim.Browser;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.sharerim.R;

// created for managing the ImageView and TextView of a browser window.
final class ViewHolder 
{
	ImageView thumbnailView;
	TextView fileNameView;
	final FileListAdapter adapter;
	
	/**
	 * Looks up the thumbnail and name views once per inflated row. Either may be null if the
	 * layout lacks it, and getView checks the thumbnail.
	 */
	public ViewHolder(FileListAdapter adapter, View view)
	{
		this.adapter = adapter;
		thumbnailView = (ImageView)view.findViewById(R.id.iv_thumbnail);
		fileNameView = (TextView)view.findViewById(R.id.tv_filename);
	}
}
