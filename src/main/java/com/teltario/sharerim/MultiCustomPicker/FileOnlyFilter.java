/*
 * Accepts only regular files the process can read.
 */
package com.teltario.sharerim.MultiCustomPicker;

import java.io.File;
import java.io.FileFilter;

final class FileOnlyFilter implements FileFilter
{
	@Override
	public final boolean accept(File file)
	{
		return file.isFile() && file.canRead();
	}
}
