/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize.UMShareAPI). No share platform is
 * present, so an activity result handed on to it is only written to the Android log.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UMShareAPI
{
	private static final String tag = "UMShareAPI";

	private static UMShareAPI mInstance = null;

	public static synchronized UMShareAPI get(Context context)
	{
		if (mInstance == null)
			mInstance = new UMShareAPI();
		return mInstance;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(tag, "onActivityResult " + requestCode + " " + resultCode + " " + data);
	}
}
