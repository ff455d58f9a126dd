/*
 * Callback pair reporting completion through onFinished and boolean state changes through
 * onStateChanged.
 */
package com.teltario.sharerim;

public interface StatusCallback {
    void onFinished();

    void onStateChanged(boolean state);
}
