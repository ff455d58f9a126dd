package com.teltario.sharerim.DataStructure;

import android.Manifest;

/**
 * Shared constants; the message codes 10 to 14 each have their own value, so a handler can tell
 * them apart.
 */
public final class ConstantValue {

	// requested permission
  public static final String[] PERMISSIONS = {
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION
  };

	// the hidden WifiManager soft-AP state "failed"
	public static final int WIFI_AP_STATE_FAILED = 14;

	/**
	 * The transfer notification id is kept apart from the message codes below.
	 */
	public static int NOTIFY_ID_TRANSFER = 3;
	public static int MSG_SESSION_START = 10;
  public static int MSG_SESSION_END = 11;
  public static int MSG_PROGRESS = 12;
  public static int MSG_CONNECTING = 13;
  public static int MSG_TIMEOUT = 14;
}
