/*
 * Holds one Wi-Fi configuration, Wi-Fi and hotspot flags, and a password.
 */
package com.teltario.sharerim.DataStructure;

import android.net.wifi.WifiConfiguration;

public final class HotspotConfig {
    public WifiConfiguration wifiConfig;
    public boolean wifiEnabled;
    public boolean hotspotEnabled;
    public String password = "";
}
