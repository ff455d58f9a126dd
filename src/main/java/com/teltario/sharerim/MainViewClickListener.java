/*
 * Receives onSingleClick from the OneShotClickListener base class and forwards the clicked view
 * unchanged to Main.handleClick.
 */
package com.teltario.sharerim;

import android.view.View;

import com.teltario.sharerim.Views.OneShotClickListener;

final class MainViewClickListener extends OneShotClickListener {
   final Main main;

    MainViewClickListener(Main main) {
      this.main = main;
   }

   @Override
   public final void onSingleClick(View view) {
      this.main.handleClick(view);
   }
}
