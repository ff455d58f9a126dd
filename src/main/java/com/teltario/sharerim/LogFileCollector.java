/*
 * Gives the feedback base class a log attachment plus the topic id, forum id and color fixed at
 * construction. eD() writes the current logcat buffer to log.txt in a ZenLog folder under the
 * app's data directory. It zips that file into log.zip beside it and returns the zip path.
 */
package com.teltario.sharerim;

import android.util.Log;

import java.io.File;
import java.io.IOException;

final class LogFileCollector extends com.uservoice.uservoicesdk.b_2
{

	final GlobalVariable app;
	final int topicId;
	final int forumId;
	final int primaryColor;

	LogFileCollector(GlobalVariable globalvariable, int topicId, int forumId, int primaryColor)
	{
		super();
		this.app = globalvariable;
		this.topicId = topicId;
		this.forumId = forumId;
		this.primaryColor = primaryColor;
	}

	@Override
	public final String eD()
	{
		File file = new File(app.getApplicationInfo().dataDir, "ZenLog/");
		if(!file.exists())
		{
			Log.w("GlobalVariable", "folder does not exist. mkdir");
			file.mkdirs();
		}
		String logPath = (new StringBuilder()).append(file.getAbsolutePath()).append("/log.txt").toString();
		String zipPath = (new StringBuilder()).append(file.getAbsolutePath()).append("/log.zip").toString();
		// -d dumps the existing buffer and exits, so waitFor() returns. -v threadtime adds
		// timestamps and thread ids, and -f writes to the file.
		String command = (new StringBuilder()).append("logcat -v threadtime -d -f ").append(logPath).toString();
		try
		{
			Runtime runtime = Runtime.getRuntime();
			Process process = runtime.exec(command);
			process.waitFor();
		}
		catch(IOException io)
		{
			io.printStackTrace();
		}
		catch(InterruptedException interrupte)
		{
			interrupte.printStackTrace();
		}
		// Zipping runs even when logcat failed or was interrupted, and the zip path is returned
		// either way.
		GlobalVariable.zipFiles(new String[]{logPath}, zipPath);
		return zipPath;
	}

	@Override
	public final int et()
	{
		return this.topicId;
	}

	@Override
	public final int eu()
	{
		return this.forumId;
	}

	@Override
	public final int getPrimaryColor()
	{
		return this.primaryColor;
	}

}
