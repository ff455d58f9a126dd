/*
 * When the popup it is attached to closes, by any means, resets Main.clickHandler.
 */
package com.teltario.sharerim;

import android.widget.PopupWindow;

final class PopupDismissListener implements PopupWindow.OnDismissListener {
   final Main main;

    PopupDismissListener(Main main) {
      this.main = main;
   }

   @Override
   public final void onDismiss() {
      this.main.clickHandler.reset();
   }
}
