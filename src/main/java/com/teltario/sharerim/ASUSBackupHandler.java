/*
 * On a broadcast, resolves the app-wide analytics flag, applies it, logs an event, resets the app
 * mode to its default and opens the Main activity. It forwards a copy of the incoming intent to
 * that activity, so the broadcast's contents reach it.
 */
package com.teltario.sharerim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class ASUSBackupHandler extends BroadcastReceiver {
	
	  public void onReceive(Context context, Intent intent) {
		  ((GlobalVariable) context.getApplicationContext()).analyticsManager.isAnalyticsEnabled = Settings.System.getInt(context.getApplicationContext().getContentResolver(), "asus_analytics", 0) == 1;
		  Log.d("InspireAsusEnabled", "ASUSBackupHandler InspireAsusEnabled = " + ((GlobalVariable) context.getApplicationContext()).analyticsManager.isAnalyticsEnabled);
		  SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
	      Boolean inspireusEnable= sharedPref.getBoolean("inspireus", false);
	      // The stored preference can only force analytics on; when it is false, the system
	      // setting's result stands.
	      if(inspireusEnable)
	          ((GlobalVariable) context.getApplicationContext()).analyticsManager.isAnalyticsEnabled = true;
	      
		  ((GlobalVariable) context.getApplicationContext()).analyticsManager.updateFlurryLogging();
		  ((GlobalVariable) context
				.getApplicationContext()).logFlurryEvent(
						String.format("ShareHandlerActivity - %s",
								"Share from ASUS Backup directly - Switch phones"));
		  
		  int i = GlobalVariable.defaultMode;
		  
		  ((GlobalVariable) context.getApplicationContext()).setMode(i);
						
		  // The copy keeps the broadcast's action, data and extras; only the target class, flags
		  // and id are changed below.
		  Intent launchIntent = new Intent(intent);
		  
		  launchIntent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Main");
		  launchIntent.addFlags(335544320);
		  // A fresh random UUID gives each launch a distinct extra value.
		  launchIntent.putExtra("uIntentid", UUID.randomUUID().toString());
		  
		  context.getApplicationContext().startActivity(launchIntent);	
	  }  
}
