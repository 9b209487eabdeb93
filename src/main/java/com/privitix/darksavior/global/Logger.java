/*
 * Static wrapper over android.util.Log that writes debug-level lines under the "UE3" tag, with one
 * switch that silences both plain and exception logging.
 */
package com.privitix.darksavior.global;

import android.util.Log;

class Logger 
{
	private static final String TextTag = "UE3";

	private static boolean bAllowLogging = true;
	private static boolean bAllowExceptionLogging = true;

	public static void SuppressLogs() 
	{
		bAllowExceptionLogging = false;
		bAllowLogging = false;
	}

	public static void LogOut(final String InLog) 
	{
		if (bAllowLogging) 
		{
			Log.d(TextTag, InLog);
		}
	}

	public static void ReportException(final String InException, Exception InActualError) 
	{
		if (bAllowExceptionLogging) 
		{
			// Only the exception's message is logged, not its stack trace.
			Log.d(TextTag, "EXCEPTION: "+ InException +" : "+ InActualError.getMessage());
		}
	}

}
