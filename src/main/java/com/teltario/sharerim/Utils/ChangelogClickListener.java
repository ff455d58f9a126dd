/*
 * Click handler for ChangelogDialogFragment. It reports every click to the fragment's listener as
 * onAccept, whichever button was pressed, and does nothing while no listener is set.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;

final class ChangelogClickListener implements DialogInterface.OnClickListener {
    final ChangelogDialogFragment fragment;

    ChangelogClickListener(ChangelogDialogFragment fragment) {
    	this.fragment = fragment;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        if (fragment.listener != null) {
            fragment.listener.onAccept();
        }
    }
}
