/*
 * Does nothing on click; the AlertDialog still closes itself after a button press, so the
 * warning's no answer only dismisses it.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    final CustomStorageDialogFragment fragment;

    NoOpClickListener(CustomStorageDialogFragment customStorageDialogF) {
    	fragment = customStorageDialogF;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
