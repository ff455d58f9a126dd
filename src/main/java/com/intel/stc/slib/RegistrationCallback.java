/*
 * Declares three callbacks, taking an Intent, an StcLib, or nothing.
 */
package com.intel.stc.slib;

import android.content.Intent;

import com.intel.stc.lib.StcLib;

public interface RegistrationCallback {
	void onServiceIntent(Intent intent);

	void onLibReady(StcLib lib);

	void onFailure();
}
