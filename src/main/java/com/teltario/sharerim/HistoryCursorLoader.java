/*
 * Runs the history query on the loader's background thread and returns the resulting cursor, which
 * may be null, to the loader framework.
 */
package com.teltario.sharerim;

import android.content.Context;
import android.database.Cursor;

import com.teltario.sharerim.history.BaseCursorLoader;
import com.teltario.sharerim.history.HistoryDatabase;

final class HistoryCursorLoader extends BaseCursorLoader
{

    private HistoryDatabase cursorSource;
	public HistoryCursorLoader(Context context, HistoryDatabase historydatabase)
	{
		super(context);
		cursorSource = historydatabase;
	}

	@Override
	public final Cursor loadInBackground()
	{
		Cursor cursor = cursorSource.queryHistory();
		if(cursor != null)
		{
			// getCount() makes the query execute and fill its window here, off the UI thread,
			// rather than on the cursor's first use.
			cursor.getCount();
		}
		return cursor;
	}

}
