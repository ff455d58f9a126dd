/*
 * LinearLayout that implements Checkable by handing every call to a RadioButton found among its
 * direct children. The checked state is stored only in that button, so a list in choice mode can
 * check whole rows.
 */
package com.teltario.sharerim.Utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class CheckableLinerLayout extends LinearLayout implements Checkable {
    /**
     * Found once in onFinishInflate. If there are several RadioButton children, the last one wins.
     * When there is none this stays null, isChecked returns false, and setChecked and toggle do
     * nothing.
     */
    RadioButton checkedButton;

    public CheckableLinerLayout(Context context) {
        super(context);
    }

    public CheckableLinerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(value=21) public CheckableLinerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean isChecked() {
        return this.checkedButton != null ? this.checkedButton.isChecked() : false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int childCount = this.getChildCount();
        // Only direct children present at inflation are scanned. Radio buttons nested deeper, or
        // added later, are never picked up.
        for(int i = 0; i < childCount; ++i) {
            View child = this.getChildAt(i);
            if((child instanceof RadioButton)) {
                this.checkedButton = (RadioButton)child;
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if(this.checkedButton != null) {
            this.checkedButton.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if(this.checkedButton != null) {
            this.checkedButton.toggle();
        }
    }
}
