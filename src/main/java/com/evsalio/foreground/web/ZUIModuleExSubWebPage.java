package com.evsalio.foreground.web;

import android.view.View;

import com.evsalio.activity.z6.R;
import com.evsalio.common.module.ZRemoteWeb;
import com.evsalio.common.module.ZRemoteWebPlayer;
import com.evsalio.foreground.ZUIModuleExSub;

import java.io.Serializable;

import zz.ZF;
import zz.web.xview.ZWebView;

/**
 * The web page: loads the url handed over through ZRemoteWeb; "read aloud" gives the page's HTML
 * to the background player and shows the player.
 */
public class ZUIModuleExSubWebPage extends ZUIModuleExSub implements View.OnClickListener {

	/**
	 * The url last handed over, loaded again when the view is rebuilt.
	 */
	public static class MYSTATE implements Serializable {
		private static final long serialVersionUID = 3541286740316829407L;
		String mUrl = null;
	}

	private ZWebView mWebView = null;

	@Override
	protected void zOnStart(View view) {
		mWebView = (ZWebView) view.findViewById(R.id.z_web_view);
		view.findViewById(R.id.z_web_read).setOnClickListener(this);
		MYSTATE state = (MYSTATE) zGetCache();
		if (state != null && state.mUrl != null) {
			mWebView.loadUrl(state.mUrl);
		}
	}

	@Override
	public int zGetViewId() {
		return R.id.z_web_page;
	}

	@Override
	public void zOnUpdateUI() {
		ZRemoteWeb rw = zGetParent().zProxy().zLookup(ZRemoteWeb.class);
		if (rw == null || mWebView == null) {
			return;
		}
		String url = rw.zNewUrl();
		if (url != null) {
			rw.zClearUrlCache();
			MYSTATE state = (MYSTATE) zGetCache();
			if (state != null) {
				state.mUrl = url;
				zSetCache(state);
			}
			mWebView.loadUrl(url);
		}
	}

	@Override
	public boolean zOnBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}

	/**
	 * The HTML comes back from the page's script through the callback, on the UI thread.
	 */
	@Override
	public void onClick(View v) {
		final String url = mWebView.getUrl();
		if (url == null) {
			return;
		}
		mWebView.html(new ZF<String, Void>() {
			@Override
			public Void f(String html) {
				ZRemoteWebPlayer wp = zGetParent().zProxy().zLookup(ZRemoteWebPlayer.class);
				if (html != null && wp != null) {
					wp.zWPStart(url);
					wp.zWPSetHtml(html);
					((ZUIModuleExWeb) zGetParent()).zShowPlayer(true);
				}
				return null;
			}
		});
	}

	@Override
	public Class<? extends Serializable> zGetClassCacheType() {
		return MYSTATE.class;
	}

}
