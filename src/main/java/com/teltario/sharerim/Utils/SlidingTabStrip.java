/*
 * Lays the tab views out in a row and paints a bar along the strip's bottom edge.
 * setIndicatorPosition stores the page and its offset and requests a redraw. onDraw then blends
 * the bar's edges between that tab and the next.
 */
package com.teltario.sharerim.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside SlidingTabLayout. It draws the indicator under the selected tab,
 * moved part way to the next tab by the pager's scroll offset.
 */
class SlidingTabStrip extends LinearLayout {
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // A LinearLayout skips onDraw by default; without this line the indicator is never
        // painted.
        setWillNotDraw(false);
        // The bar is 3 dp high, which is 9 px at density 3.0.
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        indicatorPaint.setColor(0xFF33B5E5);
    }

    void setIndicatorPosition(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        View selectedTitle = getChildAt(selectedPosition);
        if (selectedTitle == null) {
            // If the position has no tab, for example when the strip is empty, nothing is drawn.
            return;
        }
        int left = selectedTitle.getLeft();
        int right = selectedTitle.getRight();
        View nextTitle = getChildAt(selectedPosition + 1);
        // At offset 0, or on the last tab, the bar covers exactly the selected tab.
        if (selectionOffset > 0f && nextTitle != null) {
            // For example, at offset 0.25 with a left edge of 0 and a next left edge of 200, left
            // becomes 50; rights of 100 and 300 give 150.
            left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
            right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
        }
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
