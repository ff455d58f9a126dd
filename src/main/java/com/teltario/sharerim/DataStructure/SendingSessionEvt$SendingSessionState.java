package com.teltario.sharerim.DataStructure;

/**
 * Indicate the type of sending event
 * 
 */
public enum SendingSessionEvt$SendingSessionState
{
	/**
	 * The last two states mark list and dialog events rather than transfer steps.
	 */
	SESSION_START, SESSION_CONNECTING, SESSION_PROGRESS, SESSION_END, // Normal
																																			// case
	SESSION_HAVE_SEND_FILE_LIST, SESSION_DISMISS_CONNECTIONTIMEOUT_DIALOG;
}
