/*
 * Moves the pager one page forward but never past the last page. For example, with four layouts,
 * pressing next on page 3 stays on 3 instead of asking for 4.
 */
package com.teltario.sharerim;

import android.view.View;

final class TutorialNextClickListener implements android.view.View.OnClickListener
{
	final ShareRimTutorialActivity activity;
	TutorialNextClickListener(ShareRimTutorialActivity shareRimTutorialActivity)
	{
		this.activity = shareRimTutorialActivity;
	}

	@Override
	public final void onClick(View view)
	{
		int j = 1 + activity.getCurrentPage();
		int i;
		if(j > -1 + activity.pageLayouts.length)
			i = -1 + activity.pageLayouts.length;
		else
			i = j;
		activity.viewPager.setCurrentItem(i);
	}

}
