/*
 * Passes each page the ViewPager selects to the SAF tutorial activity's updateProgressIndicator;
 * scroll progress and scroll state changes are ignored.
 */
package com.teltario.sharerim.Utils;

import android.support.v4.view.ViewPager;

final class SafTutorialPageListener implements ViewPager.OnPageChangeListener {
    final SafTutorialActivity activity;

    SafTutorialPageListener(final SafTutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {}

    @Override
    public final void onPageSelected(final int page) {
        activity.updateProgressIndicator(page);
    }

    @Override
    public final void onPageScrollStateChanged(final int state) {}
}
