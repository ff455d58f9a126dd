package com.teltario.sharerim.Browser;

import java.io.File;
import java.io.FileFilter;

final class FileOnlyFilter implements FileFilter 
{
	/**
	 * Directories are rejected here because DirectoryFilter lists them separately.
	 */
	@Override
	public final boolean accept(File pathname) 
	{
		// List only files that we can read.
		return (pathname.isFile() && pathname.canRead())  ; 
	}
}
