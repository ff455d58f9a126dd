/*
 * Sends diagnostic text to Android logcat at each severity and forwards structured entries to the
 * IPC service agent through StcLib. The logcat methods share one static switch that starts off, so
 * they print nothing until setLoggingEnabled(true) is called. The agent path ignores that switch.
 */
package com.intel.stc.utility;

import android.util.Log;

import com.intel.stc.lib.StcLib;

import java.util.UUID;

/**
 * A wrapper class to make logging easier.  Includes logging to the IPC service agent and logcat.
 */
public final class StcLog {
	
	/**
	 * Static, so the setting applies to every caller in the process.
	 */
	private static boolean loggingEnabled = false;

	/**
	 * Write messages to the ipc service agent.
	 */
	public static void writeAgentLog(StcLib lib, String entryId, int category, int severity, String entry, int line, byte[] file) {
		try
		{
			if (lib != null) {
				// An empty entryId is sent as a null UUID. A null or malformed entryId makes
				// UUID.fromString throw, and the catch below logs that instead of passing it on.
				UUID logEntryId = "".equals(entryId) ? null : UUID.fromString(entryId);
				lib.writeAgentLog(logEntryId, category, severity, entry, line, file);
			}
		} catch(Exception e) {
			Log.e("Application", "Could not write log to agent " + e);
		}
	}
	
    /**
     * Prefixes the calling thread's id padded to four digits, so thread 7 logging "start" yields
     * "method - 0007: start".
     */
    public static void logVerboseThread(String moduleName, String methodName, String msg) {
    	
    	if (loggingEnabled)
    		Log.v(moduleName, methodName + " - " + String.format("%04d: %s", Thread.currentThread().getId(), msg));
    }
    
	public static void logVerbose(String moduleName, String methodName, String msg1, String msg2) {
		
		if (loggingEnabled)		
			Log.v(moduleName, methodName + " - " + msg1 + " - " + msg2);
	}
	    
    public static void logDebug(String moduleName, String methodName, String msg) {
    	
    	if (loggingEnabled)
    		Log.d(moduleName, methodName + " - " + msg);
    }
    
    public static void logInfo(String moduleName, String methodName, String msg) {
    	
    	if (loggingEnabled)
    		Log.i(moduleName, methodName + " - " + msg);
    }
        
    public static void logWarning(String moduleName, String methodName, String msg) {
    	
    	if (loggingEnabled)
    		Log.w(moduleName, methodName + " - " + msg);
    }
    
    public static void logErrorMessage(String moduleName, String methodName, String msg) {
    	
    	if (loggingEnabled)
    		Log.e(moduleName, methodName + " - " + msg);
    }
    
    public static void logErrorWithDetail(String moduleName, String methodName, String msg1, String msg2) {
    	
    	if (loggingEnabled)
    		Log.e(moduleName, methodName + " - " + msg1 + " - " + msg2);
    }
    
    /**
     * The exception is passed to logcat so its stack trace is printed with the message.
     */
    public static void logException(String moduleName, String methodName, String msg, Exception ex) {
    	
    	if (loggingEnabled)
    		Log.e(moduleName, methodName + " - " + msg, ex);
    }

	
	public static void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}
}
