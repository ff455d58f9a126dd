/*
 * Acts on the unmount broadcast only while its CCFManager is receiving. It disconnects the manager
 * and then posts the error event on the default EventBus.
 */
package com.teltario.sharerim.ccf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.sharerim.DataStructure.ReceivingSessionEvt;

import de.greenrobot.event.EventBus;

/**
 * Storage unmounted while receiving: the transfer is dropped and the receive screen told.
 */
final class MediaUnmountedReceiver extends BroadcastReceiver
{
  final CCFManager manager;

  MediaUnmountedReceiver(CCFManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    // In every other state, including sending and idle, the broadcast is ignored.
    if (this.manager.getServiceState() == CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING)
    {
      Log.d("CCFManager", "storage unmounted while receiving: " + intent.getData());
      // The manager disconnects before the event is posted.
      this.manager.disconnect();
      ReceivingSessionEvt event = new ReceivingSessionEvt();
      event.state = ReceivingSessionEvt.ReceivingSessionState.SESSION_INTERNAL_ERROR;
      EventBus.getDefault().post(event);
    }
  }
}
