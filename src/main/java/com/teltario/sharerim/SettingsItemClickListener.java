/*
 * Handles taps on the settings list. Row 0 opens the storage-location dialog unless the activity
 * is finishing, and records that the storage feature has been seen. Row 1 is handled only when the
 * activity's inspireHidden is false. It flips the "inspireus" preference, sets the analytics
 * manager's flag to the new state, tells the manager to update Flurry logging, and refreshes the
 * list.
 */
package com.teltario.sharerim;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;

import com.teltario.sharerim.Utils.CustomStorageDialogFragment;

final class SettingsItemClickListener implements android.widget.AdapterView.OnItemClickListener
{
	final ShareRimSettingsActivity activity;
	SettingsItemClickListener(ShareRimSettingsActivity shareRimSettingsActivity)
	{
		activity = shareRimSettingsActivity;
	}

	@Override
	public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
	{
		if(i == 0)
		{
			CustomStorageDialogFragment dialogfragment = CustomStorageDialogFragment.newInstance(true);
			if(!activity.isFinishing())
				dialogfragment.show(activity.getSupportFragmentManager(), "customStorage");
			SharedPreferences sharedpreferences = activity.getSharedPreferences("ShareRIMPrefsFile", 0);
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putBoolean("com.teltario.sharerim.newfeature.storagelocation", true);
			// The flag is written even when the dialog was not shown. SettingsAdapter reads it
			// only in its constructor, so the icon changes the next time an adapter is built.
			editor.commit();
		} else
		if(1 == i && !activity.inspireHidden)
		{
			SharedPreferences sharedpreferences = activity.getSharedPreferences("ShareRIMPrefsFile", 0);
			Boolean inspireUs = Boolean.valueOf(sharedpreferences.getBoolean("inspireus", false));
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putBoolean("inspireus", !inspireUs.booleanValue());
			editor.apply();
			GlobalVariable globalvariable = (GlobalVariable)activity.getApplicationContext();
			ContentResolver contentresolver = activity.getApplicationContext().getContentResolver();
			boolean analyticsEnabled = false;
			int analyticsSetting = Settings.System.getInt(contentresolver, "asus_analytics", 0);
			if(analyticsSetting == 1)
				analyticsEnabled = true;
			globalvariable.analyticsManager.isAnalyticsEnabled = analyticsEnabled;
			// inspireUs holds the value from before the toggle, so this sets the flag to the new
			// state: turning the checkbox on enables analytics and turning it off disables it.
			// This replaces the value taken from the system setting just above.
			if(!inspireUs.booleanValue())
				((GlobalVariable)activity.getApplicationContext()).analyticsManager.isAnalyticsEnabled = true;
			else
				((GlobalVariable)activity.getApplicationContext()).analyticsManager.isAnalyticsEnabled = false;
			((GlobalVariable)activity.getApplicationContext()).analyticsManager.updateFlurryLogging();
			// Redraws the rows, so getView rereads "inspireus". apply() has already updated the
			// in-memory preferences, so the checkbox shows the new value.
			activity.settingsAdapter.notifyDataSetChanged();
		}
	}

}
