/*
 * Selects the logger's text files from a directory listing: a name passes when it starts with the
 * prefix, matched case-sensitively, and ends with "txt", matched ignoring case.
 */
package com.teltario.logger;

import java.io.File;
import java.io.FileFilter;

// Accepts the .txt log files whose names start with the given prefix.
public final class PrefixTxtFilter
  implements FileFilter
{
  private final String[] extensions = { "txt" };
  private String prefix;

  public PrefixTxtFilter(String prefix)
  {
    this.prefix = prefix;
  }

  public final boolean accept(File file)
  {
    boolean matches = false;
    for (String extension : this.extensions)
    {
      // With prefix "app", "app_1.TXT" passes but "APP_1.txt" does not.
      if ((file.getName().toLowerCase().endsWith(extension)) && (file.getName().startsWith(this.prefix)))
      {
        matches = true;
        break;
      }
    }
    return matches;
  }
}
