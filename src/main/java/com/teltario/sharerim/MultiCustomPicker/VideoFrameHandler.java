/*
 * Handles the video thumbnail messages that MediaStorePickerAdapter queues on its frame threads.
 * For a what of 0, it reads the path and target ImageView from the message, extracts a frame on
 * this handler's thread, and uses the bundled video image when none comes back. It then posts a
 * BitmapDisplayRunnable through the adapter's uiHandler. The position in arg1 is compared with the
 * view's tag before and after extraction, so a recycled view is not given another item's frame.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.ThumbnailUtils;

final class VideoFrameHandler extends Handler
{
    final MediaStorePickerAdapter adapter;
    
    VideoFrameHandler(MediaStorePickerAdapter adapter, Looper looper)
    {
        super(looper);
        this.adapter = adapter;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        String path = null ;
        ImageView thumbnailView = null;
        
        // This key must equal the adapter's dataItemPathKey.
        path = msg.getData().getString("DataItemPath");
        thumbnailView = (ImageView)msg.obj;
        
        switch(msg.what)
        {
            //Extract frame message.
            case 0:
                //Verifying the position is still valid or not.
                if(msg.arg1 == (Integer)thumbnailView.getTag())
                {
                    try
                    {
                        // Runs on this handler's own thread, not the UI thread.
                        Bitmap bitmap = ThumbnailUtils.getVideoFrame(path);
                        
                        //In case of corupted video.
                        if(bitmap == null)
                        {
                            bitmap = BitmapFactory.decodeResource(adapter.mContext.getResources(), R.drawable.item_bg_video);
                        }
                        
                        //Using thumbnail view to verify again.
                        if(msg.arg1 == (Integer)thumbnailView.getTag())
                        {
                            Runnable displayBitmap = new BitmapDisplayRunnable(adapter, thumbnailView, bitmap);
                            // The ImageView is only touched inside the runnable posted to
                            // uiHandler.
                            adapter.uiHandler.post(displayBitmap);
                        }
                    }
                    catch(Exception e)
                    {
                        // A failure leaves the grey placeholder that bindItem set before queuing
                        // the message.
                        e.printStackTrace();
                    }
                }
                break;
            
            default:
                break;
        }
        
        super.handleMessage(msg);
    }
    
}
