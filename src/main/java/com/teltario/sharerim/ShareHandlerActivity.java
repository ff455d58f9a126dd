/*
 * Receives share intents from other apps and hands them to the send flow without showing a screen
 * of its own. It sets the analytics flag from a system setting, forcing it on when the "inspireus"
 * preference is true, then refreshes Flurry logging and logs the share. Finally it calls
 * startTargetActivity, which forwards the intent and finishes this activity.
 */
package com.teltario.sharerim;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

public class ShareHandlerActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
  		Log.d("DDS", "ShareHandlerActivity onCreate");
		super.onCreate(savedInstanceState);
		
		((GlobalVariable)getApplicationContext()).analyticsManager.isAnalyticsEnabled = Settings.System.getInt(getApplicationContext().getContentResolver(),"asus_analytics", 0) == 1;
		Log.d("InspireVendorEnabled","ShareHandlerActivity InspireVendorEnabled = "+((GlobalVariable)getApplicationContext()).analyticsManager.isAnalyticsEnabled);
		
		SharedPreferences prefs = getSharedPreferences("ShareRIMPrefsFile", 0);
		Boolean inspireUS = prefs.getBoolean("inspireus", false);
		if (inspireUS){
			((GlobalVariable)getApplicationContext()).analyticsManager.isAnalyticsEnabled = true;
		}

        ((GlobalVariable) getApplicationContext()).analyticsManager.updateFlurryLogging();

        ((GlobalVariable) getApplicationContext()).logFlurryEvent(String.format("ShareHandlerActivity - %s","Share from files directly"));
		((GlobalVariable) getApplicationContext()).startTargetActivity(this, "com.teltario.sharerim.ShareHandlerActivity");
		// startTargetActivity has already called finish, so this repeat has no further effect.
		this.finish();
	}
	
	@Override
	protected void onPause(){
		Log.d("DDS", "ShareHandlerActivity onPause");
		super.onPause();
	}

	@Override
	protected void onStop(){
		Log.d("DDS", "ShareHandlerActivity onStop");
		super.onStop();
	}
}
