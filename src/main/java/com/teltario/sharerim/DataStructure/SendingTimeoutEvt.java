package com.teltario.sharerim.DataStructure;

/**
 * Type of timeout event in connecting
 * 
 *
 */
public class SendingTimeoutEvt {
	
	public SendingTimeoutEvt$SendingTimeoutEnum timeoutType;
	public String ssid;
	
	/**
	 * Defaults to TIMEOUT_FIND_AP; ssid stays null until set.
	 */
	public SendingTimeoutEvt() {
		timeoutType = SendingTimeoutEvt$SendingTimeoutEnum.TIMEOUT_FIND_AP;
	}
	
	public SendingTimeoutEvt(SendingTimeoutEvt$SendingTimeoutEnum type) {
		timeoutType = type;
	}
	
}
