/*
 * Single-method callback that hands its implementer a boolean outcome.
 */
package com.teltario.sharerim.ccf;

public abstract interface BoolCallback
{
  public abstract void onResult2(boolean result);
}
