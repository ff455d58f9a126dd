/*
 * Dialog click handler that asks the global state object to request the permissions in
 * ConstantValue.PERMISSIONS for the SendActivity, passing a new mutable list built from that
 * array.
 */
package com.teltario.sharerim.Send;

import android.content.DialogInterface;

import com.teltario.sharerim.DataStructure.ConstantValue;

import java.util.ArrayList;
import java.util.Arrays;

final class ShareTargetsListener implements DialogInterface.OnClickListener {
    private final SendActivity activity;

    ShareTargetsListener(final SendActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.globalState.requestPermissionsIfNeeded(activity, new ArrayList<String>(Arrays.asList(ConstantValue.PERMISSIONS)));
    }
}
