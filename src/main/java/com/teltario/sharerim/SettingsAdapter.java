/*
 * Builds the settings list. Row 0 is always the storage-location entry; row 1, the inspire
 * checkbox, is added only when analytics is reported disabled. Each row is a map holding a title,
 * a summary, and the new-feature icon's View visibility stored as a string. getView inflates or
 * reuses a row, resets its common fields, then adjusts it by position. Because getView rereads
 * preferences, notifyDataSetChanged refreshes the storage path and the checkbox.
 */
package com.teltario.sharerim;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltario.sharerim.Utils.CustomStorageDialogFragment;
import com.teltario.sharerim.Utils.ShareUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class SettingsAdapter extends BaseAdapter
{
	private ArrayList<HashMap<String, String>> menuItems;
	private Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Holds the result of isAnalyticsEnabled. When it is true, the second row is never created and
	 * getCount() is 1.
	 */
	private boolean inspireHidden = true;

	public SettingsAdapter(Context context)
	{
		menuItems = new ArrayList<HashMap<String, String>>();
		inspireHidden = true;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		inspireHidden = ShareUtils2.isAnalyticsEnabled(mContext);
		SharedPreferences low = mContext.getSharedPreferences("ShareRIMPrefsFile", 0);
		// This is the saved visible path, or an empty string if none was ever stored.
		String visibleLocation = low.getString("save.location.visiblepath", "");
		String visibleLocationWithDesc = visibleLocation;
		Locale locale = Locale.getDefault();
		// For the Persian locale, the summary is the path followed by the storage title. getView
		// later replaces it with the title, two spaces, then the converted path.
		if(locale.getLanguage().equals("fa"))
		{
			visibleLocationWithDesc = (new StringBuilder()).append(visibleLocation).append(mContext.getString(R.string.menu_defaultstorage)).toString();
		}
		Boolean NewFeatureStorageLocation = mContext.getSharedPreferences("ShareRIMPrefsFile", 0).getBoolean("com.teltario.sharerim.newfeature.storagelocation", false);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("MenuTitle", mContext.getString(R.string.menu_defaultstorage));
		map.put("MenuSummary", visibleLocationWithDesc);
		// "0" means VISIBLE and "8" means GONE. The icon shows until the storage row has been
		// tapped once, because SettingsItemClickListener sets this flag to true.
		if(!NewFeatureStorageLocation)
		{
			map.put("NewFeature", "0");
		} else
		{
			map.put("NewFeature", String.valueOf(8));
		}
		menuItems.add(map);
		if(!inspireHidden)
		{
			HashMap<String, String> map2 = new HashMap<String, String>();
			map2.put("MenuTitle", mContext.getString(R.string.inspire_asus_description));
			map2.put("MenuSummary", "");
			// The inspire row's icon is always hidden.
			map2.put("NewFeature", String.valueOf(8));
			menuItems.add(map2);
		}
	}

	@Override
	public final int getCount()
	{
		return menuItems.size();
	}

	@Override
	public final Object getItem(int i)
	{
		// This always returns null, so callers must work from the position rather than getItem.
		return null;
	}

	@Override
	public final long getItemId(int i)
	{
		return (long)i;
	}

	@Override
	public final View getView(int i, View convertView, ViewGroup viewgroup)
	{
		SettingsViewHolder settingsviewholder;
		View view;
		if(convertView == null)
		{
			// The row is inflated against the parent without attaching it, as list rows require.
			// The holder is stored in the tag so recycled views skip the view lookups.
			view = mInflater.inflate(R.layout.listitem_settings, viewgroup, false);
			settingsviewholder = new SettingsViewHolder(this, view);
			view.setTag(settingsviewholder);
		} else
		{
			view = convertView;
			settingsviewholder = (SettingsViewHolder)convertView.getTag();
		}
		settingsviewholder.title.setText(menuItems.get(i).get("MenuTitle"));
		// Every bind resets the defaults (0 VISIBLE, 8 GONE) because a recycled view may come from
		// the other row and carry its settings. The switch below then overrides them per row.
		settingsviewholder.title.setVisibility(0);
		settingsviewholder.singleLineTitle.setText(menuItems.get(i).get("MenuTitle"));
		settingsviewholder.singleLineTitle.setVisibility(8);
		settingsviewholder.summary.setText(menuItems.get(i).get("MenuSummary"));
		settingsviewholder.summary.setVisibility(0);
		settingsviewholder.checkBox.setVisibility(8);
		// Turns the stored string back into an int visibility; for example, "8" becomes GONE.
		settingsviewholder.icon.setVisibility(Integer.valueOf((String)menuItems.get(i).get("NewFeature")));
		switch(i)
		{
		default:
			break;

		case 0:
			// The path is reread on each bind, falling back to
			// GlobalVariable.DEFAULT_VISIBLE_LOCATION instead of the constructor's empty string.
			// It replaces the summary set above.
			String visibleLocation = mContext.getSharedPreferences("ShareRIMPrefsFile", 0).getString("save.location.visiblepath", GlobalVariable.DEFAULT_VISIBLE_LOCATION);
			Locale locale = Locale.getDefault();
			if(locale.getLanguage().equals("fa"))
			{
				settingsviewholder.summary.setText((new StringBuilder()).append(mContext.getString(R.string.menu_defaultstorage)).append("  ").append(CustomStorageDialogFragment.convertPath(visibleLocation)).toString());
				break;
			}
			settingsviewholder.summary.setText(CustomStorageDialogFragment.convertPath(visibleLocation));
			break;

		case 1:
			// Row 1 switches to the single-line title and makes the two-line views INVISIBLE (4),
			// which keeps their space. It shows a checkbox that is not clickable, so taps reach
			// the list's item handler. The checkbox mirrors "inspireus", which defaults to false.
			if(!inspireHidden)
			{
				settingsviewholder.checkBox.setVisibility(0);
				settingsviewholder.checkBox.setClickable(false);
				settingsviewholder.singleLineTitle.setVisibility(0);
				settingsviewholder.title.setVisibility(4);
				settingsviewholder.summary.setVisibility(4);
				Boolean inspireUs = Boolean.valueOf(mContext.getSharedPreferences("ShareRIMPrefsFile", 0).getBoolean("inspireus", false));
				if(inspireUs.booleanValue())
				{
					settingsviewholder.checkBox.setChecked(true);
					break;
				}
				settingsviewholder.checkBox.setChecked(false);
				break;
			}
			break;
		}
		return view;
	}
}
