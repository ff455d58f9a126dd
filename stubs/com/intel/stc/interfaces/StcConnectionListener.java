package com.intel.stc.interfaces;

import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.InviteResponseEvent;

/**
 * Stand-in for the vendor platform SDK's StcConnectionListener: invitations arriving from peers,
 * and answers to invitations this side sent.
 */
public interface StcConnectionListener {
	void a(InviteRequestEvent event);

	void a(InviteResponseEvent event);
}
