/*
 * Selects the logger's archives from a directory listing: a name passes when it starts with the
 * prefix, matched case-sensitively, and ends with "zip", matched ignoring case.
 */
package com.teltario.logger;

import java.io.File;
import java.io.FileFilter;

// Accepts the .zip log archives whose names start with the given prefix.
public final class ZipFileFilter
  implements FileFilter
{
  private final String[] extensions = { "zip" };
  private String prefix;

  public ZipFileFilter(String prefix)
  {
    this.prefix = prefix;
  }

  public final boolean accept(File file)
  {
    boolean matches = false;
    for (String extension : this.extensions)
    {
      // With prefix "app", "app_2.ZIP" passes but "APP_2.zip" does not.
      if ((file.getName().toLowerCase().endsWith(extension)) && (file.getName().startsWith(this.prefix)))
      {
        matches = true;
        break;
      }
    }
    return matches;
  }
}
