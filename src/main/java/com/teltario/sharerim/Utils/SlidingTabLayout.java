/*
 * Puts one centred, padded TextView per adapter page into a SlidingTabStrip and keeps that strip
 * tied to a ViewPager. setViewPager clears the strip, sets a SlidingTabPageListener on the pager
 * and then refills the strip, and all the tabs share one SlidingTabClickListener. scrollToTab and
 * the strip's setIndicatorPosition move the view and the underline.
 */
package com.teltario.sharerim.Utils;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tab titles taken from the pager adapter's page titles, with an indicator under the
 * current page. Calling setViewPager again rebuilds the titles.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * This is the only child of the scroll view; tabs are added in page order, so child i is page
     * i.
     */
    final SlidingTabStrip tabStrip;
    ViewPager viewPager;
    /**
     * This is only stored here; setViewPager does not pass it to the pager.
     */
    ViewPager.OnPageChangeListener externalPageListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // When the tabs together are narrower than the view, this stretches the strip to full
        // width so the weight-1 tabs share the spare space.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        externalPageListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // The strip is cleared even when viewPager is null, so tabs from an earlier pager never
        // stay.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // set, not add, so that calling setViewPager again does not stack listeners
            viewPager.setOnPageChangeListener(new SlidingTabPageListener(this, (byte) 0));
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // The pager must already have an adapter; with a null adapter, getCount fails.
        PagerAdapter adapter = viewPager.getAdapter();
        View.OnClickListener tabClickListener = new SlidingTabClickListener(this, (byte) 0);
        // This is 12 dp in pixels: at density 2.0 it gives 24 px on each side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(padding, 0, padding, 0);
            tabView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            tabView.setSelected(i == viewPager.getCurrentItem());
            // With zero-based WRAP_CONTENT widths and weight 1, the tabs split any leftover width
            // equally.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        tabStrip.setIndicatorPosition(viewPager.getCurrentItem(), 0);
    }

    void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Nothing happens for an index with no tab. For example, a tab whose left edge is 300
            // with offset 40 scrolls to x = 340.
            scrollTo(selectedChild.getLeft() + positionOffset, 0);
        }
    }
}
