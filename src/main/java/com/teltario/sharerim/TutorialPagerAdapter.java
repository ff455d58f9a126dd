/*
 * Serves a fixed list of prebuilt page views to the tutorial's ViewPager. instantiateItem adds the
 * view at a position to the container and returns that same view as its key, so isViewFromObject
 * is a simple identity check.
 */
package com.teltario.sharerim;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

final class TutorialPagerAdapter extends PagerAdapter
{
	final ShareRimTutorialActivity activity;
	private List<View> pageViews;

	public TutorialPagerAdapter(ShareRimTutorialActivity shareRimTutorialActivity, List<View> list)
	{
		activity = shareRimTutorialActivity;
		pageViews = list;
	}

	@Override
	public final Object instantiateItem(ViewGroup viewgroup, int i)
	{
		viewgroup.addView((View)pageViews.get(i));
		return pageViews.get(i);
	}

	@Override
	public final void destroyItem(ViewGroup viewgroup, int i, Object obj)
	{
		viewgroup.removeView((View)pageViews.get(i));
	}

	@Override
	public final boolean isViewFromObject(View view, Object obj)
	{
		return view == obj;
	}

	/**
	 * Detaches this adapter from the pager first, then empties the page list it served.
	 */
	public final void destroy()
	{
		activity.viewPager.setAdapter(null);
		pageViews.removeAll(pageViews);
	}

	@Override
	public final int getItemPosition(Object obj)
	{
		// -2 is PagerAdapter.POSITION_NONE, which tells the pager to drop a view no longer in the
		// list. Otherwise the view's current index is returned.
		int i = pageViews.indexOf(obj);
		if(i == -1)
			i = -2;
		return i;
	}

	@Override
	public final int getCount()
	{
		return pageViews.size();
	}


}
