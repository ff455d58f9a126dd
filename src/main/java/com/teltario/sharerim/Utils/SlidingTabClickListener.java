/*
 * Moves the layout's ViewPager to the index of the clicked view among tabStrip's children; a view
 * that is not one of those children changes nothing.
 */
package com.teltario.sharerim.Utils;

import android.view.View;

final class SlidingTabClickListener implements View.OnClickListener {
    final SlidingTabLayout tabLayout;

    private SlidingTabClickListener(final SlidingTabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    SlidingTabClickListener(final SlidingTabLayout tabLayout, final byte unused) {
        this(tabLayout);
    }

    @Override
    public final void onClick(final View v) {
        for (int i = 0; i < tabLayout.tabStrip.getChildCount(); i++) {
            if (v == tabLayout.tabStrip.getChildAt(i)) {
                tabLayout.viewPager.setCurrentItem(i);
                break;
            }
        }
    }
}
