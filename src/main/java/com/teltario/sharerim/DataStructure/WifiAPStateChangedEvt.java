package com.teltario.sharerim.DataStructure;

/**
 * When WifiAP state changed, posting this evt to update UI dynamically
 *
 */
public class WifiAPStateChangedEvt {
	public int state;
	/**
	 * The state starts at 14 until the poster sets it.
	 */
	public WifiAPStateChangedEvt() {
		state = 14;
	}
}
