/*
 * Holds the thumbnail, name and checkbox views of one inflated APK row, so getView can rebind a
 * recycled row without looking them up again. It sets the checkbox drawable once, at creation.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.sharerim.R;

final class ApkViewHolder {
	final ApkPickerAdapter adapter;
	ImageView thumbnail;
    TextView filename;
    CheckBox checkbox;
    public ApkViewHolder(ApkPickerAdapter apkPickerAdapter, View apkView) {
    	adapter = apkPickerAdapter;	
		thumbnail = (ImageView) apkView.findViewById(R.id.iv_thumbnail);
		filename = (TextView) apkView.findViewById(R.id.tv_filename);
		checkbox = (CheckBox) apkView.findViewById(R.id.checkbox);
		checkbox.setButtonDrawable(R.drawable.asus_btn_check_light);		
    }
}
