/*
 * Event naming which connecting stage timed out, TIMEOUT_FIND_AP by default, with an ssid that
 * neither constructor sets, so it starts null.
 */
package com.teltario.sharerim.DataStructure;

/**
 * Type of timeout event in connecting
 * 
 *
 */
public class SendingTimeoutEvt {
	
	public SendingTimeoutEnum timeoutType;
	public String ssid;
	
	public SendingTimeoutEvt() {
		timeoutType = SendingTimeoutEnum.TIMEOUT_FIND_AP;
	}
	
	public SendingTimeoutEvt(SendingTimeoutEnum type) {
		timeoutType = type;
	}
	

public static enum SendingTimeoutEnum
{
	TIMEOUT_FIND_AP, TIMEOUT_DISCOVER, TIMOUT_CONNECTION;
}
}
