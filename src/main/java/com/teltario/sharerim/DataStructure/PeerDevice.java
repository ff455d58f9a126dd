/*
 * Describes a discovered peer by address, name, level and signal.
 */
package com.teltario.sharerim.DataStructure;

public final class PeerDevice{
	public String address;
	public String mName;
	public int level;
	public int signal;
	@SuppressWarnings("unused")
	private PeerDevice() {
	}

	public PeerDevice(String address, String name, int signal, String level) {
		// If any string argument is null the constructor returns early, leaving address and mName
		// null and level and signal zero.
		if(address == null || name == null || level == null) {
			return;
		}
		this.address = new String(address);
		this.mName = new String(name);
		// A non-numeric level makes Integer.parseInt throw NumberFormatException.
		this.level = Integer.parseInt(level);
		this.signal = signal;
	}
}
