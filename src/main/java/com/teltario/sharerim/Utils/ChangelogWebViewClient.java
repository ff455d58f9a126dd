/*
 * Page-load client that holds the changelog dialog fragment it was built with; its only override,
 * onPageFinished, passes straight to WebViewClient.
 */
package com.teltario.sharerim.Utils;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ChangelogWebViewClient extends WebViewClient {
    final ChangelogDialogFragment fragment;

    ChangelogWebViewClient(final ChangelogDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
    }
}
