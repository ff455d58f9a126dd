package com.teltario.sharerim.MultiCustomPicker;

import android.support.v4.view.cu;

import com.teltario.sharerim.GlobalVariable;

import java.util.HashMap;

final class PickerPageChangeListener extends cu
{
    final PickerActivity activity;
    PickerPageChangeListener(PickerActivity activity) {
        this.activity = activity;
    }
    /**
     * Logs the selected tab, then refreshes its spinner. The fragment at position must be cached
     * and be an AbstractPickerFragment. A fresh map leaves earlier logged maps unchanged.
     */
    @Override
    public void v(int position)
    {
        super.v(position);
        activity.sizeInfo = new HashMap<String, String>();
        activity.sizeInfo.put("type",activity.getTabName(position));
        ((GlobalVariable) activity.getApplicationContext()).logFlurryEventWithParams("Selected multiple picker", activity.sizeInfo);
        
        ((AbstractPickerFragment) activity.getCachedFragment(position)).refreshSpinner();
    }
}
