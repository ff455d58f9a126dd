/*
 * Passes only the first click to onSingleClick and ignores later ones until reset() re-arms it;
 * both methods lock the listener instance.
 */
package com.teltario.sharerim.Views;

import android.view.View;

public abstract class OneShotClickListener implements View.OnClickListener
{
  private boolean ready = true;

  public OneShotClickListener ()
  {
  }

  public abstract void onSingleClick(View view);

  @Override
  public final synchronized void onClick(View view)
  {
    if (ready)
    {
      this.ready = false; // disable flag first, avoid recursive call
      onSingleClick(view);
    }
  }

  public final synchronized void reset()
  {
    this.ready = true;
  }
}
