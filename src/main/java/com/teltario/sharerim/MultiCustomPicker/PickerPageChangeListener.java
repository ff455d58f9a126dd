/*
 * On each tab change, logs the tab's type name through the application's GlobalVariable and asks
 * the fragment at that position to refresh its spinner.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.support.v4.view.ViewPager;

import com.teltario.sharerim.GlobalVariable;

import java.util.HashMap;

final class PickerPageChangeListener extends ViewPager.SimpleOnPageChangeListener
{
    final PickerActivity activity;
    PickerPageChangeListener(PickerActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onPageSelected(int position)
    {
        super.onPageSelected(position);
        // Replaces the activity's shared sizeInfo map, which the exit dialog listeners also
        // overwrite.
        activity.sizeInfo = new HashMap<String, String>();
        activity.sizeInfo.put("type",activity.getTabTypeName(position));
        ((GlobalVariable) activity.getApplicationContext()).logFlurryEventWithParams("Selected multiple picker", activity.sizeInfo);
        
        ((AbstractPickerFragment) PickerActivity.getFragment(position)).refreshSpinner();
    }
}
