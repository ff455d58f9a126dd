package com.teltario.sharerim.Utils;

import android.support.v4.view.ViewPager;
import android.support.v4.view.be;
import android.view.View;

import java.util.List;

/**
 * Pages are the given views in list order. The list is held by reference, so getCount follows
 * later changes to it.
 */
public final class ViewListPagerAdapter extends be {

    List<View> views;

    public ViewListPagerAdapter(final List<View> v) {
        views = v;
    }

    /**
     * Inserts the position's view at index 0 of the container and returns that view, so a(View,
     * Object) can compare by identity.
     */
    @Override
    public Object a(final View container, final int position) {
        ((ViewPager) container).addView(views.get(position), 0);
        return views.get(position);
    }

    @Override
    public boolean a(final View view, final Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public void b(final View container, final int position) {
        ((ViewPager) container).removeView(views.get(position));
    }

}
