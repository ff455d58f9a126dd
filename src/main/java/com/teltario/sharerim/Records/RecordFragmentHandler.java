/*
 * Runs the list-update messages for RecordFragment on the thread that created it. Message 1
 * reloads from the listener by starting a ShareItemDispatcher thread, message 2 adds one ShareItem
 * to the adapter, and message 3 refreshes the list. The fragment is held through a WeakReference
 * so that a queued message does not keep a destroyed fragment alive.
 */
package com.teltario.sharerim.Records;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class RecordFragmentHandler extends Handler {

    private WeakReference<RecordFragment> fragmentRef;

    public RecordFragmentHandler(RecordFragment f) {
        super();
        this.fragmentRef = new WeakReference<RecordFragment>(f);
    }

    /* (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);

        // A destroyed fragment (its uiHandler cleared) takes no more messages.
        if ((fragmentRef != null)
                && (fragmentRef.get() != null) && (fragmentRef.get().uiHandler != null)) {
            switch (msg.what) {
                case 1: {
                    if (fragmentRef.get().adapter == null) {
                        // The adapter is created here if the view has not made one yet, so the
                        // dispatcher is always given a non-null adapter.
                        fragmentRef.get().adapter = new ShareItemAdapter(fragmentRef
                                .get().getActivity());
                    }

                    ArrayList<ShareItem> items = null;
                    if (fragmentRef.get().listener != null) {
                        items = fragmentRef.get().listener.getShareItems();
                    }
                    if (null != items) {
                        ShareItemDispatcher disp = new ShareItemDispatcher(
                                items, fragmentRef.get().adapter, fragmentRef
                                .get().uiHandler);

                        // Each reload starts a new thread; its messages 2 and 3 come back to this
                        // handler and run in the order they were sent.
                        new Thread(disp).start();
                    }
                    break;
                }
                case 2: {
                    ShareItem item = (ShareItem) msg.obj;
                    fragmentRef.get().adapter.addItem(item);
                    break;
                }
                case 3: {
                    fragmentRef.get().adapter.notifyDataSetChanged();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
