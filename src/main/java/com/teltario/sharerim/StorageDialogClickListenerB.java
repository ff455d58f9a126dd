/*
 * Shows the storage-location dialog fragment, tagged "customStorage", when a dialog button is
 * pressed. It does the same as StorageDialogClickListener and likewise shows nothing once the
 * activity is finishing.
 */
package com.teltario.sharerim;

import android.content.DialogInterface;

import com.teltario.sharerim.Utils.CustomStorageDialogFragment;

final class StorageDialogClickListenerB implements DialogInterface.OnClickListener
{
	final ShareRimSettingsActivity activity;
	StorageDialogClickListenerB( ShareRimSettingsActivity shareRimSettingsActivity)
	{
		activity = shareRimSettingsActivity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		CustomStorageDialogFragment customstoragedialogfragment = CustomStorageDialogFragment.newInstance(true);
		if(!activity.isFinishing())
			customstoragedialogfragment.show(activity.getSupportFragmentManager(), "customStorage");
	}
}
