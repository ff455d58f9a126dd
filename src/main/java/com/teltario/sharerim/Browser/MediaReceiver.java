package com.teltario.sharerim.Browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// MediaReceiver will be called when receiver the broadcast from sdcard.
// it maybe insert or ejected from device.


final class MediaReceiver extends BroadcastReceiver
{
   final CustomFileBrowser browser;

   MediaReceiver(CustomFileBrowser browser) 
   {
      super();
	  this.browser = browser;
   }

   /**
    * Mount and unmount both reload the folder on screen through loader id 1, so storage lists
    * reflect the change.
    */
   public final void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
        
      if (action.compareTo(Intent.ACTION_MEDIA_MOUNTED) == 0)
      {
         this.browser.getSupportLoaderManager().restartLoader(1, null, this.browser);
      } 
      else if (action.compareTo(Intent.ACTION_MEDIA_UNMOUNTED) == 0)
      {
    	  this.browser.getSupportLoaderManager().restartLoader(1, null, this.browser);
      }
   }
}
