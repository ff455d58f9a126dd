/*
 * Orders files by their lowercased names, so "b.txt" sorts after "A.txt"; non-File arguments throw
 * ClassCastException.
 */
package com.teltario.sharerim.MultiCustomPicker;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator
{

  @Override
public final int compare(Object first, Object second)
  {
    File file1 = (File)first;
    File file2 = (File)second;
    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
  }
}
