/*
 * Shows a status-bar notification for an invitation on a connection handle and arms an alarm for
 * when the invitation times out. Later it either clears everything on acceptance or swaps the
 * notification for a timeout notice. One shared instance holds a synchronized map from handle to
 * the alarm's PendingIntent: createInviteNotification fills it through startTimer, and
 * noteTimedOut or acceptNotification removes the entry. Notifications are built with
 * Notification.Builder when that class loads, otherwise with the older constructor. Every call for
 * a handle gets its id from getHashId, so a later notify replaces the earlier notification.
 */
package com.intel.stc.lib;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;

import com.intel.stc.utility.g;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InviteHelper {
	public final static String tag = "ihelper";
	/**
	 * Maps a connection handle to the PendingIntent of its armed timeout alarm. An entry exists
	 * only from startTimer until noteTimedOut or acceptNotification removes it, and its presence
	 * tells noteTimedOut that the invitation was still open.
	 */
	volatile private Map<Integer, PendingIntent> pendingIntentMap = Collections
			.synchronizedMap(new HashMap<Integer, PendingIntent>());

	protected InviteHelper() {
	}

	private static final InviteHelper instance = new InviteHelper();

	public static InviteHelper getInviteHelper() {
		return instance;
	}

	static {
		// Probes once, at class load, whether Notification.Builder exists on this platform; any
		// failure to load it selects the older construction path in getNotification.
		try {
			Class.forName("android.app.Notification$Builder");
			builderEnabled = true;
		} catch (Exception e) {
			builderEnabled = false;
		}
	}

	/**
	 * Assigned only by the static block above; the declaration has no initializer, so it does not
	 * overwrite that value.
	 */
	public static boolean builderEnabled;

	final static int defaults = Notification.DEFAULT_LIGHTS
			| Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

	final static int flags = Notification.FLAG_AUTO_CANCEL;

	/**
	 * Seconds for the next alarm. createInviteNotification writes it just before calling
	 * startTimer, which reads it, so that order must stay.
	 */
	private short timeout;

	final static short DEFAULT_TIMEOUT = 60;

	/**
	 * Notification id for a handle. For example, handle 300 gives
	 * 300 % 256 + FLAG_AUTO_CANCEL, so handles 256 apart share one id and the later notification
	 * replaces the earlier.
	 */
	private int getHashId(int connId) {
		return connId % 256 + flags;
	}

	private Notification v4Notification(Context context,
			GadgetRegistration gagRegInfo, String content, PendingIntent pi) {

		// The invitation message serves as both ticker and content text; setLatestEventInfo below
		// attaches the title, text and tap intent.
		Notification notification = new Notification(gagRegInfo.gadgetIconIndex,
				content, System.currentTimeMillis());
		// clear default flag.
		notification.flags = 0;
		notification.flags = InviteHelper.flags;
		notification.defaults = InviteHelper.defaults;
		notification.setLatestEventInfo(context, gagRegInfo.gadgetName,
				content, pi);
		return notification;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Notification v11Notification(Context context,
			GadgetRegistration gagRegInfo, String content, PendingIntent pi) {
		Notification.Builder builder = new Notification.Builder(context);

		builder.setWhen(System.currentTimeMillis());
		builder.setOnlyAlertOnce(true);
		builder.setDefaults(InviteHelper.defaults);
		builder.setAutoCancel(true);
		builder.setContentIntent(pi);
		builder.setSmallIcon(gagRegInfo.gadgetIconIndex);
		builder.setContentTitle(gagRegInfo.gadgetName);
		builder.setContentText(content);

		Notification notification = builder.getNotification();
		return notification;
	}

	private Notification getNotification(Context context,
			GadgetRegistration gagRegInfo, String content, PendingIntent pi) {
		// Picks the path chosen at class load; both paths apply the same icon, title, text, tap
		// intent, defaults and auto-cancel.
		return builderEnabled ? v11Notification(context, gagRegInfo, content,
				pi) : v4Notification(context, gagRegInfo, content, pi);
	}

	public void createInviteNotification(Context context, int connHandle,
			String inviterUserName, String inviterUserId,
			GadgetRegistration gagRegInfo, short timeout, boolean isGroupInvite,
			String groupName) {
		g.b("STCSDK", tag, "createInviteNotification");

		int hashID = getHashId(connHandle);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String content;
		try {
			// The invite string resource is formatted with the inviter's name; if the resource id
			// does not exist, the notification shows empty text instead of failing.
			content = context.getString(gagRegInfo.gadgetInviteStringId,
					inviterUserName);
		} catch (Resources.NotFoundException e) {
			content = "";
		}
		// Tapping the notification sends this intent to a service in the calling package with flag
		// 4 and the invitation details, including the handle, so the receiver knows which
		// connection it answers.
		Intent startIntent = new Intent(context.getPackageName()
				+ ".REGISTER_APP");
		startIntent.putExtra("ars_flag", 4);
		startIntent.putExtra("ars_username",
				inviterUserName);
		startIntent.putExtra("ars_user_uuid", inviterUserId);
		startIntent.putExtra("ars_gadget_uuid", gagRegInfo.gadgetUuid);
		startIntent.putExtra("ars_conn_handle", connHandle);

		// Using connHandle as the request code keeps this PendingIntent apart from other handles'
		// intents. FLAG_ONE_SHOT lets it fire once.
		PendingIntent pi = PendingIntent.getService(context, connHandle,
				startIntent, PendingIntent.FLAG_ONE_SHOT);

		String contentText = "";
		// For a group invite the group name is prefixed, e.g. groupName "Team" and content "Ann
		// invites you" give "[Team] Ann invites you".
		if (isGroupInvite) {
			contentText = String.format("[%s] %s", groupName, content);
		} else {
			contentText = content;
		}
		nm.notify(hashID, getNotification(context, gagRegInfo, contentText, pi));

		// Short.MAX_VALUE means the invitation never times out
		if (timeout != Short.MAX_VALUE) {
			// A negative timeout falls back to DEFAULT_TIMEOUT, 60 seconds; zero is kept, so the
			// alarm is due at once.
			if (timeout < 0) {
				this.timeout = DEFAULT_TIMEOUT;
			} else {
				this.timeout = timeout;
			}
			startTimer(context, connHandle, inviterUserName, inviterUserId,
					gagRegInfo.gadgetUuid, gagRegInfo.gadgetLauncherActivity);
		}
	}

	/**
	 * notify timeout and cancel the invitation notification
	 */
	public void noteTimedOut(Context context, int connHandle,
			String inviterUserName, String inviterUserId, GadgetRegistration gagRegInfo) {
		g.b("STCSDK", tag, "noteTimedOut");

		int hashID = getHashId(connHandle);

		PendingIntent pi;
		synchronized(pendingIntentMap) {
			// Removing the entry makes this path and acceptNotification exclusive: whichever
			// removes it first does the work, and the other finds null.
			pi = pendingIntentMap.remove(connHandle);
		}

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// No entry means the invitation was already accepted or never had a timer, so only the
		// notification is cleared.
		if (pi == null) {
			nm.cancel(hashID);
			return;
		}

		// ask the service to reject the invitation.
		ComponentName serviceComponent = new ComponentName(
				"com.intel.mw", "com.intel.mw.StcServ");

		// Asks a fixed external service component, with startFlag 4 and the handle, to reject the
		// invitation.
		Intent rejectIntent = new Intent();
		rejectIntent.setComponent(serviceComponent);
		rejectIntent.putExtra("startFlag", 4);
		rejectIntent.putExtra("rejHandle", connHandle);
		context.startService(rejectIntent);

		// notify timeout
		Intent startIntent = new Intent(gagRegInfo.gadgetLauncherActivity);
		startIntent.putExtra("mode", 2);
		startIntent.putExtra("inviterID", inviterUserId);
		// The current time cast to int is the request code, keeping this PendingIntent apart from
		// earlier ones; a tap opens the gadget's launcher action in mode 2 with the inviter's id.
		pi = PendingIntent.getActivity(context,
				(int) System.currentTimeMillis(), startIntent,
				PendingIntent.FLAG_ONE_SHOT);

		String content;
		try {
			content = context.getString(gagRegInfo.gadgetInviteTimeoutStringId,
					inviterUserName);
		} catch (Resources.NotFoundException e) {
			content = "";
		}

		// Uses the same id as the invite, so the timeout notice replaces the invitation
		// notification.
		nm.notify(hashID, getNotification(context, gagRegInfo, content, pi));
	}

	/**
	 * cancel the invitation notification
	 */
	public void acceptNotification(Context context, int connHandle) {
		g.b("STCSDK", tag, "acceptNotification");

		PendingIntent pi;
		synchronized(pendingIntentMap) {
			pi = pendingIntentMap.remove(connHandle);
		}

		// Cancelling the alarm stops the timeout from firing; cancelling the PendingIntent itself
		// also voids it for any other holder.
		if (pi != null) {
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			pi.cancel();
		}

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is cleared even when no timer entry existed.
		nm.cancel(getHashId(connHandle));
	}

	private void startTimer(Context context, int connHandle,
			String inviterUserName, String inviterUserId, String gadgetUuid,
			String gadgetActivityName) {
		g.b("STCSDK", tag, "startTimer");

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Same action and extras as the tap intent, but with flag 10, which the receiving service
		// gets when the timer expires.
		Intent intent = new Intent(context.getPackageName()
				+ ".REGISTER_APP");
		intent.putExtra("ars_flag", 10);
		intent.putExtra("ars_username", inviterUserName);
		intent.putExtra("ars_user_uuid", inviterUserId);
		intent.putExtra("ars_gadget_uuid", gadgetUuid);
		intent.putExtra("ars_conn_handle", connHandle);

		PendingIntent operation = PendingIntent.getService(context,
				(int) System.currentTimeMillis(), intent, 0);

		// Stored before the alarm is set, so acceptNotification can find and cancel it; a second
		// timer for the same handle replaces the stored entry.
		pendingIntentMap.put(connHandle, operation);

		// ELAPSED_REALTIME counts time since boot, including sleep, but does not wake the device;
		// e.g. a timeout of 60 sets the alarm 60000 ms ahead.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + timeout * 1000, operation);
	}

}
