/*
 * Drives Wi-Fi Direct discovery, connection, group creation and group removal through Android's
 * WifiP2pManager, and keeps this device's overall P2PStates value in step with its peers. Peer
 * addresses are tracked in two lists guarded by mProssConnDvcLock: the processed list holds peers
 * being connected and the connected list holds peers in the group. A broadcast receiver and
 * WifiP2PHandler turn platform events into calls back into this class, and each peer-list callback
 * moves addresses between the lists and then recomputes the state. A connect request made while a
 * connection or disconnection is in progress is queued in mRequestQ and replayed one at a time
 * after connection-change events. startListening must come before events can arrive, and
 * stopListening nulls the lists, queue, handler and manager, so it has to be the last call.
 */
package com.intel.mw.wfd;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Message;

import com.intel.stc.utility.StcLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * Implements the four WifiP2pManager listener interfaces itself, so `this` can be passed directly
 * to requestPeers, requestConnectionInfo and requestGroupInfo.
 */
@TargetApi(15)
public class WifiP2PCtrlManager implements WifiP2pManager.ChannelListener, WifiP2pManager.ConnectionInfoListener,
										   WifiP2pManager.GroupInfoListener, WifiP2pManager.PeerListListener, WifiP2PPlatformEvent {

	public static final String TAG = "WFD-C3";


	private Context mContext = null;
	private WifiP2PPlatformHelper mP2PHelper = null;

	/**
	 * Static flag shared by all instances; WifiP2PHandler sets it when it loads the platform on a
	 * this-device event and clears it when P2P is disabled.
	 */
	static boolean isPlatformActive = false;

	WifiP2pManager.Channel mP2PChannel;
	WifiP2pManager mP2PManager;

	private BroadcastReceiver mP2PListener;
	WifiP2PHandler mP2PHandler;

	/**
	 * Deferred requests, guarded by mRequestQLock; stopListening sets it to null, and
	 * WifiP2PHandler uses that null as the sign that the manager has been released.
	 */
	Vector<WifiP2PRequestMsg> mRequestQ;
	/**
	 * Addresses of peers being connected; entries are compared case-insensitively and each address
	 * is added at most once.
	 */
	private Vector<String> mProcessedDevices;

	private Vector<String> mConnectedDevices;

  // default state of WifiP2PCtrlManager
	P2PStates mState = P2PStates.P2P_STATE_IDLE;

	/**
	 * This lock and the two below are created in the constructor, before the first handler message
	 * is posted.
	 */
	Object mRequestQLock = null;
  // Information about the Wifi Connection, which includes group owner and others.
	private WifiP2pInfo mConnInfo = null;
  //to lock the device list due to peers changes and concurrent access
	private WifiP2pDeviceList mDeviceList;
	private Object mDeviceListLock = null;
	/**
	 * One-shot override of the discovery throttle: when true, discoverPeers runs even inside the
	 * minimum gap and then clears the flag.
	 */
	boolean doDiscovery = true;

  //device information
	private WifiP2pDevice myDeviceInfo;
	private Object mProssConnDvcLock = null;
	/**
	 * Address most recently passed to connect; WifiP2PHandler adds it to the connected list when a
	 * connected event arrives.
	 */
	String currRemoteMacAddr = null;
	private WifiP2pGroup mGroupInfo = null;
  //to avoid too frequent discovery
	private long lastDiscoveryInitTime = 0;
	/**
	 * Minimum gap between discovery starts, in milliseconds (300000 ms is five minutes).
	 */
	private final long minGapInDiscovery = 300000;

  //Constructor to initialize the P2P manager, channel, listeners and handlers

	public WifiP2PCtrlManager(Context context, WifiP2PPlatformHelper P2PHelper) {
		Message myMsg;
		mContext = context;
		mP2PHelper = P2PHelper;

		mP2PManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
		// Channel callbacks run on the application's main looper, and no channel listener is
		// registered here, so onChannelDisconnected is not wired through this call.
		mP2PChannel = mP2PManager.initialize(mContext, mContext.getMainLooper(), null);

		mRequestQ = new Vector<WifiP2PRequestMsg>();
		mProcessedDevices = new Vector<String>();
		mConnectedDevices = new Vector<String>();


		// The handler has to exist before the sendMsgToHandler call at the end of the constructor,
		// which dereferences it.
		mP2PHandler = new WifiP2PHandler(this);
		mP2PListener = new WifiP2PListener(this);


		mRequestQLock = new Object();
		mDeviceListLock = new Object();
		mProssConnDvcLock = new Object();

		// Message 2 makes the handler call requestPeers, so the first peer snapshot fills the
		// lists as soon as the handler runs.
		myMsg = new  Message();
		StcLog.logDebug("STCSDK", TAG, "getting peers at the start");
		// request the peer list
		myMsg.what = 2;
		sendMsgToHandler(myMsg);  

	}
    //This method is used to Adds the device to connected Q.
	final boolean addDeviceToConnectedQ(String deviceAddr) {
		// Linear case-insensitive search under the list lock; the address is added only when it is
		// absent, and true is returned in both cases.
		boolean deviceFound = false;

		synchronized (mProssConnDvcLock) {
			for(int i = 0; i < mConnectedDevices.size(); i++) {
				String currDevice = mConnectedDevices.get(i);
				if(currDevice.equalsIgnoreCase(deviceAddr)) {
					deviceFound = true;
					break;
				}
			}

			if(!deviceFound) {
				StcLog.logDebug("STCSDK", TAG,
				                "Device [" + deviceAddr + "] Connected but not in Connected Devices List, So adding");
				mConnectedDevices.add(deviceAddr);
			} else {
				StcLog.logDebug("STCSDK", TAG, "Device [" + deviceAddr
				                + "] Already in Connected Devices List");
			}
		}

		return true;
	}
    //This method is used to Adds the device to processed Q.
	private boolean addDeviceToProcessedQ(String deviceAddr) {
		boolean deviceFound = false;

		synchronized (mProssConnDvcLock) {
			for(int i = 0; i < mProcessedDevices.size(); i++) {
				String currDevice = mProcessedDevices.get(i);
				if(currDevice.equalsIgnoreCase(deviceAddr)) {
					deviceFound = true;
					break;
				}
			}

			if(!deviceFound) {
				StcLog.logDebug("STCSDK", TAG,
				                "Device [" + deviceAddr + "] Connected but not in Processed Devices List, So adding");
				mProcessedDevices.add(deviceAddr);
			} else {
				StcLog.logDebug("STCSDK", TAG, "Device [" + deviceAddr
				                + "] Already in Processed Devices List");
			}
		}

		return true;
	}
    //This method is used to move the device either the connected or processed Q.
	private void changeStatusOfDevice(String deviceAddr, P2PStates state) {
		switch(state) {
		case P2P_STATE_IDLE:

			removeDeviceFromProcessedQ(deviceAddr);
			removeDeviceFromConnectedQ(deviceAddr);
			break;
		case P2P_STATE_CONNECTING:
			//if device found in processed q, dont add in processed q again
			removeDeviceFromConnectedQ(deviceAddr);
			addDeviceToProcessedQ(deviceAddr);
			break;
		case P2P_STATE_DISCONNECTING:
		case P2P_STATE_CONNECTED:
			//if device found in connectedQ, dont add in connectedQ again
			removeDeviceFromProcessedQ(deviceAddr);
			addDeviceToConnectedQ(deviceAddr);
	    }
    }
    //This method is used to check if the device is already in connected or processed Q.
	private boolean checkIfConnected(String deviceAddr) {
		boolean isFound = false;
		StcLog.logErrorMessage("STCSDK", TAG, "checkIfConnected : " + deviceAddr);

		synchronized (mProssConnDvcLock) {
			if(null != mProcessedDevices) {
				int size = mProcessedDevices.size();
				StcLog.logErrorMessage("STCSDK", TAG,
				                       "checkIfConnected :Processed Devices Count : " + size);
				for(int i = 0; i < size; i++) {
					StcLog.logErrorMessage("STCSDK", TAG,
					                       "LIST: Processed Device List Size : " + mProcessedDevices.size());
					String currDevice = mProcessedDevices.get(i);
					if(null != currDevice) {
						StcLog.logErrorMessage("STCSDK", TAG,
						                       "LIST: Processed Device : " + currDevice);
						if(currDevice.equalsIgnoreCase(deviceAddr)) {
							isFound = true;
						}
					}
				}
			} else {
				StcLog.logErrorMessage("STCSDK", TAG,
				                       "checkIfConnected : mProcessedDevices is null");
			}
			if(false == isFound && null != mConnectedDevices) {
				int size = mConnectedDevices.size();
				StcLog.logErrorMessage("STCSDK", TAG,
				                       "checkIfConnected :Connected Devices Count : " + size);
				for(int i = 0; i < size; i++) {
					StcLog.logErrorMessage("STCSDK", TAG,
					                       "LIST: Connected Device List Size : " + mConnectedDevices.size());
					String currDevice = mConnectedDevices.get(i);
					if(null != currDevice) {
						StcLog.logErrorMessage("STCSDK", TAG,
						                       "LIST: Connected Device : " + currDevice);
						if(mConnectedDevices.get(i).equalsIgnoreCase(deviceAddr)) {
							isFound = true;
						}
					}
				}
			} else {
				StcLog.logErrorMessage("STCSDK", TAG,
				                       "checkIfConnected : mConnectedDevices is null");
			}
		}
		return isFound;
	}
    //This method is used to clean up all the save information.
	final void cleanupConnInfo() {
		StcLog.logDebug("STCSDK", TAG, "cleanupConnInfo Entry");

		synchronized (mRequestQLock) {
			if(null != mRequestQ) mRequestQ.removeAllElements();
		}

		synchronized (mProssConnDvcLock) {
			if(null != mProcessedDevices) mProcessedDevices.removeAllElements();
			if(null != mConnectedDevices) mConnectedDevices.removeAllElements();
		}
		mGroupInfo = null;
		mConnInfo = null;
	}


	/**
	 * Discards every in-progress peer; the state falls back to CONNECTED when any connected peer
	 * remains and to IDLE otherwise. setState runs after the list lock is released.
	 */
	final void clearAllPendingConnRequests() {
		P2PStates otherState = P2PStates.P2P_STATE_IDLE;
		StcLog.logDebug("STCSDK", TAG, "clearAllPendingConnRequests Entry");
		synchronized (mProssConnDvcLock) {
			if(null != mProcessedDevices) mProcessedDevices.removeAllElements();
			if(null != mConnectedDevices && mConnectedDevices.size() > 0)
				otherState = P2PStates.P2P_STATE_CONNECTED;
		}
		setState(otherState);
	}
    //This method is used to get currently connecting device status.
	static String getDeviceStatus(int statusCode) {
		String status;
		StcLog.logDebug("STCSDK", TAG, "Peer status :" + statusCode);
		switch (statusCode) {
		case WifiP2pDevice.AVAILABLE:
			status = "Available";
			break;
		case WifiP2pDevice.INVITED:
			status = "Invited";
			break;
		case WifiP2pDevice.CONNECTED:
			status = "Connected";
			break;
		case WifiP2pDevice.FAILED:
			status = "Failed";
			break;
		case WifiP2pDevice.UNAVAILABLE:
			status = "Unavailable";
			break;
		default:
			status = "Unknown";
			break;
		}
		return status;
	}
    //This method is used to get the current state
	final synchronized P2PStates getState() {
		StcLog.logDebug("STCSDK", TAG, "getState : " + mState);
		synchronized (mProssConnDvcLock) {
			StcLog.logDebug("STCSDK", TAG, "Processed Queue Size [" + mProcessedDevices.size());
			StcLog.logDebug("STCSDK", TAG, "Connected Queue Size [" + mConnectedDevices.size());
		}
		return mState;
	}
	/**
	 * True when every processed address is also in the connected list, ignoring case; an empty
	 * processed list yields true.
	 */
	private boolean allProcessedInConnected() {
		synchronized (mProssConnDvcLock) {
			for(int i = 0; i < mProcessedDevices.size(); i++) {
				boolean found = false;
				for(int j = 0; j < mConnectedDevices.size(); j++) {
					if(mConnectedDevices.get(j).equalsIgnoreCase(mProcessedDevices.get(i))) {
						found = true;
						break;
					}
				}
				if(!found) return false;
			}
		}
		return true;
	}
    //This method is used to check if all the devices are connected or not.
	final boolean isAllDevicesConnected() {
		int processingCount = 0, groupCount = 0;
		boolean retVal = false;

		synchronized (mProssConnDvcLock) {
			processingCount = mProcessedDevices.size();
			groupCount = mConnectedDevices.size();
		}
		StcLog.logDebug("STCSDK", TAG, "isAllDevicesConnected: RequestCount [" + processingCount
		                + "], groupCount [" + groupCount + "]");
		if(processingCount == 0) {
			StcLog.logDebug("STCSDK", TAG, "Incoming Invitation Accepted and Connected");
			retVal = true;
		} else if(allProcessedInConnected()) {
			retVal = true;
		}


		return retVal;
	}
    //This method is used to process the connection requests which are in Q.
	final void processQueuedRequests() {
		WifiP2PRequestMsg currRequest = null;
		StcLog.logDebug("STCSDK", TAG, "processQueuedRequests: Entry");
		synchronized(mRequestQLock) {
			if(mRequestQ != null && !mRequestQ.isEmpty()) {
				currRequest = mRequestQ.remove(0);
			}
		}

		if(currRequest == null) {
			StcLog.logDebug("STCSDK", TAG, "processQueuedRequests: Something wrong in adding Request to Queue");
			return;
		} else {
			StcLog.logDebug("STCSDK", TAG, "processQueuedRequests: Processing Queued Request : ["
			                + currRequest.mRequestType + "]");
			// 1: connect request, 0: discover peers request
			if(currRequest.mRequestType == 1) {
				// connect added this address to the processed list when it queued the request, and
				// checkIfConnected would reject it as already processed unless it is removed
				// first.
				removeDeviceFromProcessedQ(currRequest.mDevMacAddr);
				connect(currRequest.mDevMacAddr);
			} else if (currRequest.mRequestType == 0) {
				discoverPeers();
			} else {
				StcLog.logErrorMessage("STCSDK", TAG, "processQueuedRequests: Unhandled Request Msg : ["
				                       + currRequest.mRequestType + " ]");
			}
		}
    }
    //This method is used to remove the device from connected Q
	private boolean removeDeviceFromConnectedQ(String deviceAddr) {
		boolean isFound = false;
		synchronized (mProssConnDvcLock) {
			for(int i = 0; i < mConnectedDevices.size(); i++) {
				if(mConnectedDevices.get(i).equalsIgnoreCase(deviceAddr)) {
					mConnectedDevices.remove(i);

					StcLog.logDebug("STCSDK", TAG, "Device [" + deviceAddr
					                + "] Removed from mConnectedDevices List");
					isFound = true;
				}
			}
		}
		if(!isFound) {
			StcLog.logDebug("STCSDK", TAG, "Device [" + deviceAddr + "] Not in mConnectedDevices List");
		}
		return isFound;
    }
    //This method is used to remove the devices from the processed Q.
	private boolean removeDeviceFromProcessedQ(String deviceAddr) {
		boolean isFound = false;
		synchronized (mProssConnDvcLock) {
			for(int i = 0; i < mProcessedDevices.size(); i++) {
				if(mProcessedDevices.get(i).equalsIgnoreCase(deviceAddr)) {
					mProcessedDevices.remove(i);

					StcLog.logDebug("STCSDK", TAG, "Device [" + deviceAddr
					                + "] Removed from mProcessedDevices List");
					isFound = true;
					break;
				}
			}
		}
		if(!isFound) {
			StcLog.logDebug("STCSDK", TAG, "Device [" + deviceAddr
			                + "] Not in mProcessedDevices List");
		}
		return isFound;
    }
    //This method is used to trigger peer discover, which could be initial request.
	final void requestPeers() {
		if(mP2PManager != null && mP2PHelper != null) {
			StcLog.logDebug("STCSDK", TAG, "requestPeers entry : ");
			mP2PManager.requestPeers(mP2PChannel, this);
		} else {
			StcLog.logDebug("STCSDK", TAG, "requestPeers entry: something is null ");
		}
	}
    //This method is used to change the WifiP2PCtrlManager state.
	final synchronized void setState(P2PStates newState) {
		StcLog.logDebug("STCSDK", TAG, "setState : " + newState);
		mState = newState;
    }
    //This method is used to translate the device state either idle,connecting or connected.

	private static P2PStates translateDeviceStatus(int deviceState) {
		P2PStates otherState = P2PStates.P2P_STATE_IDLE;
		StcLog.logDebug("STCSDK", TAG, "Translating Peer status :" + deviceState);
		switch (deviceState) {
		case WifiP2pDevice.AVAILABLE:
			otherState =  P2PStates.P2P_STATE_IDLE;
			break;
		case WifiP2pDevice.INVITED:
			otherState = P2PStates.P2P_STATE_CONNECTING;
			break;
		case WifiP2pDevice.CONNECTED:
			otherState = P2PStates.P2P_STATE_CONNECTED;
			break;
		case WifiP2pDevice.FAILED:
			otherState = P2PStates.P2P_STATE_IDLE;
			break;
		case WifiP2pDevice.UNAVAILABLE:
			otherState =  P2PStates.P2P_STATE_IDLE;
			break;
		}
		return otherState;
    }
    //This method is used to update the device information in P2P manager.
	final void updateMyDeviceInfo(WifiP2pDevice myDevice) {
		StcLog.logDebug("STCSDK", TAG, "updateMyDeviceInfo Entry");
		if (null != myDevice) {
			if(null == myDeviceInfo) {
				myDeviceInfo = new WifiP2pDevice(myDevice);
			} else {
				if (null != myDevice.deviceName) {
					myDeviceInfo.deviceName = new String(myDevice.deviceName);
					StcLog.logDebug("STCSDK", TAG, "Device Name : " + myDevice.deviceName);
				}
				if(null != myDevice.deviceAddress) {
					myDeviceInfo.deviceAddress = new String(myDevice.deviceAddress);
					StcLog.logDebug("STCSDK", TAG, "Device Address : " + myDevice.deviceAddress);
				}
			}
		}
		return;
    }
    //This method is used to validate the status of current device.
	private void validateStatusOfThisDevice() {
		synchronized (mProssConnDvcLock) {
			if(mProcessedDevices.size() == 0) {
				if(mConnectedDevices.size() == 0) {
					StcLog.logDebug("STCSDK", TAG,
					                "validateStatusOfThisDevice " + "No device in both the list, this device state will be changed to idle");
					setState(P2PStates.P2P_STATE_IDLE);
				} else {
					StcLog.logDebug("STCSDK", TAG,
					                "validateStatusOfThisDevice " + "No device in processed list, this device state will be changed to connected");
					setState(P2PStates.P2P_STATE_CONNECTED);
				}
			} else if(mConnectedDevices.size() == 0) {
				StcLog.logDebug("STCSDK", TAG,
				                "validateStatusOfThisDevice "+ "No device in connected list, this device state will be changed to connecting");
				setState(P2PStates.P2P_STATE_CONNECTING);
			} else {
				StcLog.logDebug("STCSDK", TAG,
				                "validateStatusOfThisDevice " + "devices present in both list, this device state will be changed to connecting");
				setState(P2PStates.P2P_STATE_CONNECTING);
			}
		}
	}

	/**
	 * Returns false for a null address, a missing manager or channel, a known connection where
	 * this device is not group owner, or a peer already tracked; true means the request was either
	 * queued or issued, and the actual outcome arrives later in ConnectListener.
	 */
	public boolean connect(String deviceAddr) {
		boolean retVal = true;

		if(deviceAddr == null) {
			retVal = false;
			StcLog.logErrorMessage("STCSDK", TAG, "connect Failed : deviceAddr is null");
		} else {
			StcLog.logDebug("STCSDK", TAG, "connect entry : " + deviceAddr);
			if (mP2PManager == null || mP2PChannel == null) {
				StcLog.logErrorMessage("STCSDK", TAG,"connect Failed : mP2PManager/mP2PChannel is null");
				retVal = false;
			} else {
				// With no connection info yet, no group exists to check, so the invitation goes
				// ahead.
				if(mConnInfo != null) {
					if(mConnInfo.isGroupOwner == false) {
						retVal = false;
						StcLog.logDebug("STCSDK", TAG, "Cannot Invite remote session to Join as iam not Group Owner");
						return retVal;
					}
				} else {
					StcLog.logDebug("STCSDK", TAG, "mConnection info is null");
				}
				if (checkIfConnected(deviceAddr) == true) {
					retVal = false;
					StcLog.logErrorMessage("STCSDK", TAG, "connect : Already Processed this device :" + deviceAddr);
				} else {
					// The address is marked as processed before the queue-or-connect decision, so
					// a second call for the same peer is rejected either way.
					addDeviceToProcessedQ(deviceAddr);
					currRemoteMacAddr = deviceAddr;

					// Only IDLE and CONNECTED issue the connect at once; CONNECTING and
					// DISCONNECTING defer it as a type 1 request.
					if (getState() != P2PStates.P2P_STATE_IDLE
							&& getState() != P2PStates.P2P_STATE_CONNECTED) {
						WifiP2PRequestMsg pendingRequest;

						StcLog.logDebug("STCSDK", TAG, "WifiP2PCtrlManager is not idle, Adding request to Queue");
						// 1: connect request
						pendingRequest = new WifiP2PRequestMsg(1, deviceAddr);
						synchronized(mRequestQLock) {
							mRequestQ.add(pendingRequest);
						}
					} else {
						WifiP2pConfig conf = new WifiP2pConfig();
						Random myGenerator = new Random();
						conf.deviceAddress = deviceAddr;
						// Push-button WPS, so no PIN is exchanged.
						conf.wps.setup = WpsInfo.PBC;
						// nextInt(10) returns 0 to 9, so the group owner intent lies between 5 and
						// 14; a draw of 3 gives intent 8.
						conf.groupOwnerIntent = myGenerator.nextInt(10) + 5;

						StcLog.logDebug("STCSDK", TAG, "connect : Intent selected  "
						                + conf.groupOwnerIntent);
						mP2PManager.connect(mP2PChannel, conf, new ConnectListener(this, deviceAddr));
					}
				}
			}
		}
		return retVal;
    }
    /**
     * The state becomes CONNECTING before the request is issued, so connect calls made while the
     * group forms are queued; the result is reported to GroupCreateListener.
     */
    public boolean createGroup() {
		boolean retVal = true;

		if (mP2PManager == null || mP2PChannel == null) {
			retVal = false;
			StcLog.logErrorMessage("STCSDK", TAG, "connect Failed : mP2PManager/mP2PChannel is null");
		} else {

			setState(P2PStates.P2P_STATE_CONNECTING);
			mP2PManager.createGroup(mP2PChannel, new GroupCreateListener(this));
		}

		return retVal;
    }
    /**
     * Removes the group only from CONNECTED or CONNECTING, setting DISCONNECTING first; in IDLE or
     * DISCONNECTING nothing is sent, yet true is still returned.
     */
    public boolean disconnect() {
		P2PStates currState = getState();;
		boolean retVal = true;

		StcLog.logDebug("STCSDK", TAG, "disconnect entry");
		if (mP2PManager == null || mP2PChannel == null) {
			retVal = false;
			StcLog.logErrorMessage("STCSDK", TAG, "disconnect Failed : mP2PManager/mP2PChannel is null");
		} else {
			if(currState == P2PStates.P2P_STATE_CONNECTED ||
			   currState == P2PStates.P2P_STATE_CONNECTING) {
				setState(P2PStates.P2P_STATE_DISCONNECTING);
				mP2PManager.removeGroup(mP2PChannel, new DisconnectListener(this));
			}
		}
		return retVal;
    }
    //This method is used to discover the peers.
    public boolean discoverPeers() {
		boolean retVal = true;
		StcLog.logDebug("STCSDK", TAG, "discoverPeers entry ");
		if(mP2PManager == null) {
			StcLog.logErrorMessage("STCSDK", TAG,"discoverPeers: failed");
			retVal = false;

		} else if(getState() != P2PStates.P2P_STATE_IDLE ) {
			retVal = true;
			StcLog.logErrorMessage("STCSDK", TAG, "discoverPeers: Currently not supported, While WFD connection is inprogress");
		} else {
			// Example: the last start at 1,000,000 ms and now at 1,100,000 ms gives 1,000,000 >
			// 800,000, so the call is inside the gap and 200,000 ms are reported as remaining.
			if (lastDiscoveryInitTime > (System.currentTimeMillis() - minGapInDiscovery)) {
				StcLog.logErrorMessage("STCSDK", TAG,
				                       "discoverPeers: will not allow triggering of discovery for next "
				                       + (minGapInDiscovery - System.currentTimeMillis() + lastDiscoveryInitTime)
				                       + " mili seconds");
				// Inside the gap, discovery still runs once when doDiscovery is true, and the flag
				// is cleared just below.
				if (doDiscovery == false) {
					return true;
				}
			}
			doDiscovery = false;
			lastDiscoveryInitTime = System.currentTimeMillis();
			mP2PManager.discoverPeers(mP2PChannel, new DiscoveryListener(this));
		}
		return retVal;

    }
    public String getDeviceList() {
	    return null;
    }
    /**
     * Stays null until a this-device event has passed through updateMyDeviceInfo.
     */
    public String getMyP2PDeviceAddr() {
        StcLog.logDebug("STCSDK", TAG, "getMyP2PAddress Entry");
        String deviceAddress = null;
        if(null != myDeviceInfo) {
            StcLog.logDebug("STCSDK", TAG, "Extracted Address Successfully");
            deviceAddress = myDeviceInfo.deviceAddress;
        }
        return deviceAddress;
    }
    //This method is used to get the wifi direct IP address.
    public String getMyP2PIPAddr() {
		StcLog.logDebug("STCSDK", TAG, "getMyP2PIPAddress Entry");
		if (mConnInfo != null) {
			StcLog.logDebug("STCSDK", TAG, "Extracted WFD IPAddress Successfully");
			try {
				StcLog.logDebug("STCSDK", TAG, "Full list of Network Interfaces:");
				
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					 .hasMoreElements();) {
					NetworkInterface intf = en.nextElement();

					StcLog.logInfo("STCSDK", TAG,
					               "    " + intf.getName() + " " + intf.getDisplayName());
					
					// only the first interface whose display name contains "p2p" is examined
					if(intf.getDisplayName().toLowerCase().contains("p2p")) {
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
								 .hasMoreElements();) {
	            
							InetAddress inetAddress = enumIpAddr.nextElement();
							StcLog.logDebug("STCSDK", TAG, " WFD IPAddress :      "
							                + inetAddress.toString());
							if (!inetAddress.isAnyLocalAddress() && inetAddress instanceof Inet4Address) {
								String ipv4 = inetAddress.getHostAddress();
								StcLog.logDebug("STCSDK", TAG, "got ipv4 , ip = " + ipv4);
								return ipv4;
							}
						}
						// The p2p interface had no usable IPv4 address, so the search ends here
						// without looking at any later interface.
						return null;
					}
				}
				
			} catch (SocketException ex) {
				StcLog.logDebug("STCSDK", TAG, " (error retrieving network interface list)");
			}
		}
		return null;
    }
    /**
     * Returns the shared snapshot, which each onPeersAvailable call replaces; it is read here
     * without mDeviceListLock.
     */
    public WifiP2pDeviceList getP2PDeviceList() {
        return mDeviceList;
    }

    @Override
    public void onChannelDisconnected() {
        StcLog.logErrorMessage("STCSDK", TAG, "onChannelDisconnected entry");
        return;
    }

    //this method is used to get the connection information.
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        StcLog.logDebug("STCSDK", TAG, "onConnectionInfoAvailable entry");
        mConnInfo = info;
        StcLog.logDebug("STCSDK", TAG, "Iam a Group Owner : "
                        + mConnInfo.isGroupOwner + ", Group Formation success : "
                        + mConnInfo.groupFormed + ", Group Owner address : "
                        + mConnInfo.groupOwnerAddress.getHostAddress());
        return;
    }

    //this method is used to get group information.
    @Override
    public void onGroupInfoAvailable (WifiP2pGroup group) {
        StcLog.logDebug("STCSDK", TAG, "onGroupInfoAvailable Entry");

		mGroupInfo = group;
    }

    //This method is used to get the peers available.
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peerDevices) {
		Collection<WifiP2pDevice> deviceList = null;


		StcLog.logDebug("STCSDK", TAG, "onPeersAvailable entry");
		synchronized (mDeviceListLock) {
			mDeviceList = new WifiP2pDeviceList(peerDevices);
			try {
				deviceList = mDeviceList.getDeviceList();
			} catch (Exception example) {
				StcLog.logErrorMessage("STCSDK", TAG, " Exception -> Problem getting the list of devices");
				deviceList = null;
			}
		}

		if(null != deviceList) {
			// An empty peer list while CONNECTING is treated as a failed connection: discovery is
			// requested, the group is removed and all tracked state is cleared.
			if(deviceList.size() == 0) {
				if(getState() == P2PStates.P2P_STATE_CONNECTING) {
					StcLog.logDebug("STCSDK", TAG, "onPeersAvailable: Error Occurred, triggering discovery & Cancelling Connection");
					discoverPeers();
					disconnect();
					cleanupConnInfo();
				}
			}
            Iterator<WifiP2pDevice> iterator = deviceList.iterator();
            StcLog.logDebug("STCSDK", TAG, "Devices found---------------->");
            while(iterator.hasNext()) {
                WifiP2pDevice tmp = iterator.next();
                P2PStates mappedStatus;
				mappedStatus = translateDeviceStatus(tmp.status);
				changeStatusOfDevice(tmp.deviceAddress, mappedStatus);

                StcLog.logDebug("STCSDK", TAG, "Device Name : " + tmp.deviceName);
                StcLog.logDebug("STCSDK", TAG, "Device Address : " + tmp.deviceAddress);
                StcLog.logDebug("STCSDK", TAG, "Device Status : " + getDeviceStatus(tmp.status));
            }

			// After the cleanup above, both lists are empty, so this sets IDLE in place of the
			// DISCONNECTING state that disconnect set.
			validateStatusOfThisDevice();
			StcLog.logDebug("STCSDK", TAG, "<---------------Devices found");
			StcLog.logDebug("STCSDK", TAG, "OnPeersAvailable Count : " + deviceList.size());
		} else {
			StcLog.logDebug("STCSDK", TAG, "<---------------No WFD Devices found!!!");
		}
    }
    //This method is used to put the message in the Handler Q.
    public boolean sendMsgToHandler(Message msg) {
		boolean retVal = true;

		StcLog.logDebug("STCSDK", TAG, "sendMsgToHandler: Entry");
		retVal = mP2PHandler.sendMessage(msg);
		StcLog.logDebug("STCSDK", TAG, "sendMsgToHandler: result : " + retVal);

		return true;
    }
    //This method is used to start the listener.
    public void startListening() {	
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

		if (mP2PListener != null) {
			mContext.registerReceiver(mP2PListener, filter);
		}
    }

    //This method is used to stop the listener.
    public void stopListening() {
		StcLog.logDebug("STCSDK", TAG, "stopListening entry");
		if(mP2PListener != null) {
			StcLog.logDebug("STCSDK", TAG, "stopListening Success");
			mContext.unregisterReceiver(mP2PListener);
			mP2PListener = null;
		}

		synchronized (mRequestQLock) {
			if(null != mRequestQ) {
				mRequestQ.removeAllElements();
				mRequestQ = null;
			}
		}

		synchronized (mProssConnDvcLock) {
			if(null != mProcessedDevices) {
				mProcessedDevices.removeAllElements();
				mProcessedDevices = null;
			}

			if(null != mConnectedDevices) {
				mConnectedDevices.removeAllElements();
				mConnectedDevices = null;
			}
		}
	
		mP2PHandler = null;
		
		mContext = null;
		mConnInfo = null;
		mP2PManager = null;
    }
}
