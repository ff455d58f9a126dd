package com.teltario.sharerim.DataStructure;

/**
 * Address of a LAN receiver: its IPv4 address as a little-endian int and its TCP port.
 */
public final class PcHostInfo {
	public int ipAddress;
	public int port;

	public PcHostInfo(int ipAddress, int port) {
		this.ipAddress = ipAddress;
		this.port = port;
	}
}
