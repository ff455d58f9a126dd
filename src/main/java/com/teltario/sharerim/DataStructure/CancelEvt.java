/*
 * Holds a cancel reason and an item index, which start as an empty reason and -1.
 */
package com.teltario.sharerim.DataStructure;

public class CancelEvt {
	public String reason;
	public int index;
	public CancelEvt(){
		reason = "";
		index = -1;
	}
}
