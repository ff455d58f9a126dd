/*
 * Binds MediaStore cursor rows to picker item views and tracks which Uris are selected. newView
 * inflates a layout chosen by mMode and caches its subviews in an ItemViewHolder. bindView turns
 * the current row into a FileInfo through MediaDbUtils and hands it to bindItem. Non-video
 * thumbnails go through the universal image loader, while video thumbnails are queued as messages
 * to one of two VideoFrameHandler threads, which post the bitmap back through uiHandler. Each
 * item's checkbox feeds ItemCheckedChangeListener, which reads and writes the selection kept here;
 * both constructors start the threads, and they run until releaseThreads.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.ConstantValue.ContentType;
import com.teltario.sharerim.DataStructure.FileInfo;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.LayoutUtils;
import com.teltario.sharerim.Utils.MediaDbUtils;
import com.teltario.sharerim.Utils.ShareLinkImageDownloader;
import com.teltario.sharerim.Utils.ThumbnailUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is also the loading listener for its own displayImage calls, so failed thumbnail
 * URIs reach onLoadingFailed.
 */
public final class MediaStorePickerAdapter extends CursorAdapter implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener
{
    private final String TAG = "MediaStorePickerAdapter";
    
    /**
     * Content mode: 10 audio, 20 image, 21 image folders, 30 video, 31 video folders.
     */
    protected int mMode = -1;
    Context mContext;
    LayoutInflater mInflater;
    /**
     * Created in createThreads on the constructing thread's looper. BitmapDisplayRunnable touches
     * an ImageView through it, so it reaches the UI thread only when the adapter is built there.
     */
    Handler uiHandler;
    
    /**
     * Receives onItemChanged and onUriRemoved from ItemCheckedChangeListener; when it is null,
     * those calls are skipped and an error is logged.
     */
    ItemChangeListener mOnSelectedItemChangedListener;
    
    /**
     * The list of selected uri.
     * <p>
     * Mustn't be <code>null</code>.
     * </p>
     */
    private List<Uri> mSelectedUris = new ArrayList<Uri>();
    
    /**
     * Options for displaying the thumb on a UI ImageView
     */
    private DisplayImageOptions mDisplayOptions;
    
    private final String videoFrameThreadName = "VideoFrameThread";
    /**
     * Two frame-extraction threads. The item at mInitialPosition goes to the background pair and
     * every other position goes to this pair, so each has its own queue.
     */
    private HandlerThread videoFrameThread;
    private VideoFrameHandler videoFrameHandler;
    private final String videoFrameBackgroundThreadName = "VideoFrameBackgroundThread";
    private HandlerThread videoFrameBackgroundThread;
    private VideoFrameHandler videoFrameBackgroundHandler;
    
    /**
     * Bundle key for a video's path. VideoFrameHandler reads the same literal string, so the two
     * must change together.
     */
    private final String dataItemPathKey = "DataItemPath";
    private final int mInitialPosition = 0;
    
    /**
     * Number of grid columns that LayoutUtils uses to size each item; it stays 0 with the
     * three-argument constructor.
     */
    private int mColumnSize;
    /**
     * When this Uri is in the selection, modes 20 and 30 are in single-item state; it is null with
     * the three-argument constructor.
     */
    private Uri mSingleUri;
    
    /**
     * Fixes mode 10 and ignores the cursor and flags arguments. The adapter starts with no cursor,
     * so rows appear only once one is supplied through changeCursor or swapCursor.
     */
    public MediaStorePickerAdapter(Context context, Cursor c, int flags)
    {
        super(context, null, 0);
        mInflater = LayoutInflater.from(context);
        // bindItem casts this context to GlobalVariable whenever the layout has a bucket name
        // view, and only NullPointerException is caught there, so that case needs the application
        // object.
        mContext = context;
        mMode = 10;
        ThumbnailUtils.init(context.getApplicationContext());
        
        // Each adapter instance starts and owns its own pair of frame threads.
        createThreads();
        
        // Shows the grey placeholder while loading, falls back to the generic item background for
        // missing or failed images, and caches results in memory and on disk.
        mDisplayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.color.loading_grey)
            .showImageForEmptyUri(R.drawable.item_bg_unknown)
            .showImageOnFail(R.drawable.item_bg_unknown)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(ThumbnailUtils.displayConfig)
            .considerExifParams(true)
            .build();
    }
    
    /**
     * Like the other constructor, but takes the mode, column count and single-selection Uri; the
     * cursor argument is likewise ignored.
     */
    public MediaStorePickerAdapter(Context context, Cursor c, int mode, int colSize, Uri uri)
    {
        super(context, null, 0);
        
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mMode = mode;
        mColumnSize = colSize;
        mSingleUri = uri;
        ThumbnailUtils.init(context.getApplicationContext());
        
        createThreads();
        
        mDisplayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.color.loading_grey)
            .showImageForEmptyUri(R.drawable.item_bg_unknown)
            .showImageOnFail(R.drawable.item_bg_unknown)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(ThumbnailUtils.displayConfig)
            .considerExifParams(true)
            .build();
    }
    
    /**
     * Returns the CursorAdapter count unchanged, which is 0 while no valid cursor is set.
     */
    @Override
    public int getCount()
    {
        //return count that shown
        return super.getCount();
    }
    
    /**
     * Each failed URI is passed to ShareLinkImageDownloader.block; the loader itself still shows
     * the fail image set in mDisplayOptions.
     */
    @Override
    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason)
    {
        Log.d(TAG, "displayimage failed, uri = :" + imageUri);
        ShareLinkImageDownloader.block(imageUri);
    }

    /**
     * The other loader callbacks need no action here.
     */
    @Override
    public void onLoadingStarted(String imageUri, View view) {}

    @Override
    public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {}

    @Override
    public void onLoadingCancelled(String imageUri, View view) {}
    
    /**
     * Copies the entries into the adapter's own list, so later changes to uris are not seen; a
     * null list makes addAll throw.
     */
    public void setSelectedUris(List<Uri> uris)
    {
        mSelectedUris.clear();
        mSelectedUris.addAll(uris);
    }
    
    public void setOnSelectedItemChangedListener(ItemChangeListener listener)
    {
        mOnSelectedItemChangedListener = listener;
    }
    
    /**
     * Adding does not check for duplicates, and remove drops only the first match, so a Uri added
     * twice stays selected after one deselect. ItemCheckedChangeListener calls this only when the
     * state actually differs.
     */
    public void setSelected(Uri uri, boolean selected)
    {
        if(selected)
        {
            mSelectedUris.add(uri);
        }
        else
        {
            mSelectedUris.remove(uri);
        }
    }
    
    /**
     * In single-item state every Uri reports selected, so bindItem shows every checkbox checked.
     */
    public boolean isSelected(Uri uri)
    {
        if(isSingleItemSelected())
        {
            return true;
        }
        else
        {
            return mSelectedUris.contains(uri);
        }
    }
    
    /**
     * Test if all of the reference items is selected.
     */
    public boolean isAllSelected(List<Uri> uris)
    {
        if(isSingleItemSelected())
        {
            return true;
        }
        else
        {
            return mSelectedUris.containsAll(uris);
        }
    }
    
    /**
     * getItem moves the adapter's cursor to position before the column is read. With no cursor,
     * getItem returns null, the NullPointerException is caught, and null is returned; a missing
     * column still throws IllegalArgumentException.
     */
    public String getBucketId(int position)
    {
        String bucketId = null;
        try
        {
            Cursor cursor;
            cursor = ((Cursor)getItem(position));
            bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return bucketId;
    }
    
    /**
     * Same lookup as getBucketId, reading the bucket display name column instead.
     */
    public String getBucketName(int position)
    {
        String bucketId = null;
        try
        {
            Cursor cursor;
            cursor = ((Cursor)getItem(position));
            bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return bucketId;
    }
    
    /**
     * Bind item view by given a data.
     */
    private void bindItem(View viewItem, FileInfo data, ConstantValue.ContentType type, int position)
    {
        try
        {
            // newView set this holder. A view without one throws NullPointerException here, the
            // catch below swallows it, and the item stays unbound.
            ItemViewHolder holder = (ItemViewHolder)viewItem.getTag();
            
            // When the layout has a bucket name view, it gets the storage label followed by
            // getFlags in parentheses, and the file name view is left as it is. For example, label
            // Camera with flags 12 shows Camera (12).
            if(holder.bucketNameView != null)
            {
                String label = ((GlobalVariable)mContext).getDisplayStorageName(data.getDisplayName(), data.getPath());
                holder.bucketNameView.setText(label + " (" + data.getFlags() + ")");
            }
            else if(holder.fileNameView != null)
            {
                holder.fileNameView.setText(data.getFileName());
            }
            
            if(holder.thumbnailView != null)
            {
                // Video items skip the image loader and have a frame extracted from the file on a
                // handler thread; folder mode 31 also passes the video type, so its thumbnails
                // come this way too.
                if(ConstantValue.ContentType.TYPE_VIDEO == type)
                {
                    //Replace thumbnail with a placeholder color, then start extracting frames.
                    ColorDrawable transparentColor = new ColorDrawable(mContext.getResources().getColor(R.color.loading_grey));
                    holder.thumbnailView.setImageDrawable(transparentColor);
                    
                    //Tag the thumbnail view with its position to verify later.
                    holder.thumbnailView.setTag(position);
                    
                    //Pick the handler thread by position.
                    Message msg;
                    
                    // Only position 0 goes to the background thread, so its request never waits
                    // behind the other positions' frames.
                    if(position == mInitialPosition)
                    {
                        msg = videoFrameBackgroundHandler.obtainMessage(0);
                    }
                    else
                    {
                        msg = videoFrameHandler.obtainMessage(0);
                    }
                    Bundle data_msg = new Bundle();
                    data_msg.putString(dataItemPathKey, data.getPath());
                    msg.setData(data_msg);
                    
                    //position will be used to verify the data is valid or not.
                    msg.arg1 = position;
                    
                    //pass image view to handler.
                    msg.obj = holder.thumbnailView;
                    // The message carries the ImageView itself. For example, if the view first
                    // bound at position 5 is rebound at position 17 before its frame is ready, its
                    // tag becomes 17, and the handler drops the message whose arg1 is 5.
                    msg.sendToTarget();
                }
                else 
                {
                    //display using universalimageloader lib.
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(ThumbnailUtils.getThumbnailUri(mContext, data.getUri().toString(),type,false), new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.thumbnailView), mDisplayOptions,this,null);
                }
            }
            
            // There is nothing more to bind when the layout has no checkbox.
            if(holder.checkBox == null)
            {
                return;
            }
            
            Uri uri;
            // Folder modes select the folder rather than a file, so the Uri is built from the
            // folder path; other modes use the item's own Uri.
            switch(mMode) {
                case 21:
                case 31:
                    String bucket = data.getDisplayName();
                    String fullPath = data.getPath();
                    // Cuts the path just after the bucket name. For example, bucket Camera and
                    // path /sdcard/DCIM/Camera/a.jpg give index 13, which yields
                    // /sdcard/DCIM/Camera.
                    int index = fullPath.lastIndexOf(bucket + "/");
                    fullPath = fullPath.substring(0,index+bucket.length());
                    uri = Uri.fromFile(new File(fullPath));
                    break;
                default:
                    uri = data.getUri();
                    break;
            }
            holder.checkBox.setTag(R.id.tag_uri,uri);
            holder.checkBox.setTag(R.id.tag_position,Integer.valueOf(position));
            // A fresh listener is attached before setChecked, so the call below reaches it; the
            // isSelected check in ItemCheckedChangeListener keeps that call from changing the
            // selection.
            holder.checkBox.setOnCheckedChangeListener(new ItemCheckedChangeListener(this));
            holder.checkBox.setChecked(isSelected(uri));
        }
        catch(NullPointerException e)
        {
            // Any NullPointerException during binding is printed, and the item keeps whatever was
            // bound up to that point.
            e.printStackTrace();
        }
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // Holds the cursor's monitor while its current row is read, so other code that
        // synchronizes on the same cursor cannot move it mid-bind.
        synchronized(cursor)
        {
            FileInfo data = null;
            // Each mode picks its MediaDbUtils reader and content type. Folder modes 21 and 31 use
            // buildBucketItem and reuse the image or video type; an unknown mode leaves the view
            // unbound.
            switch(mMode)
            {
                case 10:
                    data = MediaDbUtils.audioItemFromCursor(cursor);
                    bindItem(view, data,ConstantValue.ContentType.TYPE_AUDIO,cursor.getPosition());
                    break;
                
                case 20:
                    data = MediaDbUtils.imageItemFromCursor(cursor);
                    bindItem(view, data,ConstantValue.ContentType.TYPE_IMAGE,cursor.getPosition());
                    break;
                case 21:
                    data = MediaDbUtils.buildBucketItem(cursor, mContext, 21);
                    bindItem(view, data,ConstantValue.ContentType.TYPE_IMAGE,cursor.getPosition());
                    break;
                
                case 30:
                    data = MediaDbUtils.videoItemFromCursor(cursor);
                    bindItem(view, data,ConstantValue.ContentType.TYPE_VIDEO,cursor.getPosition());
                    break;
                case 31:
                    data = MediaDbUtils.buildBucketItem(cursor, mContext, 31);
                    bindItem(view, data,ConstantValue.ContentType.TYPE_VIDEO,cursor.getPosition());
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        ItemViewHolder holder = null;
        View viewItem = null;
        
        // Unknown modes get no view, and bindView likewise does nothing for them.
        switch(mMode)
        {
        
            case 10:
                viewItem = mInflater.inflate(R.layout.picker_list_item_audio, parent, false);
                break;
            
            case 20:
                viewItem = mInflater.inflate(R.layout.picker_grid_item_image, parent, false);
                break;
            case 21:
            case 31:
                viewItem = mInflater.inflate(R.layout.picker_grid_item_folder, parent, false);
                break;
            case 30:
                viewItem = mInflater.inflate(R.layout.picker_grid_item_video, parent, false);
                break;
            
            default:
                return null;
        }
        
        //Calculate the layout width/height for view holder.
        RelativeLayout imageLayout = (RelativeLayout)viewItem.findViewById(R.id.layout_grid_item);
        // A layout with layout_grid_item is made square: both sides use the width LayoutUtils
        // computes for mColumnSize columns in the current screen mode.
        if(imageLayout != null)
        {
            imageLayout.getLayoutParams().width = LayoutUtils.calculateItemWidth(mContext, mColumnSize,LayoutUtils.getScreenMode(mContext));
            imageLayout.getLayoutParams().height = LayoutUtils.calculateItemWidth(mContext, mColumnSize,LayoutUtils.getScreenMode(mContext));
            imageLayout.requestLayout();
        }
        
        holder = new ItemViewHolder(this);
        holder.thumbnailView = (ImageView)viewItem.findViewById(R.id.iv_thumbnail);
        holder.bucketNameView = (TextView)viewItem.findViewById(R.id.tv_bucketname);
        holder.fileNameView = (TextView)viewItem.findViewById(R.id.tv_filename);
        holder.checkBox = (CheckBox)viewItem.findViewById(R.id.checkbox);
        holder.checkBox.setButtonDrawable(R.drawable.asus_btn_check_light);
        // The holder travels on the view's tag, and bindItem reads it back on every bind.
        viewItem.setTag(holder);
        
        return viewItem;
    }
    
    /**
     * Starts two HandlerThreads and gives each a VideoFrameHandler on its looper; uiHandler binds
     * to the looper of the thread that builds the adapter.
     */
    private void createThreads()
    {
        //Initialize handler and bg thread for video frame extractor.
        videoFrameThread = new HandlerThread(videoFrameThreadName);
        videoFrameThread.start();
        videoFrameHandler = new VideoFrameHandler(this, videoFrameThread.getLooper());
        
        //Initialize handler and bg thread for video frame extractor in background prority.
        videoFrameBackgroundThread = new HandlerThread(videoFrameBackgroundThreadName);
        videoFrameBackgroundThread.start();
        videoFrameBackgroundHandler = new VideoFrameHandler(this, videoFrameBackgroundThread.getLooper());
        
        //Initialize the ui handler for posting bitmaps.
        uiHandler = new Handler();
    }
    
    /**
     * Drops pending frame messages, then quits each thread. quit discards anything still queued
     * but does not stop a frame already being extracted, so one bitmap may still be posted
     * afterwards. A second call meets null fields, and the catch prints that exception.
     */
    public void releaseThreads()
    {
        try {
            //0 is the extract frame message.
            videoFrameHandler.removeMessages(0);
            videoFrameHandler = null;
            videoFrameThread.quit();
            videoFrameThread.interrupt();
            videoFrameThread = null;
            
            
            videoFrameBackgroundHandler.removeMessages(0);
            videoFrameBackgroundHandler = null;
            videoFrameBackgroundThread.quit();
            videoFrameBackgroundThread.interrupt();
            videoFrameBackgroundThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only modes 20 and 30 can be in single-item state, and only while mSingleUri is in the
     * selection; in that state isSelected and isAllSelected return true for any input.
     */
    final boolean isSingleItemSelected() {
        switch(mMode) {
            case 20:
            case 30:
                return mSelectedUris.contains(mSingleUri);
            default:
                return false;
        }
    }
}
