/*
 * Finishes the Main activity on a dialog button press, whatever which holds, just as
 * ExitClickListener does.
 */
package com.teltario.sharerim;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {
   final Main main;

    FinishClickListener(Main main) {
      this.main = main;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.main.finish();
   }
}
