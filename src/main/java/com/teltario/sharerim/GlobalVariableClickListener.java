package com.teltario.sharerim;

import android.app.Activity;
import android.content.DialogInterface;

final class GlobalVariableClickListener implements DialogInterface.OnClickListener {
   final GlobalVariable globals;
   final Activity activity;

    GlobalVariableClickListener(GlobalVariable globals, Activity activity) {
      this.globals = globals;
      this.activity = activity;
   }

    /**
     * Opens the location settings from the stored activity; the button
     * index is ignored.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
      this.globals.openLocationSettings(this.activity);
   }
}
