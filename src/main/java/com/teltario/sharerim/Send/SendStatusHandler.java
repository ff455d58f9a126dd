/*
 * Turns messages posted to the handler into changes on the send screen, running on the handler's
 * looper. The message code picks the action: update the status text and refresh the receivers,
 * show the transfer status with a percentage, or stop and close the activity.
 */
package com.teltario.sharerim.Send;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class SendStatusHandler extends Handler {
    final SendActivity activity;

    SendStatusHandler(SendActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        switch(message.what) {
            case 1: {
                // Status messages of code 1 are ignored once a receiver has been chosen, so they
                // cannot overwrite the transfer status. arg1 must be a string resource id.
                if(!this.activity.receiverSelected) {
                    this.activity.statusView.setVisibility(View.VISIBLE);
                    this.activity.statusView.setText(this.activity.getResources().getString(message.arg1));
                    this.activity.completenessView.setVisibility(View.GONE);
                    SendActivity.refreshReceiverList(this.activity);
                }
                break;
            }
            case 2: {
                this.activity.statusView.setVisibility(View.VISIBLE);
                // arg1 is a format string resource whose single argument is filled with the
                // selected receiver's name.
                this.activity.statusView.setText(String.format(this.activity.getString(message.arg1), SendActivity.selectedReceiverName));
                this.activity.completenessView.setVisibility(View.VISIBLE);
                if(!this.activity.receiverAnimationShown) {
                    this.activity.showReceiverAnimation();
                }

                // obj must be a non-null Boolean, because unboxing a null here throws. When it is
                // true, the receiver area stops taking clicks.
                if((Boolean) message.obj) {
                    this.activity.receiverContainer.setClickable(false);
                }

                // arg2 carries the progress in percent, -1 when unknown
                if(-1 != message.arg2) {
                    // Values above 100 are capped. For example, arg2 = 130 shows "100 %" and arg2
                    // = 42 shows "42 %".
                    int percent = message.arg2 > 100 ? 100 : message.arg2;
                    this.activity.completenessView.setText(percent + " %");
                }
                break;
            }
            case 4: {
                // The stop flag is set before finish() so that code run while the activity is
                // closing sees it.
                SendActivity.setStopRequested(this.activity, true);
                this.activity.finish();
                break;
            }
            case 10: {
                // Code 10 is accepted on purpose and does nothing.
                break;
            }
            default: {
                super.handleMessage(message);
                break;
            }
        }
    }
}
