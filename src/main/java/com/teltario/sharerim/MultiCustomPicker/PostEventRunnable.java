/*
 * Posts one removed SelectedItemInfo to the default EventBus; RemoveUriRunnable runs it on the UI
 * thread, so the post is made from there.
 */
package com.teltario.sharerim.MultiCustomPicker;

import com.teltario.sharerim.DataStructure.SelectedItemInfo;

final class PostEventRunnable implements Runnable
{
    final RemoveUriRunnable parent;
    final SelectedItemInfo info;
    PostEventRunnable(RemoveUriRunnable parent, SelectedItemInfo info) {
        this.parent = parent;
        this.info = info;
    }
    
    @Override
    public void run()
    {
        de.greenrobot.event.EventBus.getDefault().post(info);
    }
}
