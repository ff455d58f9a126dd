package com.intel.stc.interfaces;

import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.InviteResponseEvent;

/**
 * Stand-in for the vendor platform SDK's StcConnectionListener: invitations arriving from peers,
 * and answers to invitations this side sent.
 */
public interface StcConnectionListener {
	void onInviteRequest(InviteRequestEvent event);

	void onInviteResponse(InviteResponseEvent event);
}
