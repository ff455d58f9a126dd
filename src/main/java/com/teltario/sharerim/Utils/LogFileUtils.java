/*
 * Replaces the previous latest-log archive with the newest log file. It deletes the file at
 * latestLogZipPath, then moves the last entry from the file logger's collectLogFiles into logDir
 * under latestLogZipName. The delete and rename results are only logged, so a failed step leaves
 * the files as they were and raises nothing.
 */
package com.teltario.sharerim.Utils;

import android.util.Log;

import com.teltario.logger.FileLogger;
import com.teltario.sharerim.GlobalVariable;

import java.io.File;

public final class LogFileUtils {
    
    /**
     * Relies on the last entry from collectLogFiles being the newest. A null or empty array
     * skips the rotation.
     */
    public static void rotateLatestLog(GlobalVariable globals) {
        if(globals != null) {
            String[] logFiles = FileLogger.collectLogFiles();
            if(logFiles != null && logFiles.length > 0) {
                String latestLog = logFiles[logFiles.length - 1];
                try {
                    File uploadFile = new File(globals.latestLogZipPath);
                    // File.delete returns false rather than throwing when nothing is at that path.
                    // The catch covers other failures, such as a null latestLogZipPath, for which
                    // the File constructor throws a NullPointerException.
                    boolean deleted = uploadFile.delete();
                    Log.i("ZenLoggerUtils", "uploadFile.delete() :" + deleted);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                File latestLogFile = new File(latestLog);
                File target = new File(globals.logDir, globals.latestLogZipName);
                // The rename runs even when the delete failed or threw. Its boolean result is the
                // only sign of success.
                boolean renamed = latestLogFile.renameTo(target);
                Log.i("ZenLoggerUtils", "rename latest log file :" + renamed);
            }
        }
    }
}
