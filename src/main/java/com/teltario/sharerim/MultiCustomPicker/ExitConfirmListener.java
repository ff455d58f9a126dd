/*
 * Handles the positive button of the exit dialog. It logs the confirmed exit, then logs a
 * back-button click, and then finishes the activity.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.DialogInterface;

import java.util.HashMap;

final class ExitConfirmListener implements DialogInterface.OnClickListener
{
    final PickerActivity activity;
    ExitConfirmListener(PickerActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        activity.sizeInfo = new HashMap<String, String>();
        activity.sizeInfo.put("Confirmed", "true");
        activity.globalVariable.logFlurryEventWithParams(String.format("PickerActivity - %s", "Show exit dialog"), activity.sizeInfo);
        
        // The map is replaced again rather than cleared, so the second event carries only the id
        // key and not Confirmed.
        activity.sizeInfo = new HashMap<String, String>();
        activity.sizeInfo.put("id", "press back btn");
        activity.globalVariable.logFlurryEventWithParams(String.format("PickerActivity - %s", "Click btn"), activity.sizeInfo);
        
        // Comes after both log calls, so both events are recorded before the activity starts
        // closing.
        activity.finish();
    }
}
