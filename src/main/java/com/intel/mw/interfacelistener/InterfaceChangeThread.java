/*
 * Runs a dedicated looper thread. Its handler takes contexts posted by postUpdate and hands them
 * on for interface updates. shutdown quits that looper, which makes run finish.
 */
package com.intel.mw.interfacelistener;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class InterfaceChangeThread extends Thread {

    final InterfaceChangeListener listener;
    private Handler handler;
    private Looper looper;

    InterfaceChangeThread(InterfaceChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        Log.v(listener.tag, "Interface thread begin");
        Looper.prepare();
        looper = Looper.myLooper();
        // The handler is created here, on this thread after its looper is prepared, so postUpdate
        // drops any update posted before run reaches this point.
        if (handler == null)
            handler = new UpdateHandler(this);
        Looper.loop();
        Log.v(listener.tag, "Interface thread end");
    }

    public final void shutdown() {
        Log.v(listener.tag, "Interface thread interrupt");
        // Requires run to have set looper. Quitting it makes Looper.loop return, so run logs its
        // end.
        looper.quit();
        interrupt();
    }

    public final void postUpdate(Context ctx) {
        if (null != handler) {
            Message message = Message.obtain(handler);
            message.obj = ctx;
            handler.sendMessage(message);
        }
    }
}
