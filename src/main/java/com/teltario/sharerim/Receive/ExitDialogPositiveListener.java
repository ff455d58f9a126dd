/*
 * Handles the "Yes" choice of the receive screen's exit dialog. It logs the confirmation and a
 * cancel event, then closes the activity unless showLoadingDialog returns true.
 */
package com.teltario.sharerim.Receive;

import android.content.DialogInterface;

import java.util.HashMap;

final class ExitDialogPositiveListener implements
    DialogInterface.OnClickListener {
  final ReceiveActivity activity;

  ExitDialogPositiveListener(final ReceiveActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog,
      final int which) {

    activity.eventParams = new HashMap<>();
    activity.eventParams.put("Confirmed", "true");
    activity.globalVariable.logFlurryEventWithParams(
            String.format("ReceiveActivity - %s", "Show exit dialog"), activity.eventParams);
    activity.globalVariable.logFlurryEvent(String.format("ReceiveActivity - %s", "Cancel receiving"));

    // A true result keeps the activity open; only a false result finishes it here.
    if(!activity.showLoadingDialog()){
      activity.finish();
    }
  }

}
