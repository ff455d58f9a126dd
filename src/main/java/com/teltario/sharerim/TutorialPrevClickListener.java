/*
 * Moves the pager one page back but never below 0, so pressing previous on the first page keeps it
 * there rather than asking for page -1.
 */
package com.teltario.sharerim;

import android.view.View;

final class TutorialPrevClickListener implements android.view.View.OnClickListener
{
	final ShareRimTutorialActivity activity;
	TutorialPrevClickListener(ShareRimTutorialActivity shareRimTutorialActivity)
	{
		this.activity = shareRimTutorialActivity;
	}

	@Override
	public final void onClick(View view)
	{
		int j = activity.getCurrentPage() - 1;
		int i;
		if(j < 0)
			i = 0;
		else
			i = j;
		activity.viewPager.setCurrentItem(i);
	}

}
