package com.sysafen.enhance;

/**
 * The runtime's log, written to the platform log.
 */
public class Log
{
	public static void e(String tag, String msg, Throwable tr)
	{
		android.util.Log.e(tag, msg, tr);
	}
}
