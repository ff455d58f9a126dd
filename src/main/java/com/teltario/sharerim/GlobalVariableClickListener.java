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
     * Passes the stored application object and activity to GlobalVariable.access$2900; the button
     * index is ignored.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
      GlobalVariable.access$2900(this.globals, this.activity);
   }
}
