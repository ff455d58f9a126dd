/*
 * Accepts directories only, skipping any whose name starts with a dot.
 */
package com.teltario.sharerim.MultiCustomPicker;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter
{
	@Override
	public final boolean accept(File file)
	{
		String name = file.getName();
		return file.isDirectory() && !name.startsWith(".");
	}
}
