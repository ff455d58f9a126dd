/*
 * Turns the four Wi-Fi Direct broadcasts into Message objects tagged with the event codes from
 * WifiP2PPlatformEvent, and hands each one to the control manager through sendMsgToHandler. State
 * changes carry enabled or disabled flags, connection changes carry the device and a connected
 * flag, and this-device changes carry the device. Any other action is ignored.
 */
package com.intel.mw.wfd;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Message;

import com.intel.stc.utility.StcLog;

/**
 * Receives the Wifi Direct broadcasts and forwards them as messages to the
 * control manager. The messages include the following 1. WIFI DIRECT
 * CONNECTION - when the connection state changes 2. WIFI DIRECT PEERS - when
 * the peer list changes 3. WIFI DIRECT STATE - when wifi direct is
 * enabled/disabled 4. WIFI DIRECT MY DEVICE - when this device's details
 * change.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class WifiP2PListener extends BroadcastReceiver implements
        WifiP2PPlatformEvent {

    private static String      TAG           = "WifiP2PListener";
    private static final boolean MORE_DEBUG = false;

    /**
     * Receives every message built here and is set once by the constructor.
     */
    WifiP2PCtrlManager           mP2PCtrlMgr;

    public WifiP2PListener(WifiP2PCtrlManager p2PCtrlMgr) {
        super();
        this.mP2PCtrlMgr = p2PCtrlMgr;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        StcLog.logVerboseThread("STCSDK", TAG, "OnReceive Entry : " + action);

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = -1;

            // Determine if Wifi P2P mode is enabled or not.
            state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            StcLog.logDebug("STCSDK", TAG, "P2P state changed [ " + state + " ]");

            Message msg = new Message();
            msg.what = WIFI_P2P_STATE_EVT;
            // arg2 carries the raw state. arg1 is 1 for enabled and 0 for disabled. Any other
            // state, such as the -1 fallback, leaves arg1 at its default 0, so only arg2 tells
            // disabled apart from unknown.
            msg.arg2 = state;

            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                StcLog.logVerboseThread("STCSDK", TAG, "Wifi Direct is Enabled");
                msg.arg1 = 1;

            } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                StcLog.logVerboseThread("STCSDK", TAG, "Wifi Direct is Disabled");
                msg.arg1 = 0;
            }
            mP2PCtrlMgr.sendMsgToHandler(msg);

        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

            Message msg = new Message();
            StcLog.logDebug("STCSDK", TAG, "P2P peers changed");

            // This event carries nothing beyond its code; no peer list is attached.
            msg.what = WIFI_P2P_PEERSCHANGED_EVT;
            mP2PCtrlMgr.sendMsgToHandler(msg);

        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
                .equals(action)) {
            Message msg = new Message();
            // networkInfo is read below without a null check, so this branch requires the
            // broadcast to include EXTRA_NETWORK_INFO.
            NetworkInfo networkInfo = (NetworkInfo) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            WifiP2pDevice device = (WifiP2pDevice) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

            msg.what = WIFI_P2P_CONNECTION_EVT;

            // obj holds the device extra as given. arg1 below is 1 when the network info reports
            // connected and 0 otherwise.
            msg.obj = device;

            if (networkInfo.isConnected()) {
                StcLog.logDebug("STCSDK", TAG, "WIFIDIRECT is CONNECTED");
                msg.arg1 = 1;
            } else {
                StcLog.logDebug("STCSDK", TAG, "WIFIDIRECT is DISCONNECTED");
                msg.arg1 = 0;
            }
            mP2PCtrlMgr.sendMsgToHandler(msg);

        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
                .equals(action)) {
            Message msg = new Message();
            WifiP2pDevice device = (WifiP2pDevice) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

            // Passes this device's updated details in obj for the manager to record.
            msg.what = WIFI_P2P_MYDEVICEINFO_EVT;
            msg.obj = device;
            mP2PCtrlMgr.sendMsgToHandler(msg);
        }
    }

}
