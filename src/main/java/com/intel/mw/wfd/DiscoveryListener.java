/*
 * Logs whether a peer discovery request started or failed, with the framework's reason code.
 * Neither callback changes the manager's state.
 */
package com.intel.mw.wfd;

import android.net.wifi.p2p.WifiP2pManager;

import com.intel.stc.utility.StcLog;

final class DiscoveryListener implements WifiP2pManager.ActionListener {

    final WifiP2PCtrlManager manager;

    DiscoveryListener(WifiP2PCtrlManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onFailure(int reason) {
        StcLog.logDebug("STCSDK", WifiP2PPlatformHelper.TAG, "Discovery Failed : " + reason);
    }

    @Override
    public final void onSuccess() {
        StcLog.logDebug("STCSDK", WifiP2PPlatformHelper.TAG, "Discovery Initiated");
    }
}
