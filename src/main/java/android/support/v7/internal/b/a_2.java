package android.support.v7.internal.b;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

// Shows text in upper case, using the locale of the current configuration.
public final class a_2 implements TransformationMethod
{
  private Locale oh;

  public a_2(Context context)
  {
    // The locale is read once here, so later configuration changes do not affect this instance.
    this.oh = context.getResources().getConfiguration().locale;
  }

  public final CharSequence getTransformation(CharSequence sequence, View view)
  {
    // Null input gives null, not an empty string.
    if (sequence != null)
      return sequence.toString().toUpperCase(this.oh);
    return null;
  }

  public final void onFocusChanged(View view, CharSequence sequence, boolean focused, int direction, Rect previouslyFocusedRect)
  {
  }
}
