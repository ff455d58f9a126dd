/*
 * Handles the decline button of the CTA dialog: analytics stays on while tracking is switched off
 * and Flurry logging refreshed, network use is marked disallowed, a "Main - Show CTA dialog" event
 * with Confirmed=false is logged, the choice is saved when remembered, and Main finishes.
 */
package com.teltario.sharerim;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.HashMap;

final class ConfirmCtaDialogListener implements DialogInterface.OnClickListener {
   final Main main;

    ConfirmCtaDialogListener(Main main) {
      this.main = main;
   }

   /**
    * Decline path: analytics stays enabled but tracking is switched off before updateFlurryLogging, so
    * this order must hold.
    */
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      ((GlobalVariable) this.main.getApplicationContext()).setAnalyticsEnabled(true, this.main.getApplicationContext());
      ((GlobalVariable) this.main.getApplicationContext()).analyticsManager.isAnalyticsEnabled = false;
      GlobalVariable globals = (GlobalVariable)this.main.getApplicationContext();
      globals.analyticsManager.updateFlurryLogging();
      this.main.ctaNetworkAllowed = false;
      this.main.analyticsParams = new HashMap<>();
      this.main.analyticsParams.put("Confirmed", "false");
      String format = "Main - %s";
      String dialogName = "Show CTA dialog";
      String eventName = String.format(format, dialogName);
      this.main.app.logFlurryEventWithParams(eventName, this.main.analyticsParams);
      if(this.main.ctaRemembered) {
         SharedPreferences prefs = this.main.getSharedPreferences("ShareRIMPrefsFile", 0);
         SharedPreferences.Editor editor = prefs.edit();
         // Unlike the accept path, commit writes synchronously, so both values are stored before
         // finish closes the activity.
         editor.putBoolean("cta.remember.settings", true).commit();
         prefs.edit().putBoolean("cta.use.network", this.main.ctaNetworkAllowed).commit();
      }

      // Declining closes Main instead of calling onCtaAccepted.
      this.main.finish();
   }
}
