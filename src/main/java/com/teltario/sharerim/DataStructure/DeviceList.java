package com.teltario.sharerim.DataStructure;

import android.net.wifi.ScanResult;

import com.teltario.sharerim.Utils.ShareUtils2;
import com.intel.stc.utility.StcSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The class uses to store device lists found by Wi-Fi ,SL sessions and peers. 
 * Because these lists are shared by multi-thread,
 * we need this class to communicate these lists.
 * 
 *
 */
public final class DeviceList {
	private List<ScanResult> wifiResults;
	private List<StcSession> devices;
	private List<PeerDevice> peerDevices;
	private boolean hasWifiResults;
	private boolean hasDevices;
	public DeviceList() {
		wifiResults = new ArrayList<ScanResult>();
		devices = new ArrayList<StcSession>();
		peerDevices = new ArrayList<PeerDevice>();
		hasWifiResults = false;
		hasDevices = false;
	}
	
	/**
	 * Get item type in index
	 * @param index of device to get
	 * @return 0 for a session, 1 for a Wi-Fi result, 2 for a peer
	 */
	public final int getItemType(int index) {
		// One index space runs over sessions first, then Wi-Fi results, then peers. With 2
		// sessions, 3 results and 1 peer: 0-1 give 0, 2-4 give 1, 5 gives 2.
		synchronized(this) {
			// Any index at or past the session and result count gives 2, even one beyond size().
			if(index >= devices.size() + wifiResults.size()) {
				return 2;
			}
			if(index >= devices.size()) {
				return 1;
			}
			return 0;
		}
		
	}
	/**
	 * Returns null for any index outside the Wi-Fi range of the combined index space.
	 */
	public final ScanResult getWifiResult(int index) {
		synchronized(this) {
			if(index >= devices.size() + wifiResults.size()) {
				return null;
			}
			if(index >= devices.size()) {
				return wifiResults.get(index - devices.size());
			}
		}
		return null;
	}
	public final StcSession getDevice(int index) {
		synchronized(this) {
			return devices.get(index);
		}
	}
	public final PeerDevice getPeer(int index) {
		synchronized(this) {
			// Maps the combined index to a peer slot: with 2 sessions and 3 results, index 5 becomes
			// peer 0.
			index = index - devices.size() - wifiResults.size();
			return peerDevices.get(index);
		}
	}
	/**
	 * Null until setWifiResults has been called once, even if that list was empty; otherwise the
	 * held list itself is returned.
	 */
	public final List<ScanResult> getWifiResults() {
		synchronized(this) {
			if(this.hasWifiResults) {
				return this.wifiResults;
			}
		}
		
		return null;
			
	}
	
	public final List<StcSession> getDevices() {
		synchronized(this) {
			if(this.hasDevices) {
				return this.devices;
			}
		}
		
		return null;
	}
	
	/**
	 * Null when there are no peers, unlike the two getters above, which depend on their set flags.
	 */
	public final List<PeerDevice> getPeers() {
		synchronized(this) {
			if(peerDevices.size() > 0) {
				return this.peerDevices;
			}
		}
		return null;
	}
	
	public final String getName(int index) {
		synchronized(this) {
			if(index >= devices.size() + wifiResults.size()) {
				index = index - devices.size() - wifiResults.size();
				return peerDevices.get(index).mName;
			}
			if(index >= devices.size()) {
				// Wi-Fi entries are named from the SSID passed through ShareUtils2.parseSlId.
				return ShareUtils2.parseSlId(wifiResults.get(index - devices.size()).SSID);
			}
			return devices.get(index).getUserName();
		}
		
	}
	/**
	 * A peer is added only if its address matches no stored peer and no session's uuid string; the
	 * match is an exact, case-sensitive comparison.
	 */
	public final void addPeer(PeerDevice peer) {
		synchronized(this) {
			boolean found = false;
			for(PeerDevice peerDevice : peerDevices) {
				if(peerDevice.address.compareTo(peer.address) == 0) {
					found = true;
					break;
				}
			}
			
			if(!found) {
				for(StcSession session : devices) {
					if(session.getSessionUuid().toString().compareTo(peer.address) == 0) {
						found = true;
						break;
					}
				}
			}
			
			if(!found)
				peerDevices.add(peer);
		}
		
	}
	/**
	 * Copies the given list into a new one, so later changes to the caller's list do not show here
	 * and a list handed out earlier keeps its old entries. A null argument throws.
	 */
	public final void setWifiResults(List<ScanResult> wifiResults) {
		synchronized(this) {
			this.wifiResults = new ArrayList<ScanResult>();
			this.wifiResults.addAll(wifiResults);
			this.hasWifiResults = true;
		}
	}
	
	/**
	 * Keeps only sessions whose isLocked() is true and whose user name does not start with "SL-".
	 */
	public final void setDevices(List<StcSession> devices) {
		synchronized(this) {
			this.devices = new ArrayList<StcSession>();
			for(StcSession session : devices) {
				if(session.isLocked() && !session.getUserName().startsWith("SL-")) {
					this.devices.add(session);
				}
			}
			
			this.hasDevices = true;

			// drop duplicated peers and peers already known as sessions
			List<PeerDevice> tmpPeers = peerDevices;
			// A new list is built, so the first of any duplicate addresses is kept and a peer
			// matching a kept session is removed.
			peerDevices = new ArrayList<PeerDevice>();
			for(PeerDevice peer : tmpPeers) {
				boolean found = false;
				for(PeerDevice peerDevice : peerDevices) {
					if(peerDevice.address.compareTo(peer.address) == 0) {
						found = true;
						break;
					}
				}
				
				if(!found) {
					for(StcSession session : this.devices) {
						if(session.getSessionUuid().toString().compareTo(peer.address) == 0) {
							found = true;
							break;
						}
					}
				}
				
				if(!found) {
					peerDevices.add(peer);
				}
			}
		}
	}
	
	/**
	 * Equals the length of the combined index space used by the index-based getters.
	 */
	public final int size() {
		synchronized(this) {
			return devices.size() + wifiResults.size() + peerDevices.size();
		}
		
	}
	
}
