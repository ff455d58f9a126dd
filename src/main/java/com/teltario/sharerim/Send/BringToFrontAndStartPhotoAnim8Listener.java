/*
 * Chains the photo animation. When the watched animation ends, the photo view becomes visible and
 * photoAnimSet8 restarts with no delay, raised above its siblings in the ripple layout.
 */
package com.teltario.sharerim.Send;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

final class BringToFrontAndStartPhotoAnim8Listener extends AnimatorListenerAdapter {
    private final SendActivity activity;
    private final ImageView view;

    BringToFrontAndStartPhotoAnim8Listener(final SendActivity activity, final ImageView view) {
        super();
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        super.onAnimationEnd(animation);

        view.setVisibility(View.VISIBLE);

        // A selected receiver or a missing ripple layout stops the chain, leaving the view shown
        // but not raised or animated.
        if (!activity.receiverSelected && activity.rippleLayout != null) {
            activity.rippleLayout.bringChildToFront(view);
            activity.rippleLayout.postInvalidate();

            activity.photoAnimSet8.setStartDelay(0);
            activity.photoAnimSet8.start();
        }
    }
}
