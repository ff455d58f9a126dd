package com.intel.mw.wfd;

/**
 * Defines the p2p event definitions used in the control and receiver part of
 * the code
 */
public interface WifiP2PPlatformEvent {

    /**
     * These are the Message.what codes that WifiP2PListener sets. They must stay distinct from
     * each other.
     */
    public static final int WIFI_P2P_STATE_EVT        = 0x00;
    public static final int WIFI_P2P_CONNECTION_EVT   = 0x01;
    public static final int WIFI_P2P_PEERSCHANGED_EVT = 0x02;
    public static final int WIFI_P2P_MYDEVICEINFO_EVT = 0x03;
    /**
     * Not sent by WifiP2PListener.
     */
    public static final int WIFI_P2P_QUEUE_EVT        = 0x04;

}
