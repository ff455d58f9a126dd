/*
 * A Scroller with a decelerating curve that makes every scroll last 300 ms, whatever duration the
 * caller requests.
 */
package com.teltario.sharerim.Utils;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

public final class PagerScroller extends Scroller
{
	final MyViewPager viewPager;

	public PagerScroller(final MyViewPager viewPager, final Context context) {
		// DecelerateInterpolator starts fast and slows toward the end of each scroll.
		super(context, new DecelerateInterpolator() );
		this.viewPager = viewPager;
	}

	@Override
	public final void startScroll(final int startX, final int startY, final int dx, final int dy, final int duration) {
		super.startScroll(startX, startY, dx, dy, 300);
	}
}
