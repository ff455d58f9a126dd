/*
 * Handles any uncaught exception for the application. It logs the throwable and its full stack
 * trace, puts back the saved Wi-Fi configuration, and launches the app's launch activity in a new
 * task. It then kills the current process.
 */
package com.teltario.sharerim;

import android.content.Intent;
import android.util.Log;

import com.teltario.sharerim.Utils.WifiApUtils;
import com.teltario.sharerim.ccf.CCFManager;

import java.io.PrintWriter;
import java.io.StringWriter;

final class CrashReporter implements Thread.UncaughtExceptionHandler
{
	final GlobalVariable app;

	CrashReporter(GlobalVariable globalvariable)
	{
		this.app = globalvariable;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable t)
	{
		Log.d("ShareLink", (new StringBuilder()).append("uncaughtException: ").append(t).toString());
		StringWriter stringwriter = new StringWriter();
		PrintWriter printwriter = new PrintWriter(stringwriter);
		t.printStackTrace(printwriter);
		System.err.println(stringwriter);
		String stackTrace = stringwriter.toString();
		if(stackTrace != null)
	       Log.d("ERROR", stackTrace);
		// This runs before the process dies, so Wi-Fi settings the app changed are restored from
		// the configuration CCFManager saved.
		WifiApUtils.restoreWifiConfiguration(app.getApplicationContext(), CCFManager.getSavedWifiConfig(), true);
	    Intent intent = app.getBaseContext().getPackageManager().getLaunchIntentForPackage(app.getBaseContext().getPackageName());
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    app.startActivity(intent);
	    // The launch intent has already been handed to the system. Ending the process here stops
	    // the crashed instance, so the app comes back only through that relaunch.
	    android.os.Process.killProcess(android.os.Process.myPid());
	    System.exit(0);
	}
}
