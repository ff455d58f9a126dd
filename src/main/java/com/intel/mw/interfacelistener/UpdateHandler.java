/*
 * Handles each message on the interface thread's looper by passing the Context in message.obj to
 * PlatformHelper.UpdateInterfaces.
 */
package com.intel.mw.interfacelistener;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.intel.mw.PlatformHelper;

final class UpdateHandler extends Handler {

    final InterfaceChangeThread thread;

    UpdateHandler(InterfaceChangeThread thread) {
        this.thread = thread;
    }

    @Override
    public final void handleMessage(Message message) {
        PlatformHelper.UpdateInterfaces((Context) message.obj);
    }
}
