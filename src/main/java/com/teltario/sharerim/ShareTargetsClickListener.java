/*
 * On a dialog button press, copies ConstantValue.PERMISSIONS into a fresh list and asks the app
 * object to request those still needed for Main.
 */
package com.teltario.sharerim;

import android.content.DialogInterface;

import com.teltario.sharerim.DataStructure.ConstantValue;

import java.util.ArrayList;
import java.util.Arrays;

final class ShareTargetsClickListener implements DialogInterface.OnClickListener {
   final Main main;

    ShareTargetsClickListener(Main main) {
      this.main = main;
   }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
      // Arrays.asList is a fixed-size view of the array; the ArrayList copy can be changed without
      // touching the constant.
      ArrayList permissions = new ArrayList(Arrays.asList(ConstantValue.PERMISSIONS));
      this.main.app.requestPermissionsIfNeeded(this.main, permissions);
   }
}
