/*
 * Reports the outcome of a connect request for one device address back to the control manager.
 * Failure restarts discovery, and success marks the manager as connecting.
 */
package com.intel.mw.wfd;

import android.net.wifi.p2p.WifiP2pManager;

import com.intel.stc.utility.StcLog;

final class ConnectListener implements WifiP2pManager.ActionListener {

    final WifiP2PCtrlManager manager;
    final String devMacAddr;

    ConnectListener(WifiP2PCtrlManager manager, String devMacAddr) {
        this.manager      = manager;
        this.devMacAddr = devMacAddr;
    }

    /* ACTIONLISTENER
     * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onFailure(int)
     */
    @Override
    public final void onFailure(int reasonCode) {
        StcLog.logErrorMessage("STCSDK", WifiP2PPlatformHelper.TAG, "Failed to connect to device : " + devMacAddr
                + ", reason : " + reasonCode);

        // Every pending request is dropped before discovery restarts, so the manager does not keep
        // waiting on a request the framework rejected.
        manager.clearAllPendingConnRequests();
        StcLog.logDebug("STCSDK", WifiP2PPlatformHelper.TAG, "connect onFailure: triggering discovery");
        manager.discoverPeers();
    }

    /* ACTIONLISTENER
     * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onSuccess()
     */
    @Override
    public final void onSuccess() {
        StcLog.logDebug("STCSDK", WifiP2PPlatformHelper.TAG, "connected to p2p device soon will " +
                "receive the BCAST ");
        // Success only means the request was accepted. The state moves to connecting, and the
        // connection itself is reported later by broadcast.
        manager.setState(P2PStates.P2P_STATE_CONNECTING);
    }
}
