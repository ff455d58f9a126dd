/*
 * Handles the accept button of the CTA dialog shown by Main: it marks network use as allowed, logs
 * a "Main - Show CTA dialog" event with Confirmed=true, saves the choice when the remember box was
 * checked, enables analytics, sets tracking from a system setting and finally calls
 * Main.onCtaAccepted.
 */
package com.teltario.sharerim;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.HashMap;

final class AcceptCtaDialogListener implements DialogInterface.OnClickListener {
   final Main main;

    AcceptCtaDialogListener(Main main) {
      this.main = main;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Set first because the preference write below stores this field, so it must already be
      // true.
      this.main.ctaNetworkAllowed = true;
      this.main.analyticsParams = new HashMap<>();
      this.main.analyticsParams.put("Confirmed", "true");
      String format = "Main - %s";
      String dialogName = "Show CTA dialog";
      String eventName = String.format(format, dialogName);
      this.main.app.logFlurryEventWithParams(eventName, this.main.analyticsParams);
      // ctaRemembered comes from CheckChangeListener; when false, nothing is saved.
      if(this.main.ctaRemembered) {
         // apply writes asynchronously, and the two values go through separate edits.
         SharedPreferences prefs = this.main.getSharedPreferences("ShareRIMPrefsFile", 0);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putBoolean("cta.remember.settings", true).apply();
         prefs.edit().putBoolean("cta.use.network", this.main.ctaNetworkAllowed).apply();
      }

      ((GlobalVariable) this.main.getApplicationContext()).setAnalyticsEnabled(true, this.main.getApplicationContext());
      // Tracking follows the system-wide analytics setting
      boolean systemAnalytics = Settings.System.getInt(this.main.getApplicationContext().getContentResolver(), "asus_analytics", 0) == 1;

      ((GlobalVariable) this.main.getApplicationContext()).analyticsManager.isAnalyticsEnabled = systemAnalytics;
      this.main.onCtaAccepted();
   }
}
