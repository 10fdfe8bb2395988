/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat.StatService): events are only
 * written to the Android log.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

public class StatService
{
	private static final String tag = "StatService";

	public static void trackCustomBeginEvent(Context context, String event)
	{
		Log.i(tag, "begin " + event);
	}

	public static void trackCustomEndEvent(Context context, String event)
	{
		Log.i(tag, "end " + event);
	}

	public static void trackCustomKVEvent(Context context, String event, Properties properties)
	{
		Log.i(tag, event + " " + properties);
	}
}
