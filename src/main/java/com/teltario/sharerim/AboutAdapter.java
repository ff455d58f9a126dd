/*
 * Feeds a list with six fixed rows that each show one title string. getView inflates the row
 * layout only when no recycled view is passed in, and keeps the row's ItemViewHolder in the view
 * tag so later binds can reuse it. Each bind shows the single-line title alone.
 */
package com.teltario.sharerim;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * About list in the order AboutItemClickListener reads it: tutorial, open-source notice, EULA,
 * privacy policy, terms of service, feedback.
 */
public final class AboutAdapter extends BaseAdapter
{
	/**
	 * These are string resource ids, one per row. getCount returns this array's length, and
	 * getItem and getView index it by position, so adding or moving an id adds or moves a row.
	 */
	private final int[] titles = new int[] {
			R.string.about_tutorial,
			R.string.attribution_notice,
			R.string.eula_content_title,
			R.string.privacy_policy,
			R.string.terms_of_service,
			R.string.about_feedback
	};
	private final Context mContext;
	private final LayoutInflater mInflater;

	public AboutAdapter(Context context)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount()
	{
		return titles.length;
	}

	@Override
	public final Object getItem(int i)
	{
		return mContext.getString(titles[i]);
	}

	@Override
	public final long getItemId(int i)
	{
		// The id is simply the position, which stays stable because the titles array never
		// changes.
		return (long)i;
	}

	@Override
	public final View getView(int i, View convertView, ViewGroup viewgroup)
	{
		ItemViewHolder holder;
		View view;
		if(convertView == null)
		{
			view = mInflater.inflate(R.layout.listitem_about, viewgroup, false);
			holder = new ItemViewHolder(this, view);
			view.setTag(holder);
		} else
		{
			view = convertView;
			holder = (ItemViewHolder)convertView.getTag();
		}
		holder.singleLineTitle.setText(titles[i]);
		// A recycled row can come from any earlier bind, so all three views get their visibility
		// set on every call, not only at inflation.
		holder.singleLineTitle.setVisibility(View.VISIBLE);
		holder.title.setVisibility(View.GONE);
		holder.summary.setVisibility(View.GONE);
		return view;
	}
}
