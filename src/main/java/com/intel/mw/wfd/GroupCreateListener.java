/*
 * Maps the result of a group creation request onto the control manager's state: failure returns it
 * to idle, and success marks it connected.
 */
package com.intel.mw.wfd;

import android.net.wifi.p2p.WifiP2pManager;

import com.intel.stc.utility.StcLog;

final class GroupCreateListener implements WifiP2pManager.ActionListener {

    final WifiP2PCtrlManager manager;

    GroupCreateListener(WifiP2PCtrlManager manager) {
        this.manager = manager;
    }

    /* ACTIONLISTENER
     * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onFailure(int)
     */
    @Override
    public final void onFailure(int reasonCode) {
        StcLog.logDebug("STCSDK", WifiP2PPlatformHelper.TAG, "createGroup: onFailure SetState Called");
        // Idle rather than connecting, because a rejected group request leaves no attempt in
        // progress.
        manager.setState(P2PStates.P2P_STATE_IDLE);
        StcLog.logDebug("STCSDK", WifiP2PPlatformHelper.TAG, "Group creation failed ");
    }

    /* ACTIONLISTENER
     * @see android.net.wifi.p2p.WifiP2pManager.ActionListener#onSuccess()
     */
    @Override
    public final void onSuccess() {
        StcLog.logDebug("STCSDK", WifiP2PPlatformHelper.TAG, "createGroup: onSuccess SetState Called");
        // Connected is set as soon as the request is accepted. ConnectListener, by contrast, only
        // moves to connecting on success.
        manager.setState(P2PStates.P2P_STATE_CONNECTED);
        StcLog.logDebug("STCSDK", WifiP2PPlatformHelper.TAG, "Group is created Successfully ");
    }

}
