/*
 * Stand-in for the Umeng share SDK's WeChat callback screen
 * (com.umeng.weixin.callback.WXCallbackActivity). Without the WeChat SDK there is nothing to
 * hand the intent to, so it is a plain Activity; subclasses read the intent themselves.
 */
package com.umeng.weixin.callback;

import android.app.Activity;

public class WXCallbackActivity extends Activity
{
}
