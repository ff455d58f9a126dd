/*
 * Sets up how the platform is provided and registers each app with LocalStcLib. start checks its
 * arguments, then under lock runs the setup only on the first call since the last release, storing
 * the context and a ScheduleCode. Because the start result is null, that setup yields noPlatform,
 * which the next step turns into inProcStarted whenever a context is stored. Any result other than
 * error registers the app with LocalStcLib outside the lock. release unregisters the app and, when
 * LocalStcLib.unregister returns true, resets the shared state so the next start repeats the
 * setup.
 */
package com.intel.stc.slib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.intel.stc.interfaces.IStcLibComplete;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.lib.LocalStcLib;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcLog;

import java.util.UUID;

public final class StcLibFactory {

	public static enum ScheduleCode {
		outOfProcStarted, inProcStarted, noPlatform, error
	};

	/**
	 * Guards initialized, context, scheduleCode and path during setup and reset.
	 */
	static final Object lock;
	static volatile boolean initialized;
	static Context context;
	static String path;
	/**
	 * True when the StcLibCC class can be loaded at class initialization.
	 */
	static boolean libCCAvailable;
	private static ScheduleCode scheduleCode = ScheduleCode.error;

	private static ServiceConnection connection;

	static {
		boolean isAvailable = false;
		try {
			// Class.forName throws when the class is absent, which the catch turns into false; it
			// never returns null.
			final Class<?> c = Class.forName("com.intel.stclibcc.StcLibCC");
			if (c != null) {
				isAvailable = true;
			}
		} catch (final Exception e) {
			isAvailable = false;
		}
		libCCAvailable = isAvailable;

		lock = new Object();
		initialized = false;

	}

	public static ScheduleCode start(final StcApplicationId appId, final StcConnectionListener listener,
			final IStcLibComplete completelistener, final Context context_) {

		if (context_ == null) {
			// All three arguments are checked before any shared state changes.
			throw new RuntimeException("Invalid parameters, Context is null!");
		}
		if (listener == null) {
			throw new RuntimeException("Invalid parameters, StcConnectionListener is null!");
		}
		if (appId == null) {
			throw new RuntimeException("Invalid parameters, StcApplicationId is null!");
		}

		final ScheduleCode result;
		synchronized (lock) {

			// Only the first call since the last release starts the platform; later calls skip
			// this block and reuse scheduleCode.
			if (!initialized && context == null) {
				context = context_;

				ScheduleCode code = ScheduleCode.error;

				final ComponentName platformName = new ComponentName("com.intel.mw", "com.intel.mw.StcServ");
				final Intent intent = new Intent();
				intent.setComponent(platformName);
				// The vendor platform's IPC client (PendingRegistration, PlatformServiceConnection)
				// is left out of this build, so its service is treated as absent.
				final ComponentName startServiceReturn = null;

				if (startServiceReturn == null) {
					StcLog.logErrorWithDetail("STCSDK", "StcLibFactory", "bindMyService",
							"did not succesfully start to service.");
					code = ScheduleCode.noPlatform;
				} else {
					final boolean binding = context.bindService(intent, connection, 0);
					if (!binding) {
						StcLog.logErrorWithDetail("STCSDK", "StcLibFactory", "bindMyService",
								"did not succesfully bind to service.");
					} else {
						code = ScheduleCode.outOfProcStarted;
					}
				}
				scheduleCode = code;
			}

			// Runs on every call, so a stored noPlatform is converted once, and later calls see
			// inProcStarted; with no stored context the result is error.
			if (scheduleCode == ScheduleCode.noPlatform) {
				ScheduleCode code = ScheduleCode.error;
				if (context != null) {

					// In process, the platform is the local one (LocalStcLib), which needs no
					// service: registrations run at once.
					StcLog.logVerbose("STCSDK", "StcLibFactory", "bindInProcService", "Started local platform.");
					code = ScheduleCode.inProcStarted;
				}
				scheduleCode = code;
			}
			// Copied under the lock so the value used below matches the one returned even if
			// release runs meanwhile.
			result = scheduleCode;
		}

		if (result != ScheduleCode.error) {
			// Registration runs outside the lock; for an error result the app is not registered.
			LocalStcLib.register(appId, listener, completelistener);
		}

		return result;

	}

	public static StcLib getLib(final UUID appId) {
		return LocalStcLib.find(appId);
	}

	public static void release(final UUID applicationId) {
		if (LocalStcLib.unregister(applicationId)) {
			// Resets so the next start runs setup again: for example start, then release of the
			// last app, then start gives inProcStarted again.
			synchronized (lock) {
				initialized = false;
				scheduleCode = ScheduleCode.error;
				context = null;
				path = null;
			}
		}
	}

	public static ScheduleCode getScheduleCode() {
		return scheduleCode;
	}

}
