/*
 * Plain-activity twin of the other entry activity. It clones the delivered intent and places it in
 * a package-limited "zz.action.intent" broadcast under the "intent" key. A ZHandler post then
 * sends it and finishes. A later intent arriving through onNewIntent is forwarded the same way.
 */
package com.evsalio.activity.z6.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravono.ZLog;

import zz.io.ZHandler;

public class WXPayEntryActivity extends Activity {

	private ZHandler zHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		zHandler = new ZHandler();
		procIntent(zHandler);
	}

	private void procIntent(ZHandler zHandler) {
		try {
			Intent intent = (Intent) getIntent().clone();
			ZLog.info(intent);
			if (intent != null) {
				final Intent newInt = new Intent("zz.action.intent");
				// Restricting the package means only this app's receivers get the wrapped intent.
				newInt.setPackage(getPackageName());
				newInt.putExtra("intent", intent);
				//延迟发送广播,发送之后关闭activity
				zHandler.post(new Runnable() {
					@Override
					public void run() {
						sendBroadcast(newInt);
						ZLog.info(newInt);
						WXPayEntryActivity.this.finish();
					}
				});
			}else{
				this.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);//这里更新intent,用新的intent再解析一遍
		procIntent(zHandler);
	}
}
