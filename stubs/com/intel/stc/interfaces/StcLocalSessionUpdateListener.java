package com.intel.stc.interfaces;

/**
 * Stand-in for the vendor platform SDK's StcLocalSessionUpdateListener: localSessionUpdated() is
 * called when this side's own session changes.
 */
public interface StcLocalSessionUpdateListener {
	void localSessionUpdated();
}
