/*
 * Handles the negative button of the exit dialog: it only records that the exit was not confirmed,
 * and the activity stays open.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.DialogInterface;

import java.util.HashMap;

final class ExitCancelListener implements DialogInterface.OnClickListener
{
    final PickerActivity activity;
    ExitCancelListener(PickerActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        // A new map replaces the activity's shared sizeInfo field, so no keys from an earlier
        // event carry into this one.
        activity.sizeInfo = new HashMap<String, String>();
        activity.sizeInfo.put("Confirmed", "false");
        activity.globalVariable.logFlurryEventWithParams(String.format("PickerActivity - %s", "Show exit dialog"), activity.sizeInfo);
    }
}
