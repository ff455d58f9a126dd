package com.intel.stc.interfaces;

/**
 * Stand-in for the vendor platform SDK's StcSessionUpdateListener: sessionUpdated() is called when
 * the list of peer sessions changes.
 */
public interface StcSessionUpdateListener {
	void sessionUpdated();
}
