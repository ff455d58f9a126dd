/*
 * Event pairing a receiving session id with its state; it starts with an empty id and
 * SESSION_START.
 */
package com.teltario.sharerim.DataStructure;

/**
 * Type of receiving session event
 * 
 *
 */
public class ReceivingSessionEvt {

  public String sessionId;
  public ReceivingSessionState state;
  public ReceivingSessionEvt() {
    sessionId = "";
    state = ReceivingSessionState.SESSION_START;
  }

public static enum ReceivingSessionState
{
	SESSION_START, SESSION_END, SESSION_INTERNAL_ERROR;
}
}
