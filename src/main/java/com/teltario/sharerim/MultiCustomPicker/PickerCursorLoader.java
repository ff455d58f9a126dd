/*
 * Loads the cursor for one picker mode off the UI thread and keeps it in mCursor until it is
 * replaced or the loader resets. loadInBackground queries MediaDbUtils by mode. The typed
 * deliverResult hands the cursor to the loader framework and closes the previous one. onCanceled,
 * onReset and onStartLoading make sure a cursor is either held in mCursor or closed.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;
import android.database.Cursor;

import com.teltario.sharerim.Utils.MediaDbUtils;

/**
 * Extends the raw AsyncTaskLoader type, so results arrive as Object and are cast to Cursor in the
 * overrides.
 */
public final class PickerCursorLoader extends android.support.v4.content.AsyncTaskLoader
{
    private Context mContext;
    private Cursor mCursor;
    private int mMode;
    /**
     * Only the list modes 10, 20 and 30 pass this on; folder modes 21 and 31 ignore it.
     */
    private String mBucketId;
    
    public PickerCursorLoader(Context context, int mode)
    {
        super(context);
        mContext = context;
        mMode = mode;
        mBucketId = null;
    }
    public PickerCursorLoader(Context context, int mode, String bucketId)
    {
        super(context);
        mContext = context;
        mMode = mode;
        mBucketId = bucketId;
    }
    
    /**
     * Closes a result that arrives after reset. Otherwise it stores the new cursor, forwards it
     * only while started, and closes the old one last, so the consumer has already switched away
     * from it.
     */
    private void deliverResult(Cursor cursor)
    {
        if(this.isReset())
        {
            // An async query came in while the loader is reset
            if(cursor != null)
            {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        
        if(isStarted())
        {
            super.deliverResult(cursor);
        }
        
        // onStartLoading redelivers the same cursor, and the identity check keeps that cursor from
        // being closed.
        if(oldCursor != null && oldCursor != cursor && !oldCursor.isClosed())
        {
            oldCursor.close();
        }
    }
    
    @Override
    public void deliverResult(Object data)
    {
        deliverResult((Cursor)data);
    }
    
    @Override
    public Object loadInBackground()
    {
        // Starts from the cursor already held, so an unknown mode redelivers it and the identity
        // check in deliverResult leaves it open.
        Cursor cursor = mCursor;
        switch(mMode)
        {
            case 10:
                cursor = MediaDbUtils.queryMediaList(mContext, mMode, mBucketId);
                break;
            
            case 20:
                cursor = MediaDbUtils.queryMediaList(mContext, mMode, mBucketId);
                break;
            case 21:
                cursor = MediaDbUtils.queryBucketList(mContext, 21);
                break;
            
            case 30:
                cursor = MediaDbUtils.queryMediaList(mContext, mMode, mBucketId);
                break;
            case 31:
                cursor = MediaDbUtils.queryBucketList(mContext, 31);
                break;
            
            default:
                break;
        }
        return cursor;
    }
    
    @Override
    public void onCanceled(Object cursor)
    {
        // Closes a cancelled result unless it is the cursor already held.
        Cursor temp = (Cursor)cursor;
        if(temp != null && temp != mCursor && !temp.isClosed())
        {
            temp.close();
        }
    }
    
    /**
     * Clean up Loader variables.
     */
    @Override
    protected void onReset()
    {
        super.onReset();
        
        // Cancels any running load before the held cursor is closed.
        onStopLoading();
        
        if(mCursor != null && !mCursor.isClosed())
        {
            mCursor.close();
        }
        mCursor = null;
    }
    
    @Override
    protected void onStartLoading()
    {
        // A held cursor is redelivered at once, and a new query starts only when content has
        // changed or no cursor is held yet.
        if(mCursor != null)
        {
            deliverResult(mCursor);
        }
        if(takeContentChanged() || mCursor == null)
        {
            forceLoad();
        }
    }
    
    @Override
    protected void onStopLoading()
    {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
