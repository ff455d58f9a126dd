package com.teltario.sharerim.Utils;

import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

final class ChangelogDialogFragment$JavaScriptInterface {
    /**
     * Held weakly so the WebView's bridge object does not keep a dismissed fragment alive. Calls
     * are dropped once it has been collected.
     */
    WeakReference<ChangelogDialogFragment> fragmentRef;

    ChangelogDialogFragment$JavaScriptInterface(ChangelogDialogFragment fragment) {
        super();
        this.fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Invoked from page JavaScript; only methods annotated this way are reachable from it.
     */
    @JavascriptInterface
    public final void downloadpc() {
        ChangelogDialogFragment fragment = this.fragmentRef.get();
        if(fragment != null && fragment.listener != null) {
            fragment.listener.onClose();
        }
    }

    @JavascriptInterface
    public final void share() {
        ChangelogDialogFragment fragment = this.fragmentRef.get();
        if(fragment != null && fragment.listener != null) {
            fragment.listener.onLinkClicked();
        }
    }
}
