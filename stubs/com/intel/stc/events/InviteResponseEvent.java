package com.intel.stc.events;

import java.util.EventObject;
import java.util.UUID;

/**
 * Stand-in for the vendor platform SDK's InviteResponseEvent: the answer to an invitation this
 * side sent. hf() is the invited session, he() the connection handle, hg() the answer.
 */
public class InviteResponseEvent extends EventObject {
	public static enum InviteStatus {
		sqtAccepted, sqtRejected, sqtTimeout
	}

	private final UUID sessionUuid;
	private final int connectionHandle;
	private final InviteStatus status;

	public InviteResponseEvent(Object source, UUID sessionUuid, int connectionHandle, InviteStatus status) {
		super(source);
		this.sessionUuid = sessionUuid;
		this.connectionHandle = connectionHandle;
		this.status = status;
	}

	public UUID hf() {
		return sessionUuid;
	}

	public int he() {
		return connectionHandle;
	}

	public InviteStatus hg() {
		return status;
	}
}
