package com.teltario.sharerim.DataStructure;

public enum SendingTimeoutEvt$SendingTimeoutEnum
{
	/**
	 * The third name is spelled TIMOUT_CONNECTION; callers must use it as written.
	 */
	TIMEOUT_FIND_AP, TIMEOUT_DISCOVER, TIMOUT_CONNECTION;
}
