/*
 * Maps taps on the rows of the about screen's list to actions: row 0 opens the tutorial screen,
 * rows 1 and 2 open the same template activity with different infoType extras, rows 3 and 4 open
 * web pages, and row 5 rotates the latest log before a final SDK call. Any other position does
 * nothing.
 */
package com.teltario.sharerim;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.teltario.sharerim.Utils.LogFileUtils;
import com.teltario.sharerim.Utils.ShareUtils;

/**
 * Holds the about activity, which starts each screen and supplies strings and the application
 * context.
 */
final class AboutItemClickListener implements AdapterView.OnItemClickListener {
   final ShareRimAboutActivity activity;

    AboutItemClickListener(ShareRimAboutActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Explicit intents name package and class as strings, so renaming either activity makes
      // startActivity throw ActivityNotFoundException.
      if(position == 0) {
         Intent tutorialIntent = new Intent();
         tutorialIntent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.ShareRimTutorialActivity");
         this.activity.startActivity(tutorialIntent);
      } else if(1 == position) {
         Intent eulaIntent = new Intent();
         eulaIntent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.ShareRimEULATemplActivity");
         // Rows 1 and 2 target the same activity; only infoType (0 here, 1 for row 2) differs
         // between the two intents.
         eulaIntent.putExtra("infoType", 0);
         this.activity.startActivity(eulaIntent);
      } else if(2 == position) {
         Intent infoIntent = new Intent();
         infoIntent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.ShareRimEULATemplActivity");
         infoIntent.putExtra("infoType", 1);
         this.activity.startActivity(infoIntent);
      } else if(3 == position) {
         // Positions 3 and 4 open a URL from string resources in whatever app handles ACTION_VIEW
         // for it; with no such app nothing opens.
         ShareRimAboutActivity about = this.activity;
         int urlRes = R.string.privacy_policy_url;
         String url = about.getString(urlRes);
         ShareUtils.openLink(this.activity, url);
      } else if(4 == position) {
         ShareRimAboutActivity about = this.activity;
         int urlRes = R.string.terms_of_service_url;
         String url = about.getString(urlRes);
         ShareUtils.openLink(this.activity, url);
      } else if(5 == position) {
         // The cast requires the application object to be a GlobalVariable, otherwise
         // ClassCastException; the log is rotated before the next call runs.
         LogFileUtils.rotateLatestLog((GlobalVariable) this.activity.getApplicationContext());
         Context appContext = this.activity.getApplicationContext();
         com.uservoice.uservoicesdk.n.D(appContext);
      }
   }
}
