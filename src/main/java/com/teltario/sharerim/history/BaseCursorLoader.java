package com.teltario.sharerim.history;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * Subclasses supply the query. This class keeps the last delivered cursor and closes every cursor
 * it replaces, discards after a reset, or receives from a cancelled load.
 */
public abstract class BaseCursorLoader extends AsyncTaskLoader<Cursor>
{
  // We hold a reference to the Loader's data here.
  private Cursor cursor;

  public BaseCursorLoader(Context context)
  {
    super (context);
  }

  /**
   * This is where the bulk of our work is done. This function is called in a
   * background thread and should generate a new set of data to be published by
   * the loader.
   */
  @Override
  public abstract Cursor loadInBackground();

  @Override
  /* Runs on the UI thread */
  public void deliverResult(Cursor c)
  {
    if (isReset())
    {
      // The Loader has been reset; ignore the result and invalidate the data. 
      if (c != null)
      {
        c.close();
      }
      return;
    }

    // Hold a reference to the old data so it doesn't get garbage collected.
    // We must protect it until the new data has been delivered.
    Cursor oldCursor = cursor;
    cursor = c;

    if (isStarted())
    {
      // If the Loader is in a started state, deliver the results to the
      // client. The superclass method does this for us.
      super.deliverResult(c);
    }

    // Invalidate the old data as we don't need it any more.
    if (oldCursor != null && oldCursor != c && !oldCursor.isClosed())
    {
      oldCursor.close();
    }
  }

  @Override
  public void onCanceled(Cursor cursor)
  {
    if (cursor != null && !cursor.isClosed())
    {
      cursor.close();
    }
  }

  @Override
  protected void onReset()
  {
    super.onReset();

    // Ensure the loader is stopped.
    onStopLoading();

    // At this point we can release the resources associated with 'cursor'.
    if (cursor != null && !cursor.isClosed())
    {
      cursor.close();
    }

    // Setting it to null makes the next onStartLoading force a fresh load.
    cursor = null;
  }

  @Override
  protected void onStartLoading()
  {
    if (cursor != null)
    {
      // Deliver any previously loaded data immediately.
      deliverResult(cursor);
    }

    if (takeContentChanged() || this.cursor == null)
    {
      // When the observer detects a change, it should call onContentChanged()
      // on the Loader, which will cause the next call to takeContentChanged()
      // to return true. If this is ever the case (or if the current data is
      // null), we force a new load.
      forceLoad();
    }
  }

  /**
   * Handles a request to stop the Loader.
   */
  @Override
  protected void onStopLoading()
  {
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }
}
