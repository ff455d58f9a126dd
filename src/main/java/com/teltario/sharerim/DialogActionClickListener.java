/*
 * Opens the app's permission settings through Main's app object whenever any button of the
 * attached dialog is pressed.
 */
package com.teltario.sharerim;

import android.content.DialogInterface;

final class DialogActionClickListener implements DialogInterface.OnClickListener {
   final Main main;

    DialogActionClickListener(Main main) {
      this.main = main;
   }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
      this.main.app.openAppPermissionSettings();
   }
}
