/*
 * Handles a tap on a record row's operation button. It posts a CancelEvt on the default EventBus
 * carrying the bound share item's id and the row's tag index. It then switches the row to its
 * cancelled look and logs an analytics event through the application object.
 */
package com.teltario.sharerim.Records;

import android.graphics.Color;
import android.view.View;

import com.teltario.sharerim.DataStructure.CancelEvt;
import com.teltario.sharerim.GlobalVariable;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

final class RecordCancelClickListener implements View.OnClickListener {
    private final RecordView recordView;

    RecordCancelClickListener(final RecordView recordView) {
        this.recordView = recordView;
    }

    @Override
    public final void onClick(final View v) {
        String id = recordView.getShareItem().getId();

        CancelEvt evt = new CancelEvt();
        evt.reason = new String(id);
        // The view's tag must be an Integer, otherwise this cast throws ClassCastException.
        evt.index = (Integer) recordView.getTag();

        EventBus.getDefault().post(evt);

        // The row shows the red cancelled text right after posting, without waiting for any later
        // update from the share item.
        recordView.operationButton.setVisibility(View.GONE);
        recordView.transferringStatusView.setVisibility(View.GONE);
        recordView.progressPercentageView.setTextColor(Color.RED);
        recordView.progressPercentageView.setText(recordView.canceledText);

        recordView.analyticsParams = new HashMap<String, String>();
        recordView.analyticsParams.put("id", "cancel 1 transferring item");
        ((GlobalVariable)recordView.mContext.getApplicationContext()).logFlurryEventWithParams("ReceiveActivity - Click btn", recordView.analyticsParams);
    }
}
