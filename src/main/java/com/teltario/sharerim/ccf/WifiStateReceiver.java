package com.teltario.sharerim.ccf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.util.Log;

import com.teltario.sharerim.DataStructure.SendingSessionEvt;
import com.teltario.sharerim.DataStructure.WifiAPStateChangedEvt;
import com.teltario.sharerim.Utils.ShareUtils2;
import com.teltario.sharerim.Utils.WifiApUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Wifi broadcasts for CCFManager, received on its message thread: receiver hotspots found in a
 * scan, the join to the chosen receiver's hotspot, and the state of this device's own hotspot.
 */
final class WifiStateReceiver extends BroadcastReceiver
{
  final CCFManager manager;

  WifiStateReceiver(CCFManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
    {
      if (this.manager.getServiceState() != CCFManager.CCFManagerServiceState.SERVICE_SENDER_SCANNING)
        return;
      // Receiver hotspots are the networks named as share-link ids.
      List<ScanResult> receivers = new ArrayList<ScanResult>();
      List<ScanResult> results = wifiManager.getScanResults();
      if (results != null)
      {
        for (ScanResult result : results)
        {
          if (result.SSID != null && ShareUtils2.isSlId(result.SSID))
            receivers.add(result);
        }
      }
      SendingSessionEvt event = new SendingSessionEvt();
      event.state = SendingSessionEvt.SendingSessionState.SESSION_START;
      event.deviceList.setDevices(PeerListHolder.getPeers());
      event.deviceList.setWifiResults(receivers);
      EventBus.getDefault().post(event);
      // Scanning goes on every 5 s; a receiver found ends the no-receiver timeout.
      if (receivers.size() > 0)
        this.manager.handler.removeMessages(209);
      this.manager.handler.removeMessages(208);
      this.manager.handler.sendMessageDelayed(this.manager.handler.obtainMessage(208), 5000);
    }
    else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
    {
      NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      if (this.manager.getServiceState() != CCFManager.CCFManagerServiceState.SERVICE_SENDER_CCFDISCOVERING
          || this.manager.pendingPeerName == null || networkInfo == null || !networkInfo.isConnected())
        return;
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      if (wifiInfo == null || !WifiApUtils.quoteSsid(this.manager.pendingPeerName).equals(WifiApUtils.quoteSsid(wifiInfo.getSSID())))
        return;
      // Joined the receiver's hotspot: its session should show up now; if not, 212 connects to
      // the hotspot's gateway on port 13000.
      Log.d("CCFManager", "joined " + wifiInfo.getSSID());
      this.manager.handler.removeMessages(213);
      SendingSessionEvt event = new SendingSessionEvt();
      event.state = SendingSessionEvt.SendingSessionState.SESSION_CONNECTING;
      EventBus.getDefault().post(event);
      if (!this.manager.handler.hasMessages(212))
      {
        Message message = this.manager.handler.obtainMessage(212);
        message.arg1 = wifiInfo.getIpAddress();
        message.arg2 = 13000;
        this.manager.handler.sendMessageDelayed(message, 5000);
      }
    }
    else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action))
    {
      WifiAPStateChangedEvt event = new WifiAPStateChangedEvt();
      event.state = intent.getIntExtra("wifi_state", event.state);
      // 13 is the hotspot enabled: the waiting receiver starts as prepareReceiverWifi does when
      // the hotspot was already up.
      if (event.state == 13 && this.manager.getServiceState() == CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_WAITING)
      {
        this.manager.handler.sendMessageDelayed(this.manager.handler.obtainMessage(217), 1000);
        this.manager.handler.sendMessageDelayed(this.manager.handler.obtainMessage(207), 1000);
      }
      EventBus.getDefault().post(event);
    }
  }
}
