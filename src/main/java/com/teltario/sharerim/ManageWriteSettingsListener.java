/*
 * On a dialog button press, opens the system screen where the user can let this package modify
 * system settings. The package is selected through a "package:" URI.
 */
package com.teltario.sharerim;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class ManageWriteSettingsListener implements android.content.DialogInterface.OnClickListener
{
	final GlobalVariable app;

	ManageWriteSettingsListener(GlobalVariable globalvariable)
	{
		this.app = globalvariable;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
		// 0x10000000 is FLAG_ACTIVITY_NEW_TASK. It is needed because the activity is started from
		// the Application context, not from an Activity.
		intent.addFlags(0x10000000);
		intent.setData(Uri.parse((new StringBuilder()).append("package:").append(app.getPackageName()).toString()));
		app.startActivity(intent);
	}

}
