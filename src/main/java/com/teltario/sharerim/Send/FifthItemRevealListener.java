/*
 * Each time a reveal animation ends, this listener shows its image. While no receiver is selected
 * and the ripple layout exists, it raises the image to the top of that layout and starts
 * photoAnimSet7 at once.
 */
package com.teltario.sharerim.Send;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

final class FifthItemRevealListener extends AnimatorListenerAdapter {
    final SendActivity activity;
    final ImageView view;

    FifthItemRevealListener(SendActivity activity, ImageView view) {
        super();
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        this.view.setVisibility(View.VISIBLE);
        // The animation can end after a receiver was picked or after the layout is cleared, so the
        // next animation starts only in the browsing state.
        if((!this.activity.receiverSelected) && (this.activity.rippleLayout != null)) {
            this.activity.rippleLayout.bringChildToFront(this.view);
            this.activity.rippleLayout.postInvalidate();
            this.activity.photoAnimSet7.setStartDelay(0);
            this.activity.photoAnimSet7.start();
        }
    }
}
