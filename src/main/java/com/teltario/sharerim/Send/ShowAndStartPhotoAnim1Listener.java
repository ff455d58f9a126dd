/*
 * Chains the photo animation: when the watched animation ends, the photo view is made visible and
 * photoAnimSet1 restarts, with no check of receiver selection or the layout.
 */
package com.teltario.sharerim.Send;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

final class ShowAndStartPhotoAnim1Listener extends AnimatorListenerAdapter {
    private final SendActivity activity;
    private final ImageView view;

    ShowAndStartPhotoAnim1Listener(final SendActivity activity, final ImageView view) {
        super();
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        super.onAnimationEnd(animation);

        view.setVisibility(View.VISIBLE);

        // The start delay is reset to zero, so the restart follows the end with no gap.
        activity.photoAnimSet1.setStartDelay(0);
        activity.photoAnimSet1.start();
    }
}
