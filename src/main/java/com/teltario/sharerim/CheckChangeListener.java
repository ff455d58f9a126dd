/*
 * Copies the state of the CTA dialog's remember checkbox into Main.ctaRemembered, which the accept
 * and decline handlers read before saving preferences.
 */
package com.teltario.sharerim;

import android.widget.CompoundButton;

final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
   final Main main;

    CheckChangeListener(Main main) {
      this.main = main;
   }

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
      this.main.ctaRemembered = isChecked;
   }
}
