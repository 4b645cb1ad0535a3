/*
 * Gates Android logging by one shared static level; each helper logs only when the level matches
 * its own or is ALL, so levels pick one channel, not a threshold.
 */
package pax.ecr.protocol.api;

import android.util.Log;

public class Debug
{
	/**
	 * Starts at NONE, so nothing logs until setDebugLevel runs.
	 */
	private static EDebugLevel level = EDebugLevel.DEBUG_LEVEL_NONE;

	public static void setDebugLevel(EDebugLevel v)
	{
		level = v;
	}

	static void d(String header, String message)
	{
		if (level == EDebugLevel.DEBUG_LEVEL_D || level == EDebugLevel.DEBUG_LEVEL_ALL)
			Log.d(header, message);
	}

	static void w(String header, String message)
	{
		if (level == EDebugLevel.DEBUG_LEVEL_W || level == EDebugLevel.DEBUG_LEVEL_ALL)
			Log.w(header, message);
	}

	static void e(String header, String message)
	{
		if (level == EDebugLevel.DEBUG_LEVEL_E || level == EDebugLevel.DEBUG_LEVEL_ALL)
			Log.e(header, message);
	}


	public enum EDebugLevel
	{
		DEBUG_LEVEL_NONE, DEBUG_LEVEL_ALL, DEBUG_LEVEL_D, DEBUG_LEVEL_W, DEBUG_LEVEL_E
	}
}
