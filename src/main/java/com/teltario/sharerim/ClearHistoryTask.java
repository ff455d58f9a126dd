/*
 * Deletes every stored history entry on a background thread through the activity's history store.
 * Afterwards, on the UI thread, it restarts loader 0 with the activity as the callbacks, so the
 * list reloads and shows the emptied history.
 */
package com.teltario.sharerim;

import android.os.AsyncTask;

final class ClearHistoryTask extends AsyncTask
{
	final ShareRimHistoryActivity activity;
	ClearHistoryTask(ShareRimHistoryActivity shareRimHistoryActivity)
	{
		this.activity = shareRimHistoryActivity;

	}

	private Void clearHistory()
	{
		this.activity.historyStore.clearAll();
		return null;
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		return this.clearHistory();
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		this.activity.getLoaderManager().restartLoader(0, null, activity);
	}

}
