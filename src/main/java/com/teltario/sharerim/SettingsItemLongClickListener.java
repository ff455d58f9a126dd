/*
 * Logs every long press on a settings row and returns false, so the long press is reported as not
 * consumed and nothing else happens here.
 */
package com.teltario.sharerim;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

final class SettingsItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
	final ShareRimSettingsActivity activity;
	SettingsItemLongClickListener(ShareRimSettingsActivity shareRimSettingsActivity)
	{
		activity = shareRimSettingsActivity;
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> adapterview, View view, final int position, long id)
	{
		Log.d("SettingsActivity", "setOnItemLongClickListener()");
		return false;
	}

}
