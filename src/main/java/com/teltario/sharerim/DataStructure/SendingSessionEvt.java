/*
 * Event carrying a sending session's state, progress, total size, error code and device list; a
 * new event starts at SESSION_START with an empty DeviceList.
 */
package com.teltario.sharerim.DataStructure;

/**
 * Type of sending session event
 * 
 *
 */
public class SendingSessionEvt {
  public SendingSessionState state;
  /**
   * progress, totalSize and errorCode are not set by the constructor and keep Java's zero
   * defaults.
   */
  public double progress;
  public double totalSize;
  public int errorCode;
  public DeviceList deviceList;
  public SendingSessionEvt() {
    state = SendingSessionState.SESSION_START;
    deviceList = new DeviceList();
  }

public static enum SendingSessionState
{
	SESSION_START, SESSION_CONNECTING, SESSION_PROGRESS, SESSION_END, // Normal
																																			// case
	SESSION_HAVE_SEND_FILE_LIST, SESSION_DISMISS_CONNECTIONTIMEOUT_DIALOG;
}
}
