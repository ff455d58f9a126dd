/*
 * Accepts dialog clicks and does nothing with them; the stored GlobalVariable is never read here.
 */
package com.teltario.sharerim;

import android.content.DialogInterface;

final class NoOpClickListener2 implements DialogInterface.OnClickListener {
   final GlobalVariable globals;

    NoOpClickListener2(GlobalVariable globals) {
      this.globals = globals;
   }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
   }
}
