package com.intel.stc.interfaces;

import com.intel.stc.events.StreamEvent;

/**
 * Stand-in for the vendor platform SDK's StreamListener (implemented by the tree's ipc.DataStream).
 */
public interface StreamListener {
	void onStreamEvent(StreamEvent event);
}
