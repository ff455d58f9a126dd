/*
 * Keeps a sliding tab strip in step with a ViewPager and relays each callback to the layout's
 * externalPageListener when one is set. During a scroll, onPageScrolled moves the indicator and
 * scrolls the strip by a fraction of the current tab's width. onPageSelected marks only the
 * matching child as selected and, when the pager is idle, snaps the indicator and scroll to that
 * page. scrollState carries the last state from onPageScrollStateChanged into onPageSelected.
 */
package com.teltario.sharerim.Utils;

import android.support.v4.view.ViewPager;
import android.view.View;

final class SlidingTabPageListener implements ViewPager.OnPageChangeListener {
    private int scrollState;
    final SlidingTabLayout tabLayout;

    private SlidingTabPageListener(final SlidingTabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    SlidingTabPageListener(final SlidingTabLayout tabLayout, final byte unused) {
        this(tabLayout);
    }

    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        final int tabCount = tabLayout.tabStrip.getChildCount();
        // For an out-of-range position the method returns here, so the external listener is not
        // called either.
        if (tabCount == 0 || position < 0 || position >= tabCount) {
            return;
        }

        tabLayout.tabStrip.setIndicatorPosition(position, positionOffset);

        final View selectedTitle = tabLayout.tabStrip.getChildAt(position);
        // With an offset of 0.5 on a 200-pixel tab, the strip scrolls 100 pixels past that tab's
        // start.
        final int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
        tabLayout.scrollToTab(position, extraOffset);

        if (tabLayout.externalPageListener != null) {
            tabLayout.externalPageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public final void onPageSelected(final int position) {
        // State 0 is ViewPager's idle state; during a drag or settle, onPageScrolled already
        // positions the indicator, so the snap is skipped.
        if (scrollState == 0) {
            tabLayout.tabStrip.setIndicatorPosition(position, 0);
            tabLayout.scrollToTab(position, 0);
        }

        for (int i = 0; i < tabLayout.tabStrip.getChildCount(); i++) {
            final View child = tabLayout.tabStrip.getChildAt(i);
            child.setSelected(position == i);
        }

        if (tabLayout.externalPageListener != null) {
            tabLayout.externalPageListener.onPageSelected(position);
        }
    }

    @Override
    public final void onPageScrollStateChanged(final int state) {
        scrollState = state;

        if (tabLayout.externalPageListener != null) {
            tabLayout.externalPageListener.onPageScrollStateChanged(state);
        }
    }
}
