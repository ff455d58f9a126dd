/*
 * Handles picks on a picker fragment's select-all spinner. The chosen view's tag holds the current
 * state. STATE_SELECT_ANY selects every item and records the returned count, while
 * STATE_SELECT_ALL records zero and deselects everything. The spinner adapter is then refreshed
 * from the fragment's state.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.MySpinnerAdapter;

final class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
	final AbstractPickerFragment fragment;
	
	SpinnerItemSelectedListener(AbstractPickerFragment mainForm) {
		this.fragment = mainForm;
	}
	
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view,
            int position, long id) {
		
		Log.d(this.fragment.TAG, "onItemSelected, bInitSpinner = " + this.fragment.customViewEnabled);		
		// While customViewEnabled is true the pick is ignored. The flag is cleared at the end in
		// every case, so only one event is skipped per setting of the flag.
		if (!this.fragment.customViewEnabled) {
			
			MySpinnerAdapter.SelectState select_state = (MySpinnerAdapter.SelectState)view.getTag(R.id.tag_select_state);
			if (select_state.equals(MySpinnerAdapter.SelectState.STATE_SELECT_ANY)) {
				int count = this.fragment.selectAllItems();
				this.fragment.getActivity();
				this.fragment.updateSelectState(MySpinnerAdapter.SelectState.STATE_SELECT_ALL, 
						count, PickerActivity.getCurrentPage());
			} else if (select_state.equals(MySpinnerAdapter.SelectState.STATE_SELECT_ALL)) {
				this.fragment.getActivity();
				// The state and a count of 0 are recorded before deselectAllItems runs.
				this.fragment.updateSelectState(MySpinnerAdapter.SelectState.STATE_SELECT_ANY, 0, PickerActivity.getCurrentPage());
				this.fragment.deselectAllItems();
			}
			
			AbstractPickerFragment.spinnerAdapter.setSelectState(this.fragment.selectState, this.fragment.selectCount);
		} 
		this.fragment.customViewEnabled = false;
	}
	
	@Override
	public final void onNothingSelected(AdapterView<?> arg0) {}
}
