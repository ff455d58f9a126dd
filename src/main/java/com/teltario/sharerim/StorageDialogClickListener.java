/*
 * Dialog button handler that shows the custom storage-location dialog fragment under the tag
 * "customStorage". Nothing is shown when the activity is already finishing, so no fragment is
 * added to an activity on its way out.
 */
package com.teltario.sharerim;

import android.content.DialogInterface;

import com.teltario.sharerim.Utils.CustomStorageDialogFragment;

final class StorageDialogClickListener implements android.content.DialogInterface.OnClickListener
{
	final ShareRimSettingsActivity activity;
	StorageDialogClickListener( ShareRimSettingsActivity shareRimSettingsActivity)
	{
		activity = shareRimSettingsActivity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		CustomStorageDialogFragment dialogfragment = CustomStorageDialogFragment.newInstance(true);
		if(!activity.isFinishing())
			dialogfragment.show(activity.getSupportFragmentManager(), "customStorage");
	}
}
