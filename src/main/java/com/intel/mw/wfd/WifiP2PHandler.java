/*
 * Runs WifiP2PCtrlManager's reactions to Wi-Fi Direct events on the handler's thread, choosing the
 * work by msg.what: 0 for P2P enabled or disabled, 1 for a connection change, 2 for changed peers,
 * 3 for this device's info, and 4 to replay one queued request. It reads and writes the manager's
 * package-visible fields directly. The platform is loaded on the first this-device event and
 * unloaded when P2P is disabled, with the static isPlatformActive flag stopping a repeat, and
 * sendPlatformChanged follows each of these transitions as well as each connection change.
 */
package com.intel.mw.wfd;

import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.Message;

import com.intel.stc.utility.StcLog;

/*
 *Class to retrieve the message been posted by listener
*/

public class WifiP2PHandler  extends Handler {
    /**
     * Package-visible fields of this manager, such as the queue, lock, state and channel, are used
     * directly in the message cases below.
     */
    final WifiP2PCtrlManager ctrlManager;

    public WifiP2PHandler(WifiP2PCtrlManager wifiP2Pmanager) {
	ctrlManager = wifiP2Pmanager;
	return;
    }

 //This method is used to send the message to respective controller.
    @Override
	public void handleMessage(Message msg) {
	StcLog.logDebug("STCSDK",
			WifiP2PCtrlManager.TAG,
			"WifiP2PHandler: handleMessage : event[ " + msg.what + " ]" );
	WifiP2pDevice device = null;
	switch(msg.what) {
		case 0: // P2P state change
			// arg1 equal to 1 means enabled; any other value is taken as disabled.
			if(msg.arg1 == 1) {
				StcLog.logDebug("STCSDK",
				                WifiP2PCtrlManager.TAG, "P2P is Enabled");
				
			} else {
				StcLog.logDebug("STCSDK",
				                WifiP2PCtrlManager.TAG, "P2P is Disabled");
				// Only a platform that was loaded is unloaded; clearing the flag afterwards keeps
				// a repeated disabled event from unloading it twice.
				if(ctrlManager.isPlatformActive) {
					StcLog.logDebug("STCSDK",
					                WifiP2PCtrlManager.TAG,
					                "Send the platform changed event to the CCF");
					WifiP2PPlatformHelper.UnloadPlatform();
					WifiP2PPlatformHelper.sendPlatformChanged();
					ctrlManager.isPlatformActive = false;
				}			
			}
			break;
		case 1: // P2P connection change
			// A message still queued when stopListening released the manager is dropped: its
			// queue, lists and P2P manager are gone.
			if(ctrlManager.mRequestQ == null) {
				break;
			}
			if(msg.arg1 == 1) {
				StcLog.logDebug("STCSDK",
						WifiP2PCtrlManager.TAG, "P2P is Connected");
				// For a connection this device did not initiate, no address has been recorded, so
				// nothing is added here and the next peer-list update fills in the lists.
				if(ctrlManager.currRemoteMacAddr != null) {
					StcLog.logDebug("STCSDK",
							WifiP2PCtrlManager.TAG, "Adding device to Connected Queue: " + ctrlManager.currRemoteMacAddr);
					ctrlManager.addDeviceToConnectedQ(ctrlManager.currRemoteMacAddr);
				} 
				
			
				ctrlManager.setState(P2PStates.P2P_STATE_CONNECTED);
				// Both replies arrive asynchronously in onConnectionInfoAvailable and
				// onGroupInfoAvailable, so mConnInfo can still hold old data right after these
				// calls.
				ctrlManager.mP2PManager.requestConnectionInfo(ctrlManager.mP2PChannel, ctrlManager);
				ctrlManager.mP2PManager.requestGroupInfo(ctrlManager.mP2PChannel, ctrlManager);
				
				synchronized (ctrlManager.mRequestQLock) {		
					// isAllDevicesConnected takes the list lock while the queue lock is held here.
					if(ctrlManager.mRequestQ.isEmpty() && ctrlManager.isAllDevicesConnected() == true) {
						StcLog.logDebug("STCSDK", WifiP2PCtrlManager.TAG,
								"All Devices Connected and Queue is Empty");
						WifiP2PPlatformHelper.sendPlatformChanged();
					} else {
						StcLog.logDebug("STCSDK", WifiP2PCtrlManager.TAG,
								"This device connected and No of Devices in Queue is  " + ctrlManager.mRequestQ.size());
						WifiP2PPlatformHelper.sendPlatformChanged();
					}
				}
			} else {
				StcLog.logDebug("STCSDK", WifiP2PCtrlManager.TAG, "P2P is Disconnected");
				if (ctrlManager.getState() == P2PStates.P2P_STATE_DISCONNECTING ||
				    ctrlManager.getState() == P2PStates.P2P_STATE_CONNECTED ||
				    ctrlManager.getState() == P2PStates.P2P_STATE_CONNECTING) {

					StcLog.logDebug("STCSDK", WifiP2PCtrlManager.TAG,
					                "P2P Previously Connected Now Disconnecting!!!!");
					
					// Disconnect cleanup runs only while the platform is loaded; the state is set
					// to IDLE before discoverPeers, which otherwise returns without discovering.
					if(ctrlManager.isPlatformActive) {
						ctrlManager.setState(P2PStates.P2P_STATE_IDLE);
						ctrlManager.cleanupConnInfo();
						WifiP2PPlatformHelper.sendPlatformChanged();
						StcLog.logDebug("STCSDK", WifiP2PCtrlManager.TAG,
						                "WIFI_P2P_CONNECTION_EVT disconnected: triggering discovery");
						// Lets this discovery bypass the five-minute throttle once.
						ctrlManager.doDiscovery = true;
						ctrlManager.discoverPeers();
					}
					
				} else {
					StcLog.logDebug("STCSDK", WifiP2PCtrlManager.TAG,
					                "P2P received Initial Disconnected Event!!!!");
					ctrlManager.setState(P2PStates.P2P_STATE_IDLE);
				}
			}
			// Each connection change triggers at most one queued request through message 4, and
			// the following change drains the next.
			synchronized (ctrlManager.mRequestQLock) {
				if(ctrlManager.mRequestQ != null && !ctrlManager.mRequestQ.isEmpty()) {
					StcLog.logDebug("STCSDK", WifiP2PCtrlManager.TAG,
							"Request Queue has Pending Requests");
					// process the pending requests
					ctrlManager.mP2PHandler.sendEmptyMessage(4);
				}
			}
			
			break;
		
		case 3: // this device's info changed
			device = (WifiP2pDevice) msg.obj;
			if (device != null) {
				StcLog.logDebug("STCSDK",
				                WifiP2PCtrlManager.TAG,
				                "MY Wifi Direct Device Info:" + "  " + device.toString());
				StcLog.logDebug("STCSDK",
				                WifiP2PCtrlManager.TAG,
				                "MY Wifi Direct Device Info: Device Addr:  - "
				                + device.deviceAddress);
				StcLog.logDebug("STCSDK",
				                WifiP2PCtrlManager.TAG,
				                "MY Wifi Direct Device Info: Device Name:  - "
				                                        + device.deviceName);
				StcLog.logDebug("STCSDK",
				                WifiP2PCtrlManager.TAG,
				                "MY Wifi Direct Device Info: Device Status:  - "
				                + WifiP2PCtrlManager.getDeviceStatus(device.status));
				ctrlManager.updateMyDeviceInfo(device);

				// A FAILED status for this device starts a new discovery, which is still subject
				// to the state check and throttle.
				if (WifiP2pDevice.FAILED == device.status) {
					StcLog.logDebug("STCSDK", WifiP2PCtrlManager.TAG,
							"WIFI_P2P_MYDEVICEINFO_EVT failed: triggering discovery");
					ctrlManager.discoverPeers();
				}
			} else {
				StcLog.logDebug("STCSDK",
				                WifiP2PCtrlManager.TAG,
				                "My Device Address is Null");
			}

			// The first this-device event marks the platform active and loads it, even when the
			// event carried no device.
			if(!ctrlManager.isPlatformActive) {
				ctrlManager.isPlatformActive = true;
				WifiP2PPlatformHelper.LoadPlatform();
				WifiP2PPlatformHelper.sendPlatformChanged();
			}
			break;
		case 4: // process pending connection requests
			StcLog.logDebug("STCSDK", WifiP2PCtrlManager.TAG, "Processing the Requests");
			ctrlManager.processQueuedRequests();
			break;
		case 2: // peers changed
			ctrlManager.requestPeers();
			break;
		default:
			StcLog.logErrorMessage("STCSDK", WifiP2PCtrlManager.TAG, "Unknow Message its an Error");
		}

    }
}
