/*
 * Adapts Animation.AnimationListener to OnViewAnimationListener. Only the end of the animation is
 * forwarded, and it passes the view given at construction rather than the animation. Start and
 * repeat events are ignored.
 */
package com.teltario.sharerim.Utils;

import android.view.View;
import android.view.animation.Animation;

final class AnimationEndListener implements Animation.AnimationListener {

    final OnViewAnimationListener listener;
    final View view;

    AnimationEndListener(OnViewAnimationListener listener, View snapshotView) {
        this.listener = listener;
        this.view = snapshotView;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        listener.onViewAnimationFinished(view);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
