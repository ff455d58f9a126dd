/*
 * Holds the selection TextView, looked up once in a spinner row view, together with the adapter it
 * belongs to.
 */
package com.teltario.sharerim.Utils;

import android.view.View;
import android.widget.TextView;

import com.teltario.sharerim.R;

final class SpinnerItemHolder {
    final MySpinnerAdapter adapter;
    TextView selectionText;

    public SpinnerItemHolder(final MySpinnerAdapter adapter, final View view) {
        this.adapter = adapter;
        selectionText = (TextView) view.findViewById(R.id.selection_spinner_item);
    }
}
