package com.intel.mw;

import android.content.Context;

/**
 * Stand-in for the vendor platform's PlatformHelper, the Java face of its native library, which
 * no registry serves. Only the member the tree's interfacelistener calls; with no native platform
 * behind it there is nothing to tell, so it does nothing.
 */
public final class PlatformHelper {

	private PlatformHelper() {
	}

	/**
	 * Tells the native platform that the network interfaces changed.
	 */
	public static void UpdateInterfaces(Context ctx) {
	}
}
