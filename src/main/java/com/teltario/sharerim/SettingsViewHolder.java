/*
 * Holds the views of one settings row, looked up once from the inflated layout, so SettingsAdapter
 * can refill recycled rows. The checkbox's custom drawable is also applied here, once per inflated
 * row.
 */
package com.teltario.sharerim;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class SettingsViewHolder
{
	CheckBox checkBox;
	ImageView icon;
	TextView singleLineTitle;
	TextView summary;
	TextView title;
	final SettingsAdapter adapter;

	public SettingsViewHolder(SettingsAdapter settingsAdapter, View view)
	{
		this.adapter = settingsAdapter;
		this.title = (TextView)view.findViewById(R.id.title);
		this.singleLineTitle = (TextView)view.findViewById(R.id.singlelineTitle);
		this.summary = (TextView)view.findViewById(R.id.setting_summary);
		this.checkBox = (CheckBox)view.findViewById(R.id.setting_inspireus_checkbox);
		this.checkBox.setButtonDrawable(R.drawable.asus_btn_check_light);
		this.icon = (ImageView)view.findViewById(R.id.icon);

	}
}
