/*
 * Re-sends each received media-button intent as a broadcast with action ACTION_REMOTE_MEDIA_BUTTON
 * and the same extras. The send is posted to the Handler from handlerOption rather than made
 * inside onReceive.
 */
package com.evsalio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import zz.ZF;
import zz.io.ZHandler;
import zz.io.ZLog;

public class ZMediaButtonReceiver extends BroadcastReceiver{
	public static final String ACTION_REMOTE_MEDIA_BUTTON="ZActon.remote.media.button";
	private final ZHandler handler = new ZHandler();
	@Override
	public void onReceive(final Context context, Intent intent) {
		try{
			ZLog.info(intent);
			final Intent it = new Intent(ACTION_REMOTE_MEDIA_BUTTON);
			it.putExtras(intent.getExtras());
			handler.handlerOption().foreach(new ZF<Handler, Void>() {
				@Override
				public Void f(Handler handler) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							context.sendBroadcast(it);
						}
					});

					return null;
				}
			});

		}catch(Exception e){
			// Any failure, such as an intent without extras, is printed, and the button press is
			// dropped.
			e.printStackTrace();
		}
	}
}
