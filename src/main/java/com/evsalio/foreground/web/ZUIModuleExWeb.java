package com.evsalio.foreground.web;

import android.view.View;

import com.evsalio.activity.z6.R;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.ZModuleRemote;
import com.evsalio.common.module.ZRemoteWeb;
import com.evsalio.common.module.ZRemoteWebPlayer;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.foreground.ZUISystem;

import java.io.Serializable;

/**
 * Web module: the page (ZUIModuleExSubWebPage) and, over it, the article player
 * (ZUIModuleSubWebPlayer); one of the two is shown.
 */
public class ZUIModuleExWeb extends ZUIModuleEx {

	private static final Class<?>[] mClassSub = { ZUIModuleExSubWebPage.class, ZUIModuleSubWebPlayer.class };

	public ZUIModuleExWeb(ZUISystem system) {
		super(system);
	}

	@Override
	public int zGetViewResourceId() {
		return R.layout.zui_web;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends ZUIModuleExSub>[] zGetClassSubs() {
		return (Class<? extends ZUIModuleExSub>[]) mClassSub;
	}

	@Override
	protected Class<? extends ZModuleRemote> zGetClassModuleRemote() {
		return ZRemoteWeb.class;
	}

	@Override
	protected Class<? extends Serializable> zGetClassCacheType() {
		return null;
	}

	@Override
	protected void zOnStart(View view) {
		super.zOnStart(view);
		// The player is shown again when the background still holds an article player (-2: none).
		ZRemoteWebPlayer wp = zProxy().zLookup(ZRemoteWebPlayer.class);
		zShowPlayer(wp != null && wp.zWPSectionIDPlaying() != -2);
	}

	void zShowPlayer(boolean player) {
		View page = zGetSubView(ZUIModuleExSubWebPage.class);
		View wp = zGetSubView(ZUIModuleSubWebPlayer.class);
		if (page == null || wp == null) {
			return;
		}
		page.setVisibility(player ? View.GONE : View.VISIBLE);
		wp.setVisibility(player ? View.VISIBLE : View.GONE);
	}

	/**
	 * The page goes back in its own history first; the player goes back to the page; otherwise the
	 * service returns to ZSTATE_INIT.
	 */
	@Override
	public boolean zOnBackPressed() {
		if (super.zOnBackPressed()) {
			return true;
		}
		View wp = zGetSubView(ZUIModuleSubWebPlayer.class);
		if (wp != null && wp.getVisibility() == View.VISIBLE) {
			zShowPlayer(false);
		} else {
			try {
				zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_INIT);
			} catch (ZUIException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

}
