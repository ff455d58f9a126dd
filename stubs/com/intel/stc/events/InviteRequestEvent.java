package com.intel.stc.events;

import java.util.EventObject;
import java.util.UUID;

/**
 * Stand-in for the vendor platform SDK's InviteRequestEvent: a peer session invites this one.
 * hd() is the inviting session, he() the connection handle to accept or reject.
 */
public class InviteRequestEvent extends EventObject {
	private final UUID sessionUuid;
	private final int connectionHandle;

	public InviteRequestEvent(Object source, UUID sessionUuid, int connectionHandle) {
		super(source);
		this.sessionUuid = sessionUuid;
		this.connectionHandle = connectionHandle;
	}

	public UUID hd() {
		return sessionUuid;
	}

	public int he() {
		return connectionHandle;
	}
}
