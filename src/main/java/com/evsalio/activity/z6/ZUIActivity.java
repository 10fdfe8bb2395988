/*
 * Base activity that obtains a shared ZProxy, builds a ZUISimpleSystem on it, and then runs
 * zOnUpdateUI. If no proxy activity exists yet, it creates one and waits for
 * zOnProxyActivityReady; otherwise it initialises at once. onDestroy closes the UI system. It also
 * closes the proxy activity, but only when this activity created it.
 */
package com.evsalio.activity.z6;

import android.os.Bundle;

import com.dravono.ZLog;
import com.zallavik.ZProxy;
import com.zallavik.android.ZProxyActivity;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUISimpleSystem;
import com.evsalio.zview.ZActivity;

public abstract class ZUIActivity extends ZActivity implements ZProxyActivity.ZOnProxyActivityReady,
		ZUISimpleSystem.ZUISimpleSystemEvent {
	private boolean mIsCreateZProxyActivityFromMe = false;
	protected ZUISimpleSystem mZUISimpleSystem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ZProxyActivity.zGet() == null) {
			ZProxyActivity.zCreate("ui_main", this, "com.evsalio.activity.z6", this);
			mIsCreateZProxyActivityFromMe = true;
			ZLog.info("CreateZProxyActivityFromMe");
		} else {
			zInit(ZProxyActivity.zGet());
		}
	}

	private void zInit(ZProxy proxy) {
		// The null check makes init run once even if both the direct path and the ready callback
		// reach it. A ZUIException finishes the activity instead.
		if (mZUISimpleSystem == null) {
			try {
				mZUISimpleSystem = new ZUISimpleSystem(this, proxy, this);
			} catch (ZUIException e) {
				e.printStackTrace();
				finish();
				return;
			}
			zOnUpdateUI();
		}
	}

	@Override
	protected void onDestroy() {
		ZLog.info(" exit." + this);
		if (mZUISimpleSystem != null) {
			mZUISimpleSystem.zClose();
			mZUISimpleSystem = null;
		}
		if (mIsCreateZProxyActivityFromMe) {
			ZProxyActivity.zClose();
		}
		super.onDestroy();
	}

	@Override
	public void zOnProxyActivityReady(ZProxy proxy) {
		zInit(proxy);
	}

}
