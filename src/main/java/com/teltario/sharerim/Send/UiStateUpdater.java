/*
 * Applies one UIStateModel snapshot to SendActivity's widgets, picking the branch by model.state.
 * Codes 25 and 23 show the first two waiting steps. Codes 24 and 21 show the sending description,
 * and 21 also updates the progress text. Code 22 finishes the activity, and any other code
 * refreshes the receiver list while no receiver is selected. Code 23 records a start time in
 * ccfManager.lastActivity, and code 21 turns it into an elapsed time in lastTimestamp.
 */
package com.teltario.sharerim.Send;

import android.view.View;

import com.teltario.sharerim.R;
import com.teltario.sharerim.Receive.UIStateModel;
import com.teltario.sharerim.Utils.ShareUtils2;

import java.util.Date;
import java.util.concurrent.TimeUnit;

final class UiStateUpdater implements Runnable {
    private final SendActivity activity;
    private final UIStateModel model;

    UiStateUpdater(final SendActivity activity, final UIStateModel model) {
        this.activity = activity;
        this.model = model;
    }

    @Override
    public final void run() {
        switch (model.state) {
            case 21:

                // lastTimestamp is set only while it is still -1 and a start time exists, so only
                // the first such update sets it. For example, a start 12,500 ms ago stores 12
                // seconds; a gap of zero or less leaves it at -1.
                if (activity.ccfManager != null && activity.ccfManager.lastTimestamp == -1 && activity.ccfManager.lastActivity != null) {
                    Date sendStartTime = activity.ccfManager.lastActivity;
                    long endTime = new Date(System.currentTimeMillis()).getTime();

                    long diff = endTime - sendStartTime.getTime();

                    if (diff > 0) {
                        activity.ccfManager.lastTimestamp = TimeUnit.MILLISECONDS.toSeconds(diff);
                    }
                }

                activity.statusView.setVisibility(View.VISIBLE);
                activity.statusView.setText(String.format(activity.getString(R.string.send_description), SendActivity.selectedReceiverName));
                activity.completenessView.setVisibility(View.VISIBLE);

                if (!activity.receiverAnimationShown) {
                    activity.showReceiverAnimation();
                }
                // Stops the receiver area from taking taps once sending is under way.
                activity.receiverContainer.setClickable(false);

                // Progress info
                if (-1 != model.mode) {
                    // model.mode carries the percent here, with -1 meaning no progress to show.
                    // Values over 100 are clamped, so 130 shows as 100%.
                    int percent = (int) model.mode;

                    if (percent > 100) {
                        percent = 100;
                    }

                    // A zero total keeps the previous pendingText instead of replacing it.
                    if (model.primaryValue != 0) {
                        activity.pendingText = ShareUtils2.formatStorageUsage(model.primaryValue, model.secondaryValue);
                    }

                    // The percent follows the usage text after two spaces in parentheses; for
                    // example, 30 gives "  (30%)".
                    activity.completenessView.setText(activity.pendingText + "  (" + percent + "%)");
                }
                break;

            case 22:
                // Marks the transfer finished, records its time, then finishes, in that order.
                SendActivity.setTransferFinished(activity, true);
                SendActivity.recordTransferringTime(activity);
                activity.finish();

                break;

            case 23:

                // Set only when no start time is recorded yet, so repeated code-23 updates keep
                // the first time.
                if (activity.ccfManager != null && activity.ccfManager.lastActivity == null) {
                    activity.ccfManager.lastActivity = new Date(System.currentTimeMillis());
                }

                activity.statusView.setVisibility(View.VISIBLE);
                // Marks the second of three steps; code 25 shows step one.
                activity.statusView.setText("(2/3) " + String.format(activity.getString(R.string.waiting_for_sending)));
                break;

            case 24:
                activity.statusView.setVisibility(View.VISIBLE);
                activity.statusView.setText(String.format(activity.getString(R.string.send_description), SendActivity.selectedReceiverName));
                break;

            case 25:
                activity.statusView.setVisibility(View.VISIBLE);
                activity.statusView.setText("(1/3) " + String.format(activity.getString(R.string.waiting_for_network_associating)));
                break;

            default:

                // List updates are ignored once a receiver is selected. A null detail keeps the
                // current list but still triggers a refresh.
                if (!activity.receiverSelected) {
                    activity.statusView.setVisibility(View.VISIBLE);
                    activity.statusView.setText(model.extraInfo);
                    if (null != model.detail) {
                        activity.receiverList = model.detail;
                    }

                    activity.completenessView.setVisibility(View.GONE);

                    SendActivity.refreshReceiverList(activity);
                }

                break;
        }
    }
}
