/*
 * Logs whether a disconnect request was accepted or rejected, with the reason code on failure.
 * Neither callback changes the manager's state.
 */
package com.intel.mw.wfd;

import android.net.wifi.p2p.WifiP2pManager;

import com.intel.stc.utility.StcLog;

final class DisconnectListener implements WifiP2pManager.ActionListener {

    final WifiP2PCtrlManager manager;

    DisconnectListener(WifiP2PCtrlManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onFailure(int reason) {
        StcLog.logDebug("STCSDK", WifiP2PPlatformHelper.TAG, "disconnect failed. Reason :" + reason);
    }

    @Override
    public final void onSuccess() {
        StcLog.logDebug("STCSDK", WifiP2PPlatformHelper.TAG, "disconnect Success");
    }
}
