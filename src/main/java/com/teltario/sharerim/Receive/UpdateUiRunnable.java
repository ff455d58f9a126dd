/*
 * Carries the activity and model so that ReceiveActivity.update can run updateUi on the UI thread.
 */
package com.teltario.sharerim.Receive;

final class UpdateUiRunnable implements Runnable {
  final ReceiveActivity activity;
  final UIStateModel model;

  UpdateUiRunnable(final ReceiveActivity activity,
      final UIStateModel model) {
    this.activity = activity;
    this.model = model;
  }

  @Override
  public final void run() {
    activity.updateUi(model);
  }
}
