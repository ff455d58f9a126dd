/*
 * Shows an invitation notification for a connection handle and arms a 30-second alarm that opens a
 * caller-supplied activity to cancel the invitation. A lazily created singleton keeps a Hashtable
 * from handle to the alarm's PendingIntent. HandleInvite calls ShowNotification, then
 * StartTimeout, which records the entry. StopTimeout cancels the alarm but keeps the entry, so
 * IsPending stays true until CloseHandle removes it.
 */
package com.intel.stc.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.intel.stc.utility.StcLog;

import java.util.Hashtable;

public class StcInvite {
    private final static String TAG = "STCSDK";
    private Hashtable<Integer, PendingIntent> pendingInvites;
    private static StcInvite s_instance = null;
    /**
     * Alarm delay in milliseconds, passed by HandleInvite to StartTimeout.
     */
    private final long TIMEOUT_PERIOD = 30 * 1000; // 30 sec.

    protected StcInvite() {
        pendingInvites = new Hashtable<Integer, PendingIntent>();
    }
    
    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized StcInvite getInstance() {
        if (s_instance == null) {
            s_instance = new StcInvite();
        }
        return s_instance;
    }
    
    public boolean IsPending(int connectionHandle) {
        return pendingInvites.containsKey(connectionHandle);
    }
    
    public void CloseHandle(int connectionHandle) {
        // Only drops the entry; its alarm is not cancelled here.
        PendingIntent i = pendingInvites.get(connectionHandle);
        if (i != null) {
            pendingInvites.remove(connectionHandle);
        }
    }
    
    public void HandleInvite(Context ctx, Class<?> activityName, Bundle extras, String intentMsg, CharSequence msg, CharSequence titleMsg, int icon)
	{
    	try {
    		// Missing keys yield null strings and handle 0. Any exception, such as a null extras
    		// bundle, is logged and ends the call, so a failed notification also skips the timer.
    		String inviterID = extras.getString("inviterID");
    		int connectionHandle = extras.getInt("connectionHandle");
    		String userName = extras.getString("username");
    				
    		ShowNotification(ctx, inviterID, intentMsg, userName, msg, titleMsg, connectionHandle, icon, Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
    		StartTimeout(ctx, activityName, extras, TIMEOUT_PERIOD);
    	} catch (Exception ex) {
    		StcLog.logException("STCSDK", TAG, "HandleInvite", ex);
    	}
	}

    public void StopTimeout(Context ctx, int connectionHandle)
    {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The entry stays in the map, so IsPending still reports the handle.
        PendingIntent op = pendingInvites.get(connectionHandle); 
        if (op != null)
        {
            alarmManager.cancel(op);
        }
    }

    protected void StartTimeout(Context ctx, Class<?> activityName, Bundle extras, long timeout)
	{
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Explicit intent to activityName with the cancel action. Its action and component differ
        // from the notification's intent, so the two PendingIntents sharing a request code stay
        // separate.
        Intent i = new Intent("com.intel.c3.action.CANCELINVITE",
        		null, ctx, activityName);

        int connectionHandle = extras.getInt("connectionHandle");

        i.putExtra("mode",1);
        i.putExtra("connectionHandle", connectionHandle);
        i.putExtra("inviterID", extras.getString("inviterID"));
        i.putExtra("username", extras.getString("username"));

        PendingIntent operation = PendingIntent.getActivity(ctx, connectionHandle,
                i, PendingIntent.FLAG_ONE_SHOT);
        
        alarmManager.set (AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + timeout, operation);
        StcLog.logDebug("STCSDK", TAG, String.format("Setting Alarm for handle=%d", connectionHandle));
        // Stored after arming; a repeat invite for the same handle overwrites the stored entry.
        pendingInvites.put(connectionHandle, operation);
	}
	
    private void ShowNotification(Context ctx,
				  String inviterID,
				  String intent,
				  String userName,
				  CharSequence msg,
				  CharSequence title,
				  int connectionHandle,
				  int icon, int defaults)
	{
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);

        // The title doubles as ticker text.
        Notification notification = new Notification(icon, title, System.currentTimeMillis());

        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = defaults;

		// A tap opens the activity for the given action in a new task, in mode 1, with the handle
		// and inviter id.
		Intent notificationIntent = new Intent(intent);
		notificationIntent.putExtra("mode",1);
		notificationIntent.putExtra("connectionHandle", connectionHandle);
		notificationIntent.putExtra("inviterID", inviterID);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(ctx, connectionHandle,
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        // msg is a format pattern, e.g. "%s invited you" with userName "Ann" gives "Ann invited
        // you".
        String formattedMessage = String.format(msg.toString(), userName);

        notification.setLatestEventInfo(ctx.getApplicationContext(), title,
                                        formattedMessage, contentIntent);

        // The handle itself is the notification id, so a new invite on the same handle replaces
        // the one shown.
        mNotificationManager.notify(connectionHandle, notification);
        StcLog.logDebug("STCSDK", TAG, String.format("Showing notification for handle=%d", connectionHandle));
	}

}
