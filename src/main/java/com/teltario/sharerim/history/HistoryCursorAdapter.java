/*
 * Binds rows of the transfer history table to list rows. newView inflates a row and stores a
 * ViewHolder as its tag, and bindView fills that holder from the cursor's columns, looked up by
 * name. Direction icons and status texts are loaded once in the constructor and shared by all
 * rows. Thumbnails go through the shared ImageLoader with options built here, which turn on its
 * memory and disk caches.
 */
package com.teltario.sharerim.history;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.ConstantValue.ContentType;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Records.ShareItem.ShareItemState;
import com.teltario.sharerim.Utils.ShareUtils2;
import com.teltario.sharerim.Utils.ThumbnailUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public final class HistoryCursorAdapter extends CursorAdapter
{
  private Context             mContext;
  private LayoutInflater      inflater;
  /**
   * Decoded once here, so binding a row only sets an existing bitmap instead of decoding a
   * resource each time.
   */
  private Bitmap              receiveIcon, deliverIcon;
  private String              finishedText, canceledText;

  private DisplayImageOptions displayOptions;

  public HistoryCursorAdapter(Context context, Cursor c, boolean autoRequery)
  {
    super (context, null, true);
    this.mContext = context;
    this.inflater = LayoutInflater.from(mContext);

    this.receiveIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sharerim_receive_ico);
    this.deliverIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sharerim_deliver_ico);

    this.finishedText = mContext.getString(R.string.menu_history_finished);
    this.canceledText = mContext.getString(R.string.receive_canceled);
    
    // init runs before the builder below reads ThumbnailUtils.displayOption.
    ThumbnailUtils.init(context.getApplicationContext());
    // A row whose image is still loading, has no URI, or failed to load shows the same
    // unknown-item background.
    this.displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.item_bg_unknown)
            .showImageForEmptyUri(R.drawable.item_bg_unknown)
            .showImageOnFail(R.drawable.item_bg_unknown)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(ThumbnailUtils.displayOption)
            .considerExifParams(true)
            .build();
  }

  @Override
  public final void bindView(View view, Context context, Cursor cursor)
  {
    // Get the view holder from the view
    ViewHolder holder = (ViewHolder) view.getTag();

    // A column whose getColumnIndex is -1 is skipped, and its field keeps whatever a recycled row
    // last showed.
    int columnIndex;
    // Display the FileName value
    if (-1 != (columnIndex = cursor.getColumnIndex("FileName")))
    {
      holder.title.setText(cursor.getString(columnIndex));
    }

    String contentUri = null;
    if (-1 != (columnIndex = cursor.getColumnIndex("URI")))
    {
      contentUri = cursor.getString(columnIndex);
    }

    // Display the download direction
    if (-1 != (columnIndex = cursor.getColumnIndex("TXRX")))
    {
      // Only "RX", in any letter case, gets the receive icon; every other value, such as "TX",
      // gets the deliver icon.
      if (cursor.getString(columnIndex).compareToIgnoreCase("RX") == 0)
        holder.transferType.setImageBitmap(this.receiveIcon);
      else
        holder.transferType.setImageBitmap(this.deliverIcon);
    }
    
    boolean preferSDCard = false;
    if (-1 != (columnIndex = cursor.getColumnIndex("PreferSDCard")))
    {
      // Only a stored 1 means true; 0 or any other number means false.
      preferSDCard = cursor.getInt(columnIndex) == 1;
    }

    // A thumbnail is requested only when both the SLType column and a URI are present.
    if (-1 != (columnIndex = cursor.getColumnIndex("SLType")) && contentUri != null)
    {
      ContentType contentType = ContentType.fromValue(cursor.getInt(columnIndex));

      ImageLoader.getInstance().displayImage(ThumbnailUtils.getThumbnailUri(context, contentUri, contentType, preferSDCard), holder.thumbnail, this.displayOptions);
    }
    
    // Display the size value
    if (-1 != (columnIndex = cursor.getColumnIndex("Size")))
    {
      long size = cursor.getLong(columnIndex);

      holder.progressInfo.setText(ShareUtils2.formatFileSize(size));
    }

    // Display the status value
    if (-1 != (columnIndex = cursor.getColumnIndex("Status")))
    {
      ShareItemState status = ShareItemState.fromValue(cursor.getInt(columnIndex));

      // COMPLETED shows the finished text in black; every other state, not just CANCELED, shows
      // the canceled text in red.
      if (status == ShareItemState.COMPLETED)
      {
        holder.progressPercentage.setTextColor(Color.BLACK);
        holder.progressPercentage.setText(finishedText);
      } else
      {
        holder.progressPercentage.setTextColor(Color.RED);
        holder.progressPercentage.setText(canceledText);
      }
    }
  }

  @Override
  public final View newView(Context context, Cursor cursor, ViewGroup parent)
  {
    View view = this.inflater.inflate(R.layout.list_view, null);

    // bindView casts the view's tag to this holder, so every row it binds must come from newView.
    ViewHolder holder = new ViewHolder(this);

    holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
    holder.transferType = (ImageView) view.findViewById(R.id.transfer_type);

    holder.title = (TextView) view.findViewById(R.id.title);
    holder.progressInfo = (TextView) view.findViewById(R.id.progress_info);
    holder.progressPercentage = (TextView) view.findViewById(R.id.progress_percentage);

    // Set once per inflated row, since bindView never changes these colors.
    holder.title.setTextColor(Color.BLACK);
    holder.progressInfo.setTextColor(Color.BLACK);

    // History rows show no progress bar
    ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress);
    pb.setVisibility(View.GONE);

    // Associate the view holder to the view
    view.setTag(holder);

    return view;
  }
}
