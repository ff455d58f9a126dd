package com.intel.mw.wfd;

/*
 * Enum for representing WifiP2p connection state
 * Descriptions are given within the code 
 */
enum P2PStates{
	/**
	 * State of this device's own session, not of any single peer.
	 */
	P2P_STATE_IDLE, // IDLE
	P2P_STATE_CONNECTING, // Connecting State
	P2P_STATE_CONNECTED, // Connected
	P2P_STATE_DISCONNECTING, //Disconnecting
}
