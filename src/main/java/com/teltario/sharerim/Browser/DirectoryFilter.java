package com.teltario.sharerim.Browser;

import java.io.File;
import java.io.FileFilter;

/**
 * Paired with FileOnlyFilter; the two must stay disjoint so no entry is listed twice.
 */
final class DirectoryFilter implements FileFilter 
{
	@Override
	public final boolean accept(File pathname) 
	{
		String name = pathname.getName();

		// List only directories that are not hidden.
		return (pathname.isDirectory() && !name.startsWith(".")); 
	}
}
