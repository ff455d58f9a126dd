/*
 * Logs the "No" choice of the receive screen's exit dialog as an analytics event with
 * Confirmed=false. The activity keeps running and receiving is left untouched.
 */
package com.teltario.sharerim.Receive;

import android.content.DialogInterface;

import java.util.HashMap;

final class ExitDialogNegativeListener implements DialogInterface.OnClickListener {
  final ReceiveActivity activity;

  ExitDialogNegativeListener(final ReceiveActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog,
      final int which) {

    activity.eventParams = new HashMap<>();
    activity.eventParams.put("Confirmed", "false");
    activity.globalVariable.logFlurryEventWithParams(
            String.format("ReceiveActivity - %s", "Show exit dialog"), activity.eventParams);

  }

}
