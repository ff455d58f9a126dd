/*
 * Finishes the tutorial on key code 4 (KEYCODE_BACK) and reports the event consumed; every other
 * key returns false. The key action is not checked, so this runs on both key down and key up.
 */
package com.teltario.sharerim;

import android.view.KeyEvent;
import android.view.View;

final class TutorialKeyListener implements android.view.View.OnKeyListener
{
	final ShareRimTutorialActivity activity;


	TutorialKeyListener(ShareRimTutorialActivity shareRimTutorialActivity)
	{
		this.activity = shareRimTutorialActivity;
	}

	@Override
	public final boolean onKey(View view, int i, KeyEvent keyevent)
	{
		boolean flag = false;
		if(i == 4)
		{
			activity.finish();
			flag = true;
		}
		return flag;
	}

}
