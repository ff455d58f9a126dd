/*
 * Keeps a static list of app registrations that wait for the platform path, and turns each into an
 * StcLib once that path is known. register adds an entry, skipping an app UUID already listed, and
 * runs it at once if onPlatformBound has stored a path. onPlatformBound stores the path and runs
 * every listed entry. run builds the lib and hands it to the shared completion callback; on error
 * code -11 it starts the app's registration service once and re-runs itself 6 seconds later on the
 * shared Timer. unregister removes an entry, disconnects its lib, and clears the path and callback
 * when the list empties.
 */
package com.intel.stc.slib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.IStcLibComplete;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.ipc.StcIpcLib;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcLog;
import com.intel.stclibcc.StcLibCC;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public final class PendingRegistration extends TimerTask {

	/**
	 * Shared timer for delayed retries; a TimerTask can be scheduled only once, so a second
	 * schedule of the same entry throws IllegalStateException.
	 */
	public static Timer scheduler = new Timer();

	private static final List<PendingRegistration> pending = new ArrayList<PendingRegistration>(3);
	private static boolean libCCAvailable = false;
	private static String path;
	/**
	 * Single callback shared by every entry; each register call replaces it, including a call for
	 * a UUID already listed.
	 */
	private static IStcLibComplete complete;

	private volatile StcLib lib;
	/**
	 * Set by markRetried so the registration-service retry happens at most once per entry.
	 */
	private volatile boolean retried = false;
	public String serviceClassName = "";
	
	public final String packageName;
	public final StcApplicationId appId;
	public final StcConnectionListener listener;
	Context context;

	private PendingRegistration(final Context context_, final StcApplicationId appId,
			final StcConnectionListener listener) {

		this.listener = listener;
		this.appId = appId;
		packageName = context_.getPackageName();
		final String actionString = packageName + ".REGISTER_APP";
		// findRegistrationService never returns null; when no service matches, the class name is
		// empty and the error below is logged.
		final ComponentName cn = findRegistrationService(context_, actionString);
		this.serviceClassName = cn.getClassName();
		if (this.serviceClassName.isEmpty()) {
			StcLog.logErrorMessage("STCSDK", "Registration",
					"Can't find app registration service for " + packageName
							+ "... Is it properly declared it in your manifest?");
		}
		this.context = context_;
	}

	public static void register(final Context contextt, final StcApplicationId appId,
			final StcConnectionListener listener, final IStcLibComplete completel) {
		complete = completel;
		synchronized (pending) {
			for (final PendingRegistration reg : pending) {
				// A UUID compareTo of 0 means the same app, so a second register for it returns
				// without adding or running anything.
				if (reg.appId.appUuid.compareTo(appId.appUuid) == 0) {
					return;
				}
			}
			final PendingRegistration registration = new PendingRegistration(contextt, appId, listener);
			pending.add(registration);
			// A non-null path means the platform is already bound; otherwise the entry waits for
			// onPlatformBound to run it.
			if (path != null) {
				registration.run();
			}
		}
	}

	public static PendingRegistration find(final UUID applicationId) {
		synchronized (pending) {
			PendingRegistration result = null;
			for (final PendingRegistration reg : pending) {
				if (reg.appId.appUuid.compareTo(applicationId) == 0) {
					result = reg;
					break;
				}
			}
			return result;
		}
	}

	public static boolean unregister(final UUID applicationId) {
		boolean was_empty;
		synchronized (pending) {
			PendingRegistration reg = null;
			// Scans from the end and removes only the first match found.
			for (int i = pending.size() - 1; i >= 0; --i) {
				if (pending.get(i).appId.appUuid.compareTo(applicationId) == 0) {
					reg = pending.remove(i);
					break;
				}
			}
			// Disconnect errors are ignored so removal still completes.
			if (reg != null && reg.getLib() != null) {
				try {
					reg.lib.disconnectFromPlatform();
				} catch (final StcException e) {
				}
			}
			// Once the list is empty, path and callback are cleared, so later registrations wait
			// for a new bind.
			was_empty = pending.size() == 0;
			if (was_empty) {
				path = null;
				complete = null;
			}
		}
		return was_empty;
	}

	/**
	 * Returns the previous flag: the first call returns false and sets it; every later call
	 * returns true.
	 */
	private synchronized boolean markRetried() {
		final boolean old = retried;
		if (!retried) {
			retried = true;
		}
		return old;
	}

	public synchronized StcLib getLib() {
		return lib;
	}

	public static ComponentName findRegistrationService(final Context context, final String actionString) {

		String className = "";
		final String packageName = context.getPackageName();

		final PackageManager pm = context.getPackageManager();
		final Intent serviceIntent = new Intent(actionString);
		// GET_RESOLVED_FILTER makes each ResolveInfo carry its matching filter, which the loop
		// below reads.
		final List<ResolveInfo> services = pm.queryIntentServices(serviceIntent, PackageManager.GET_RESOLVED_FILTER);
		for (final ResolveInfo info : services) {
			// Only a service in the caller's own package counts; the first such match wins.
			if (info.filter.hasAction(actionString) && info.serviceInfo.packageName.equals(packageName)) {
				className = info.serviceInfo.name;
				break;
			}
		}
		return new ComponentName(packageName, className);
	}

	public static void onPlatformBound(final String path_, final boolean isCCAvailable) {
		if (path_ != null) {
			synchronized (pending) {
				path = path_;
				libCCAvailable = isCCAvailable;
				// Each run happens on this thread while the list lock is held; run re-enters the
				// same lock to check membership.
				for (final PendingRegistration reg : pending) {
					StcLog.logVerboseThread("STCSDK", "Registration",
							"finishedBind registering2D0DEB80-565D-4DA9-BB19-265896B50189");
					reg.run();
				}
			}
			StcLog.logVerboseThread("STCSDK", "Registration", "finishedBind - exit");
		}
	}

	@Override
	public final void run() {
		// An entry removed by unregister before a scheduled retry fires does nothing.
		synchronized (pending) {
			if (!pending.contains(this)) {
				return;
			}
		}
		// Only an entry with no lib yet builds one, so a second run (from register and from
		// onPlatformBound) does not make a second lib.
		if (getLib() == null) {
			try {
				// StcLibCC is used only when that class loaded and the app UUID equals this fixed
				// UUID, compared case-insensitively; every other app gets StcIpcLib.
				if (libCCAvailable
						&& (appId.appUuid.toString().compareToIgnoreCase("2D0DEB80-565D-4DA9-BB19-265896B50189") == 0)) {
					lib = new StcLibCC(path, listener);
				} else {
					lib = new StcIpcLib(appId, path, listener);
				}

			} catch (final StcException e) {
				// Only a first failure with code -11 leads to a retry; any other code, or a second
				// -11, falls through with lib still null.
				if (e.errorCode == -11) {
					if (!markRetried()) {

						final ComponentName cn = new ComponentName(packageName, serviceClassName);
						final Intent serviceIntent = new Intent();
						serviceIntent.setComponent(cn);
						serviceIntent.putExtra("ars_flag", 1);

						// launch gadget to allow activity to register
						// itself.
						context.startService(serviceIntent);

						// give it time to do its registration
						try {
							// On success the method returns without calling the callback; the
							// scheduled run builds the lib again.
							scheduler.schedule(this, 6000);
						} catch (final IllegalStateException ise) {
							StcLog.logException("STCSDK", "STCSDK", "IllegalStateException in Registration", ise);
						}

						// wait for retry
						return;
					}
				}
			}
			// Reached on success or on a failure that is not retried, so the callback can receive
			// null.
			complete.onStcLibComplete(lib);
		}
	}

}
