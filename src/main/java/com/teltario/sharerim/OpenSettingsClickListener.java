/*
 * On any dialog button press, starts the settings activity from the stored activity with the
 * openCustomDialog extra set to true.
 */
package com.teltario.sharerim;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
   final GlobalVariable globals;
   final Activity activity;

   OpenSettingsClickListener(GlobalVariable globals, Activity activity) {
      this.globals = globals;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      Intent intent = new Intent();
      intent.putExtra("openCustomDialog", true);
      intent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.ShareRimSettingsActivity");
      // Starting from an activity rather than the application context avoids needing
      // FLAG_ACTIVITY_NEW_TASK; globals is not used in this handler.
      Activity target = this.activity;
      target.startActivity(intent);
   }
}
