/*
 * Holds shared constants: the permission list, a soft-AP failure state code, notification and
 * message ids, and the ContentType enum with its integer codes.
 */
package com.teltario.sharerim.DataStructure;

import android.Manifest;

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
	 * These ids are public static but not final, so assigning one anywhere changes it for every
	 * reader.
	 */
	public static int NOTIFY_ID_TRANSFER = 3;
	public static int MSG_SESSION_START = 10;
  public static int MSG_SESSION_END = 11;
  public static int MSG_PROGRESS = 12;
  public static int MSG_CONNECTING = 13;
  public static int MSG_TIMEOUT = 14;

public static enum ContentType
{
	/**
	 * Each constant's code equals its ordinal, so MultipleTypeItem can write ordinal() and read it
	 * back through fromValue.
	 */
	TYPE_APK(0), TYPE_FILE(1), TYPE_AUDIO(2), TYPE_IMAGE(3), TYPE_VIDEO(4), TYPE_CONTACT(5),
	TYPE_SHARELINK_LIST(6), TYPE_FOLDER(7);

	private final int value;

	private ContentType(int value) {
		this.value = value;
	}

	/**
	 * Maps an integer code back to its constant; a code outside 0..7 falls back to TYPE_FILE, so 9
	 * gives TYPE_FILE rather than an exception.
	 */
	public static ContentType fromValue(int value) {
		switch (value) {
		case 0:
			return TYPE_APK;
		case 1:
			return TYPE_FILE;
		case 2:
			return TYPE_AUDIO;
		case 3:
			return TYPE_IMAGE;
		case 4:
			return TYPE_VIDEO;
		case 5:
			return TYPE_CONTACT;
		case 6:
			return TYPE_SHARELINK_LIST;
		case 7:
			return TYPE_FOLDER;
		default:
			return TYPE_FILE;
		}
	}

	public final int getValue() {
		return value;
	}
}
}
