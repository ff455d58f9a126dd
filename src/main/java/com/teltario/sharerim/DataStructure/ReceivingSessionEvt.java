package com.teltario.sharerim.DataStructure;

/**
 * Type of receiving session event
 * 
 *
 */
public class ReceivingSessionEvt {

  public String sessionId;
  public ReceivingSessionEvt$ReceivingSessionState state;
  /**
   * Defaults are an empty session id and SESSION_START, so neither field is null after
   * construction.
   */
  public ReceivingSessionEvt() {
    sessionId = "";
    state = ReceivingSessionEvt$ReceivingSessionState.SESSION_START;
  }
}
