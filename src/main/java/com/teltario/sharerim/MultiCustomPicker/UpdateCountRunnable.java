/*
 * Hands a count change and its position from RemoveUriRunnable to the activity's
 * updateSelectedCount; RemoveUriRunnable queues it on the UI thread.
 */
package com.teltario.sharerim.MultiCustomPicker;

final class UpdateCountRunnable implements Runnable
{
    final RemoveUriRunnable parent;
    final int count;
    UpdateCountRunnable(RemoveUriRunnable parent, int count) {
        this.parent = parent;
        this.count = count;
    }
    
    @Override
    public void run()
    {
        parent.activity.updateSelectedCount(parent.position, count);
    }
}
