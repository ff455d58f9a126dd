/*
 * Host activity callbacks for the rate-us dialog: one for the Rate now button, one for dismissal.
 */
package com.teltario.sharerim.Utils;

public abstract interface RateUsDialogListener {
    abstract void onRateNowClicked();

    abstract void onRateDismissed();
}
