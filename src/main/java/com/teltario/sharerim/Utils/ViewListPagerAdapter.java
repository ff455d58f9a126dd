/*
 * Pages a fixed list of views in a ViewPager: the count is the list size, each page object is the
 * view itself, and destroyItem removes that view from the pager again. The list is stored by
 * reference, not copied.
 */
package com.teltario.sharerim.Utils;

import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class ViewListPagerAdapter extends PagerAdapter {

    List<View> views;

    public ViewListPagerAdapter(final List<View> v) {
        views = v;
    }

    /**
     * Inserts the position's view at index 0 of the container and returns that view, so
     * isViewFromObject can compare by identity.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        ((ViewPager) container).addView(views.get(position), 0);
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    /**
     * Looks the view up by position instead of using object; both are the same view because
     * instantiateItem returns it.
     */
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

}
