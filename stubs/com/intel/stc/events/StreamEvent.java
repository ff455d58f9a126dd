package com.intel.stc.events;

import java.util.EventObject;

/**
 * Stand-in for the vendor platform SDK's StreamEvent, the event type a data stream's listeners
 * receive (the tree's ipc.DataStream forwards them).
 */
public class StreamEvent extends EventObject {
	public StreamEvent(Object source) {
		super(source);
	}
}
