/*
 * Spinner whose setSelection overloads always call the item-selected listener themselves after
 * selecting. This reports a selection even when the position did not change, a case a plain
 * Spinner does not report.
 */
package com.teltario.sharerim.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Spinner;

public class MySpinner extends Spinner {
    /**
     * Log tag holding the class's simple name, set in each constructor.
     */
    private final String TAG;

    public MySpinner(Context context) {
        super(context);
        this.TAG = MySpinner.class.getSimpleName();
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.TAG = MySpinner.class.getSimpleName();
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.TAG = MySpinner.class.getSimpleName();
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // With no listener set, the call is logged and skipped. An exception thrown
        // inside the listener reaches the caller.
        if (this.getOnItemSelectedListener() != null) {
            // The listener is called synchronously with the new position. When the position did
            // change, the Spinner may also notify through its own path, so a listener can see the
            // same selection more than once.
            this.getOnItemSelectedListener().onItemSelected(this, this.getSelectedView(), position, this.getSelectedItemId());
        }
        else {
            Log.w(this.TAG, "NullPointerException at Myspinner.setSelection");
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Same behavior as the one-argument overload, with the animate flag passed to the Spinner.
        super.setSelection(position, animate);
        if (this.getOnItemSelectedListener() != null) {
            this.getOnItemSelectedListener().onItemSelected(this, this.getSelectedView(), position, this.getSelectedItemId());
        }
        else {
            Log.w(this.TAG, "NullPointerException at Myspinner.setSelection");
        }
    }
}
