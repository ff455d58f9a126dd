/*
 * Registers the app's gadgets with the platform, in process or through the platform service. run
 * tries to start the StcServ service in the com.intel.mw package; when that returns null it
 * installs each gadget in process through PlatformHelper. Otherwise it sends the service one start
 * intent per gadget, carrying that gadget and the app's registration action. Both paths end by
 * calling stopSelf with this task's startId.
 */
package com.intel.stc.lib;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.intel.mw.PlatformHelper;
import com.intel.stc.utility.StcLog;

import java.util.List;

final class AppRegisterTask implements Runnable {

	/**
	 * Supplies the gadget list on the in-process path; the out-of-process path reads the list from
	 * service instead.
	 */
	final AppRegisterService registrar;
	/**
	 * The start request id passed to stopSelf, so stopping applies only to the request this task
	 * serves.
	 */
	public final int startId;
	final AppRegisterService service;

	public AppRegisterTask(final AppRegisterService registrar, final AppRegisterService service, int startId) {
		this.registrar = registrar;
		this.service = service;
		this.startId = startId;
	}

	@Override
	public final void run() {

		final ComponentName registrarName = new ComponentName("com.intel.mw", "com.intel.mw.StcServ");
		final Intent intent = new Intent();
		intent.setComponent(registrarName);

		// startService returns null when no matching service can be found, so a null result
		// selects in-process registration.
		final ComponentName startServiceReturn = service.startService(intent);
		if (startServiceReturn == null) {
			registerInProc();
		} else {
			registerOutOfProc();
		}
	}

	private void registerOutOfProc() {
		StcLog.logVerboseThread("STCSDK", "AppRegisterService", "registerOutOfProc");
		final String packageName = service.getPackageName();
		final List<GadgetRegistration> registrations = service.getGadgetList(service);
		for (final GadgetRegistration gadget : registrations) {
			final Bundle regCmd = new Bundle();
			// Same packageName + ".REGISTER_APP" action that PendingRegistration uses to find the
			// app's registration service.
			final String activity_name = packageName + ".REGISTER_APP";

			// The bundle keys and values are what the platform service reads, so they must stay as
			// they are.
			regCmd.putInt("startFlag", 1);
			regCmd.putParcelable("gadget_", gadget);
			regCmd.putString("invite_activity", activity_name);

			final ComponentName mwName = new ComponentName("com.intel.mw", "com.intel.mw.StcServ");
			final Intent mwIntent = new Intent();
			mwIntent.setComponent(mwName);
			mwIntent.putExtras(regCmd);

			// A failure for one gadget is logged and the loop goes on, so the rest are still sent.
			try {
				service.startService(mwIntent);
			} catch (final Exception e) {
				StcLog.logException("RegisterApp", "onReceive",
						"Error sending broadcast to install application with platform.", e);
			}
		}
		// stopSelf(startId) stops the service only if no later start request has arrived since
		// this one.
		service.stopSelf(startId);
	}

	private void registerInProc() {
		StcLog.logVerboseThread("STCSDK", "AppRegisterService", "registerInProc");

		final List<GadgetRegistration> registrations = registrar.getGadgetList(service);
		final String activity_name = service.getPackageName() + ".REGISTER_APP";

		for (final GadgetRegistration gadget : registrations) {
			try {
				// The gadget UUID is upper-cased before it is passed on. An exception for one
				// gadget is logged so the remaining gadgets still get installed.
				PlatformHelper.InstallApp(gadget.gadgetName, gadget.gadgetDescription,
						gadget.gadgetUuid.toUpperCase(), activity_name,
						gadget.gadgetLauncherActivity, gadget.numPlayers, 0, gadget.gadgetIconBytes,
						gadget.usesCloudTransport());
			} catch (final Exception e) {
				StcLog.logException("RegisterApp", "registerInProc",
						"Error installing application in process.", e);
			}
		}
		service.stopSelf(startId);
	}

}
