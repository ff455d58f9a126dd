/*
 * Orders files by name ignoring case, so "apple" sorts before "Banana".
 */
package com.teltario.sharerim.Browser;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator<File> {

	@Override
	public final int compare(File one, File other) 
	{
		return one.getName().toLowerCase().compareTo(other.getName().toLowerCase());
		// compare two file names, ignoring case
	}
}
