/*
 * Chains the photo animation. When the animation it listens to ends, the photo view is made
 * visible and photoAnimSet1 restarts at once above the other children of the ripple layout.
 */
package com.teltario.sharerim.Send;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

final class BringToFrontAndStartPhotoAnim1Listener extends AnimatorListenerAdapter {
    private final SendActivity activity;
    private final ImageView view;

    BringToFrontAndStartPhotoAnim1Listener(final SendActivity activity, final ImageView view) {
        super();
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        super.onAnimationEnd(animation);

        view.setVisibility(View.VISIBLE);

        // Once a receiver is selected, or when there is no ripple layout, the view is only shown
        // and the chain stops here.
        if (!activity.receiverSelected && activity.rippleLayout != null) {
            activity.rippleLayout.bringChildToFront(view);
            activity.rippleLayout.postInvalidate();

            activity.photoAnimSet1.setStartDelay(0);
            activity.photoAnimSet1.start();
        }
    }
}
