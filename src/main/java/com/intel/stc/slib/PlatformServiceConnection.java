/*
 * Once the platform service binds, stores its binder and path in StcLibFactory, unbinds, marks the
 * factory initialized, and passes the path to PendingRegistration so waiting registrations run.
 */
package com.intel.stc.slib;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.intel.mw.IMiddleWareBinder;
import com.intel.stc.utility.StcLog;

final class PlatformServiceConnection implements ServiceConnection {
	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		StcLibFactory.binder = IMiddleWareBinder.Stub.asInterface(service);
		// AIDL asInterface returns null for a null binder, leaving factory state untouched.
		if (StcLibFactory.binder != null) {
			try {
				StcLibFactory.path = StcLibFactory.binder.getPath();
			} catch (final RemoteException e) {
				StcLog.logException("STCSDK", "StcLibFactory", "onServiceConnected", e);
			}
			synchronized (StcLibFactory.lock) {
				// Only the path is needed, so the connection is dropped right away and the stored
				// context released.
				StcLibFactory.context.unbindService(this);
				StcLibFactory.context = null;
				StcLibFactory.initialized = true;
			}
		}
		// Called even without a binder; with a null path onPlatformBound does nothing.
		PendingRegistration.onPlatformBound(StcLibFactory.path, StcLibFactory.libCCAvailable);
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		StcLibFactory.binder = null;
	}
}
