/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): events are only
 * written to the Android log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent
{
	private static final String tag = "MobclickAgent";

	public static void onEvent(Context context, String event, Map<String, String> values)
	{
		Log.i(tag, event + " " + values);
	}
}
