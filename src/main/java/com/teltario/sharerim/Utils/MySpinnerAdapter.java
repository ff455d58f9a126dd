/*
 * Single-row adapter for a selection spinner. The closed view shows how many items are selected,
 * using a plurals resource. The drop-down row offers "select all" or "deselect all" depending on
 * the current state. Callers push the state and count through setSelectState, which notifies
 * observers so both views are redrawn.
 */
package com.teltario.sharerim.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.teltario.sharerim.R;

public final class MySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    /**
     * STATE_SELECT_ANY makes the drop-down row read select_all, and STATE_SELECT_ALL makes it read
     * deselect_all. getView also stores the state on the view.
     */
    public enum SelectState {
        STATE_SELECT_ANY,
        STATE_SELECT_ALL;
    }

    private Context mContext;
    private LayoutInflater inflater;
    private SelectState selectState;
    /**
     * Starts at 0 until setSelectState is first called. It is used both as the plural quantity and
     * as the format argument.
     */
    private int selectedCount;

    public MySpinnerAdapter(Context context) {
        super();
        this.inflater = null;
        this.mContext = context;
        // The service name is the value of Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        this.selectState = SelectState.STATE_SELECT_ANY;
    }

    public final void setSelectState(SelectState state, int count) {
        this.selectState = state;
        this.selectedCount = count;
        this.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // There is always exactly one row, so every position argument below is ignored and the
        // drop-down holds only the select/deselect entry.
        return 1;
    }

    @Override
    public final View getDropDownView(int position, View reconvertView, ViewGroup parent) {
        View view;
        SpinnerItemHolder holder;
        // A recycled view is reused only if its plain tag holds a holder. Any other view is
        // inflated again and given a fresh holder.
        if(reconvertView == null || reconvertView.getTag() == null) {
            view = this.inflater.inflate(R.layout.selection_spinner_dropdown_item, null);
            holder = new SpinnerItemHolder(this, view);
            view.setTag(holder);
        }
        else {
            holder = (SpinnerItemHolder)reconvertView.getTag();
            view = reconvertView;
        }

        switch(this.selectState) {
            case STATE_SELECT_ANY: 
                holder.selectionText.setText(this.mContext.getResources().getString(R.string.select_all));
                return view;
            case STATE_SELECT_ALL: 
                holder.selectionText.setText(this.mContext.getResources().getString(R.string.deselect_all));
                return view;
        }

        // Reached only for a state that neither case covers. The view is returned with its text
        // unchanged.
        return view;
    }

    @Override
    public final Object getItem(int position) {
        // There is no backing data. The single row has no item object, and its id is 0.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return ((long)0);
    }

    @Override
    public final View getView(int position, View reconvertView, ViewGroup parent) {
        View view;
        SpinnerItemHolder holder;
        if(reconvertView == null || reconvertView.getTag() == null) {
            view = this.inflater.inflate(R.layout.selection_spinner_item, null);
            holder = new SpinnerItemHolder(this, view);
            view.setTag(holder);
        }
        else {
            holder = (SpinnerItemHolder)reconvertView.getTag();
            view = reconvertView;
        }

        // For example, a count of 3 selects the plural form for 3 and fills its number with 3.
        // Before setSelectState the text is built from 0.
        String text = this.mContext.getResources().getQuantityString(R.plurals.number_selected_items, this.selectedCount, this.selectedCount);
        holder.selectionText.setText(text);
        switch(this.selectState) {
            case STATE_SELECT_ALL: 
                // The state is stored under the keyed tag tag_select_state, which is separate from
                // the plain tag that holds the holder. Code that holds the view can read which
                // action applies without touching the holder.
                view.setTag(R.id.tag_select_state, SelectState.STATE_SELECT_ALL);
                return view;
            case STATE_SELECT_ANY: 
                view.setTag(R.id.tag_select_state, SelectState.STATE_SELECT_ANY);
                return view;
        }

        return view;
    }
}
