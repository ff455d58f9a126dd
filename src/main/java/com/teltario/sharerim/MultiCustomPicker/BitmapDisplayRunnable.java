package com.teltario.sharerim.MultiCustomPicker;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * BitmapDisplayRunnable will display the bitmap on UI.<br>
 * It won't recycle the bitmap after display.
 * 
 */
public final class BitmapDisplayRunnable implements Runnable
{
    final MediaStorePickerAdapter adapter;
    ImageView imageView;
    Bitmap mBitmap;    
    public BitmapDisplayRunnable(MediaStorePickerAdapter adapter, ImageView view, Bitmap bitmap)
    {
        this.adapter = adapter;
        this.imageView = view;
        this.mBitmap = bitmap;
    }
    
    /**
     * Must run on the thread owning imageView; VideoFrameHandler posts it through
     * adapter.uiHandler.
     */
    @Override
    public void run()
    {
        imageView.setImageBitmap(mBitmap);
    }
    
}
