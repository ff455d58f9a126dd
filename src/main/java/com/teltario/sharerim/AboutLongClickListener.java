/*
 * Logs each long press on an about list row and returns false, so the event is reported as not
 * consumed.
 */
package com.teltario.sharerim;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

final class AboutLongClickListener implements AdapterView.OnItemLongClickListener {
   final ShareRimAboutActivity activity;

    AboutLongClickListener(ShareRimAboutActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      Log.d("AboutActivity", "setOnItemLongClickListener()");
      return false;
   }
}
