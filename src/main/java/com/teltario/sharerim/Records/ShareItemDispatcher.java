/*
 * Runs on a background thread to send a snapshot of share items to a Handler. It sends one message
 * 2 per item, carrying that item, in list order, and then a single empty message 3 that triggers
 * the list refresh.
 */
package com.teltario.sharerim.Records;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public final class ShareItemDispatcher implements Runnable {

    Handler mHandler;
    ShareItemAdapter adapter;

    ArrayList<ShareItem> items;


    public ShareItemDispatcher(ArrayList<ShareItem> items,
                               ShareItemAdapter adapter, Handler handler) {
        this.adapter = adapter;
        this.mHandler = handler;

        // The list is copied, so later changes to the caller's list do not affect this run. A null
        // list becomes an empty one and still produces message 3.
        if (null != items)
            this.items = new ArrayList<ShareItem>(items);
        else
            this.items = new ArrayList<ShareItem>();
    }


    @Override
    public final void run() {
        Iterator<ShareItem> iter = items.iterator();

        try {
            while (iter.hasNext()) {
                ShareItem item = iter.next();
                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = item;

                mHandler.sendMessage(msg);

            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        mHandler.sendEmptyMessage(3);
    }

}
