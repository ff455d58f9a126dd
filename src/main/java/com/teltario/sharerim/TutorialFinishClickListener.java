/*
 * Does the same as the done button: it stores true under SHARERIM_SHOW_TUTORIAL with a blocking
 * commit and only then finishes the tutorial activity.
 */
package com.teltario.sharerim;

import android.content.SharedPreferences;
import android.view.View;

final class TutorialFinishClickListener implements android.view.View.OnClickListener
{
	final ShareRimTutorialActivity activity;
	TutorialFinishClickListener(ShareRimTutorialActivity shareRimTutorialActivity)
	{
		activity = shareRimTutorialActivity;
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
