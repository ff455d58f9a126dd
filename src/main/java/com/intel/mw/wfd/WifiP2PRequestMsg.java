package com.intel.mw.wfd;

/**
 * Wifi P2P msg class type. Holds the message destined to be processed by the
 * queue.
 */
public class WifiP2PRequestMsg {

    /**
     * Request codes for mRequestType. Their values overlap the event codes in
     * WifiP2PPlatformEvent, so the two sets must not be mixed.
     */
    public static final int WIFI_P2P_REQ_DISCOVER       = 0x00;
    public static final int WIFI_P2P_REQ_CONNECT        = 0x01;
    public static final int WIFI_P2P_REQ_DISCONNECT     = 0x02;
    public static final int WIFI_P2P_REQ_CANCEL_CONNECT = 0x03;

    // Request type
    int mRequestType = 0;

    // Device address
    String mDevMacAddr  = null;

    /**
     * Stores both values as given, without checks. The package-visible fields are read directly by
     * classes in this package.
     */
    public WifiP2PRequestMsg(int requestType, String devMacAddr) {
        super();
        this.mRequestType = requestType;
        this.mDevMacAddr = devMacAddr;
    }

}
