/*
 * Long-press handler for the history list that keeps a reference to its ShareRimHistoryActivity
 * and takes no action on a long press.
 */
package com.teltario.sharerim;

import android.view.View;
import android.widget.AdapterView;

final class HistoryItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final ShareRimHistoryActivity activity;

    HistoryItemLongClickListener(ShareRimHistoryActivity shareRimHistory) {
        activity = shareRimHistory;
    }

    @Override
    public final boolean onItemLongClick(
            AdapterView<?> parent, View view, int position, long id) {
        // Returning false reports the long press as not handled.
        return false;
    }
}
