package com.teltario.sharerim.DataStructure;

/**
 * Indicate the type of receiving event
 * 
 */
public enum ReceivingSessionEvt$ReceivingSessionState
{
	/**
	 * A receiving event carries one of these three states.
	 */
	SESSION_START, SESSION_END, SESSION_INTERNAL_ERROR;
}
