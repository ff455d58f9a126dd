/*
 * Shows a "what's new" or "about" dialog built from the fragment's arguments. newInstance stores
 * the text, title, about flag and display style. onCreateDialog reads them back and fills either a
 * WebView, with a JavaScript bridge, or a plain TextView, then picks the title. The host activity
 * must implement ChangelogListener. It is captured in onAttach and receives the reject, close and
 * link callbacks. Every dismissal while attached sets a flag in shared preferences.
 */
package com.teltario.sharerim.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.teltario.sharerim.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class ChangelogDialogFragment extends DialogFragment {
    /**
     * Holds the host activity, set in onAttach and null before that. It is read by onCancel and by
     * the JavaScript bridge.
     */
    ChangelogListener listener;

    public ChangelogDialogFragment() {
        super();
    }

    /**
     * The about flag is always false here and the style is always WEBVIEW, so dialogs made this
     * way take the WebView and "what's new" branches.
     */
    public static ChangelogDialogFragment newInstance(String description, String title) {
        ChangelogDialogFragment fragment = new ChangelogDialogFragment();
        Bundle args = new Bundle();
        args.putString("DESCRIPTION", description);
        args.putBoolean("SHOWABOUT", false);
        args.putString("TITLE", title);
        args.putString("", "WEBVIEW");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement ChangelogListener fails at attach time with a message
            // that includes the activity's toString.
            this.listener = ((ChangelogListener)activity);
            return;
        }
        catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        String title;
        final boolean showAbout = this.getArguments().getBoolean("SHOWABOUT");
        String atitle = this.getArguments().getString("TITLE");
        String message = this.getArguments().getString("DESCRIPTION");
        // This reads the same key under which newInstance stores the style.
        String style = this.getArguments().getString("");
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.webview_dialog, null);
        TextView tv = (TextView)view.findViewById(R.id.changelogtv);
        TextView app_name = (TextView)view.findViewById(R.id.app_name);
        if("WEBVIEW".equals(style)) {
            tv.setVisibility(View.GONE);
            WebView wv = (WebView)view.findViewById(R.id.changelogwv);
            wv.setVisibility(View.VISIBLE);
            // JavaScript is enabled so the HTML can call the downloadpc and share methods of the
            // object registered as "jsinterface". The text is loaded as HTML with no base URL.
            wv.getSettings().setJavaScriptEnabled(true);
            wv.addJavascriptInterface(new JavaScriptInterface(this), "jsinterface");
            wv.setBackgroundColor(-1);
            wv.setWebViewClient(new ChangelogWebViewClient(this));
            wv.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null);
        } else {
            tv.setVisibility(View.VISIBLE);
            ((WebView)view.findViewById(R.id.changelogwv)).setVisibility(View.GONE);
            tv.setText(message);
            // Only for the Persian locale, the app name line is replaced with the "about" string
            // followed by a fixed suffix.
            if(Locale.getDefault().getLanguage().equals("fa")) {
                app_name.setText(this.getActivity().getResources().getString(R.string.about) + " " + "2131296548");
            }
        }

        View divider = view.findViewById(R.id.whats_new_label);
        if(showAbout) {
            title = this.getActivity().getResources().getString(R.string.about);
            PackageInfo pi = null;
            try {
                pi = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
            }
            catch(PackageManager.NameNotFoundException e) {
                // If the app's own package cannot be found, the error is only logged, pi stays
                // null, and the version line below is hidden.
                e.printStackTrace();
            }

            TextView app_version = (TextView)view.findViewById(R.id.app_version);
            if(pi != null && pi.versionName != null) {
                app_version.setVisibility(View.VISIBLE);
                app_version.setText(this.getActivity().getString(R.string.version_text) + " " + pi.versionName);
            } else {
                // INVISIBLE, unlike GONE, keeps the version line's space in the layout.
                app_version.setVisibility(View.INVISIBLE);
            }

            divider.setVisibility(View.VISIBLE);
        } else {
            // A missing title argument falls back to the whats_new_label string. This branch also
            // hides the app snippet and the divider label.
            title = (atitle != null) ? new String(atitle) : this.getActivity().getResources().getString(R.string.whats_new_label);
            view.findViewById(R.id.app_snippet).setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.ShareLinkAlertDialogTheme);
        // Because the dialog is cancelable, back or a tap outside cancels it, which reaches
        // onCancel and listener.onReject().
        builder.setTitle(title).setView(view).setCancelable(true).setPositiveButton(this.getActivity().getResources().getString(R.string.ok), new ChangelogClickListener(this));
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(17);
        return dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // After detach getActivity() returns null, so the preference write is skipped. The
        // "inspireus" flag is set on every dismissal, whichever button closed the dialog.
        if(this.getActivity() != null) {
            SharedPreferences sharedprefs = this.getActivity().getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedprefs.edit();
            editor.putBoolean("inspireus", true);
            editor.apply();
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(this.listener != null) {
            this.listener.onReject();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if(dialog != null) {
            // This looks up the platform's title divider by name. If the platform has no such
            // view, the lookup yields nothing and the color is left alone.
            int dividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
            View divider = dialog.findViewById(dividerId);
            if(divider != null) {
                divider.setBackgroundColor(this.getResources().getColor(R.color.app_bg));
            }
        }
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        // Pending transactions are run first, so a dialog whose show is still queued under the
        // same tag is found and not added twice.
        manager.executePendingTransactions();
        if(manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    /**
     * Bridge object exposed to the page. It holds the fragment weakly so the WebView does not keep
     * a dismissed fragment alive. Calls made after the fragment is collected, or before a listener
     * is set, do nothing. WebView invokes these methods off the main thread, so the listener
     * callbacks run there too.
     */
    static final class JavaScriptInterface {
        WeakReference<ChangelogDialogFragment> fragmentRef;

        JavaScriptInterface(ChangelogDialogFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
        }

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
}
