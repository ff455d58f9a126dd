/*
 * Writes true under SHARERIM_SHOW_TUTORIAL in the "com.teltario.sharerim.tutorial" preferences,
 * then finishes the tutorial activity. commit() writes synchronously, so the value is saved before
 * finish runs.
 */
package com.teltario.sharerim;

import android.content.SharedPreferences;
import android.view.View;

final class TutorialDoneClickListener implements android.view.View.OnClickListener
{
	final ShareRimTutorialActivity activity;

	TutorialDoneClickListener(ShareRimTutorialActivity shareRimTutorialActivity)
	{
		this.activity = shareRimTutorialActivity;
	}

	@Override
	public final void onClick(View view)
	{
		SharedPreferences sharedpreferences = activity.getSharedPreferences("com.teltario.sharerim.tutorial", 0);
		android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean("SHARERIM_SHOW_TUTORIAL", true);
		editor.commit();
		activity.finish();
	}

}
