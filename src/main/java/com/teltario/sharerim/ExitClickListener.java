/*
 * Closes Main when any button of the dialog it is attached to is pressed; the button index is
 * ignored.
 */
package com.teltario.sharerim;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
   final Main main;

    ExitClickListener(Main main) {
      this.main = main;
   }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
      this.main.finish();
   }
}
