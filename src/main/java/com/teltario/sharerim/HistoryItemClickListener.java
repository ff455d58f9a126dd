/*
 * Opens the history entry behind a tapped row. It reads the type, URI, MIME type and the optional
 * TXRX and PreferSDCard columns from the adapter's cursor at that position, and logs an analytics
 * event. It then passes everything to ShareUtils2.openItem with a flag telling whether the item
 * counts as sent.
 */
package com.teltario.sharerim;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.Utils.ShareUtils2;

import java.util.HashMap;

final class HistoryItemClickListener implements android.widget.AdapterView.OnItemClickListener
{
	final ShareRimHistoryActivity activity;

	HistoryItemClickListener(ShareRimHistoryActivity shareRimHistoryActivity)
	{
		this.activity = shareRimHistoryActivity;
	}

	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		if(activity.mContext == null)
			Log.e("ShareRimHistoryActivity", "mContext is null !");
		else
		{
			Cursor cursor = (Cursor)activity.historyAdapter.getItem(position);
			if(cursor != null)
			{
				int typeIndex = cursor.getColumnIndex("SLType");
				int uriIndex = cursor.getColumnIndex("URI");
				int mimeTypeIndex = cursor.getColumnIndex("MimeType");
				int preferSdCardIndex = cursor.getColumnIndex("PreferSDCard");
				int txrxIndex = cursor.getColumnIndex("TXRX");
				// The URI, type and MIME columns are required. If any is missing, the tap does
				// nothing and no event is logged.
				if(-1 == uriIndex || -1 == typeIndex || -1 == mimeTypeIndex)
				{
					return;
				} else
				{
					// A fresh params map replaces the activity's map on every click.
					activity.params = new HashMap<String, String>();
					activity.params.put("id", "open file from history list");
					GlobalVariable globalvariable = (GlobalVariable)activity.getApplicationContext();
					String eventName = String.format("ShareRimHistoryActivity - %s", "Click btn");
					globalvariable.logFlurryEventWithParams(eventName, activity.params);
					String uri = cursor.getString(uriIndex);
					String mimeType = cursor.getString(mimeTypeIndex);
					String txrx = null;
					if(-1 != txrxIndex)
					{
						txrx = cursor.getString(txrxIndex);
					}
					ConstantValue.ContentType slType = ConstantValue.ContentType.fromValue(cursor.getInt(typeIndex));
					// This is true only when the column exists and holds exactly 1.
					boolean preferSdCard = -1 != preferSdCardIndex && 1 == cursor.getInt(preferSdCardIndex);
					boolean isSend = false;
					// isSend is true when TXRX equals "TX" ignoring case, as with "tx", or else
					// when preferSdCard is set. A row with "RX" and PreferSDCard 1 therefore still
					// opens as sent.
					if(txrx != null
							&& 0 == txrx.compareToIgnoreCase("TX"))
					{
						isSend = true;
					} else
					if(preferSdCard)
					{
						isSend = true;
					}
					ShareUtils2.openItem(activity, slType, uri, mimeType, isSend);
					return;
				}
			}
		}
	}
}
