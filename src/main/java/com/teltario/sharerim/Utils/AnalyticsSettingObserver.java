/*
 * Keeps analytics logging in step with a system setting. onChange reads the setting as an integer,
 * treats only the value 1 as enabled, stores that in isAnalyticsEnabled and then calls
 * updateFlurryLogging, which switches Flurry logging on or off and tells the application object.
 * setObserving counts its callers, so the observer is registered with the content resolver on the
 * first start and unregistered when the count returns to zero. The context is held weakly, so once
 * it has been collected, onChange does nothing.
 */
package com.teltario.sharerim.Utils;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.teltario.sharerim.GlobalVariable;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

public final class AnalyticsSettingObserver extends ContentObserver{
    /**
     * Held weakly so the observer does not keep the context alive. updateFlurryLogging casts it to
     * GlobalVariable, so the context passed in must be that application class or the cast throws.
     */
    private WeakReference<Context> contextRef;
    /**
     * Counts setObserving(true) calls not yet matched by a setObserving(false). The synchronized
     * method guards it.
     */
    private int observerCount;
    public boolean isAnalyticsEnabled = false;
    public final String flurryApiKey = "YOUR_FLURRY_API_KEY";
    
    public AnalyticsSettingObserver(Handler handler, Context context) {
        super(handler);
        contextRef = new WeakReference<Context>(context);
        observerCount = 0;
    }
    
    public synchronized void setObserving(boolean observe, Context context) {
        if (observe) {
            // Only the first caller registers, so the same observer is not added to the resolver
            // twice.
            if (observerCount == 0) {
                context.getApplicationContext().getContentResolver().
                registerContentObserver(Settings.System.getUriFor("asus_analytics"),false, this);
            }
            observerCount++;
          } else {
              if (observerCount > 0) {
                  observerCount--;
              }
              // Unregisters only after the last matching stop. For example, two starts and then
              // one stop leave the count at 1, and the observer stays registered.
              if (observerCount == 0) {
                  context.getContentResolver().unregisterContentObserver(this);
              }
          }
    }
    
    public final void updateFlurryLogging() {
        Context context = contextRef.get();
        // Logging turns on only when the setting is enabled and ShareUtils2.enabled is false. If
        // either condition fails, the else branch runs.
        if (isAnalyticsEnabled && !ShareUtils2.enabled) {
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogEvents(true);
            if (context != null) {
                ((GlobalVariable) context).initAnalytics(true);
            }
            Log.d("InspireAsusObserver", "init flurry logeable: true");
            // Flurry is initialised only on this branch. The else branch only turns logging off
            // and tells the application object.
            FlurryAgent.init(contextRef.get(), flurryApiKey);
          } else {
              FlurryAgent.setLogEnabled(false);
              FlurryAgent.setLogEvents(false);
              if (context != null) {
                  ((GlobalVariable) context).initAnalytics(false);
              }
              Log.d("InspireAsusObserver", "init flurry logeable: false");
          }
    }

    @Override
    public final void onChange(boolean selfChange) {
        if (contextRef != null) {
            Context context = contextRef.get();
            if (context != null) {
                int enabled = Settings.System.getInt(context.getContentResolver(),"asus_analytics", 0);
                // A missing setting reads as the default 0, so it counts as disabled, as does any
                // stored value other than 1.
                isAnalyticsEnabled = enabled == 1;
                Log.d("InspireAsusEnabled", "InspireAsusEnabled = " + isAnalyticsEnabled );
                updateFlurryLogging();
            }
        }
           
    }
}
