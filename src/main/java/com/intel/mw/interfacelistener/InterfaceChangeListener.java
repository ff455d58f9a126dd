/*
 * Receives connectivity broadcasts, logs their failover, no-connectivity and extra-info details
 * plus the active network type, and passes the context to a background looper thread that
 * refreshes the platform's interfaces. startUp must be called before updates can be forwarded,
 * because onReceive only logs while no thread exists. cleanUp stops that thread and clears the
 * field, so a later startUp builds a fresh one. Updates are forwarded only while the in-process
 * service is running in this app's package.
 */
package com.intel.mw.interfacelistener;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class InterfaceChangeListener extends BroadcastReceiver {
    String tag = "STCSDK";
    private InterfaceChangeThread mBroadcastThread = null;

    /**
     * Walks every running service the activity manager reports. Returns true only for one that
     * belongs to this app's package and whose class name is exactly
     * "com.intel.inproclib.InProcService". Returns false when none matches.
     */
    public static boolean isRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (ctx.getPackageName().equals(service.service.getPackageName())) {
                if (service.service.getClassName().equals(
                        "com.intel.inproclib.InProcService")) {
                    return true;
                }
            }
        }
        return false;
    }

    public void cleanUp() {
        if (null != mBroadcastThread) {
            mBroadcastThread.shutdown();
            // Clearing the field lets startUp create a new thread later and makes onReceive stop
            // forwarding.
            mBroadcastThread = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isFailover = intent.getBooleanExtra(
                ConnectivityManager.EXTRA_IS_FAILOVER, false);
        boolean noConnection = intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        String extrainfo = intent
                .getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
        String action = intent
                .getAction();

        Log.i(tag, String.format(
                "Interface Change: action(%s)-%s\nFailover : %s\nNo Connectivity : %s\n",
                action, extrainfo, isFailover ? "Y" : "N", noConnection ? "Y"
                        : "N"));

        // The active network may be absent, for example when there is no connectivity, so its type
        // is logged only when present.
        if (null != activeNetwork) {
            Log.i(tag,
                    String.format("Active Network Type : %s\n",
                            activeNetwork.getTypeName()));
        }
        // Both conditions must hold: if the service is not running or startUp was never called,
        // the change is only logged.
        if (isRunning(context) && null != mBroadcastThread) {
            mBroadcastThread.postUpdate(context);
        }
    }

    public void startUp() {
        // A repeated call does nothing, so each listener has at most one thread running.
        if (mBroadcastThread == null) {
            mBroadcastThread = new InterfaceChangeThread(this);
            mBroadcastThread.start();
        }

    }
}
