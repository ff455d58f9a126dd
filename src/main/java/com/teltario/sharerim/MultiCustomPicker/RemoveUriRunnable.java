/*
 * Removes every selected item whose preview Uri equals the given Uri, posting each removed item as
 * an event and then reporting the count change for the given position. The list stays locked while
 * it is scanned and written back, and the event and count runnables are handed to the UI thread.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.net.Uri;

import com.teltario.sharerim.DataStructure.SelectedItemInfo;

import java.util.Iterator;
import java.util.List;

final class RemoveUriRunnable implements Runnable
{
    final PickerActivity activity;
    final Uri uri;
    final int position;
    RemoveUriRunnable(PickerActivity activity, Uri uri, int position) {
        this.activity = activity;
        this.uri = uri;
        this.position = position;
    }
    
    @Override
    public void run()
    {
        List<SelectedItemInfo> items = activity.selectedAdapter.getSelectedItems();
        int newCount = 0;
        synchronized(items)
        {
            // With an empty list, nothing is posted, not even a count update.
            if(items.size()!=0)
            {
                Iterator<SelectedItemInfo> iter = items.iterator();
                while(iter.hasNext())
                {
                    SelectedItemInfo itemInfo = iter.next();
                    Uri itemUri = itemInfo.getPreviewUri();
                    // Items without a preview Uri are skipped; a compareTo result of 0 means the
                    // two Uris are equal.
                    if(itemUri!=null && uri.compareTo(itemUri)==0)
                    {
                        iter.remove();
                        
                        activity.runOnUiThread(new PostEventRunnable(this, itemInfo));
                        
                        // Decreases by one for each match, so the value is zero or negative; two
                        // matches give -2.
                        newCount--;
                    }
                }
                // Writes the same list back after the in-place removals.
                activity.selectedAdapter.setSelectedItems(items);
                activity.runOnUiThread(new UpdateCountRunnable(this, newCount));
            }
        }
    }
}
