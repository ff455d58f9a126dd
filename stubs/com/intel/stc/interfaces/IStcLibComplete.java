package com.intel.stc.interfaces;

import com.intel.stc.lib.StcLib;

/**
 * Stand-in for the vendor platform SDK's IStcLibComplete: receives the lib once the platform has
 * registered the application (null when it could not).
 */
public interface IStcLibComplete {
	void onStcLibComplete(StcLib lib);
}
