package com.teltario.sharerim.Utils;

import android.view.View;

/**
 * Receives the temporary snapshot added to the root, not the original view.
 */
public interface OnViewAnimationListener {

    /**
     * Called when a view animation is finished.
     */
    void onViewAnimationFinished(View view);
}
