/*
 * Chains the photo animation: when the watched animation ends, the view becomes visible and
 * photoAnimSet3 is restarted unconditionally.
 */
package com.teltario.sharerim.Send;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

final class ShowAndStartPhotoAnim3Listener extends AnimatorListenerAdapter {
    private final SendActivity activity;
    private final ImageView view;

    ShowAndStartPhotoAnim3Listener(final SendActivity activity, final ImageView view) {
        super();
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        super.onAnimationEnd(animation);

        view.setVisibility(View.VISIBLE);

        // The start delay is zeroed, so the restarted set runs immediately after the previous one
        // ends.
        activity.photoAnimSet3.setStartDelay(0);
        activity.photoAnimSet3.start();
    }
}
