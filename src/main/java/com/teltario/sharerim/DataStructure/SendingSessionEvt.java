package com.teltario.sharerim.DataStructure;

/**
 * Type of sending session event
 * 
 *
 */
public class SendingSessionEvt {
  public SendingSessionEvt$SendingSessionState state;
  public double progress;
  public double totalSize;
  public int errorCode;
  public DeviceList deviceList;
  /**
   * progress, totalSize and errorCode start at 0, and deviceList is never null after construction.
   */
  public SendingSessionEvt() {
    state = SendingSessionEvt$SendingSessionState.SESSION_START;
    deviceList = new DeviceList();
  }
}
