/*
 * Manages cloud channel browsing and book search for one background module state, and exposes both
 * through the MyService proxy that zGetProxyService returns. zOnStart creates the channel manager
 * and the search action, and zOnClose closes them and sets them back to null. MyService checks for
 * null on each call, so calls made before start or after close return null or false, or do
 * nothing. MyService's mType decides whether the current channel is the book-update list
 * (TYPE_TODAY or TYPE_YESTERDAY) or the manager's current channel. Manager update events and the
 * end of a search all lead to zUpdateUI.
 */
package com.evsalio.background.module;

import com.dravono.ZLog;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteCloudChannel;
import com.caldara.zpackage.brower.ZAbsChannel;
import com.caldara.zpackage.brower.ZBooksSearchAction;
import com.caldara.zpackage.brower.ZChannelCommon;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.brower.ZChannelLatest;
import com.caldara.zpackage.brower.ZChannelManager;
import com.caldara.zpackage.brower.ZChannelRecommend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 云客户端--频道管理
 * 
 */
public class ZModuleCloudChannel extends ZModule {
	/** 推荐、最新 、书籍更新等频道管理 */
	private ZChannelManager mZChannelManager = null;
	/** 书籍搜索动作 */
	private ZBooksSearchAction mZBooksSearchAction = null;
	/** 本模块的公开服务接口 */
	private final MyService mMyService = new MyService();

	/**
	 * 
	 * @param state
	 *            所属状态
	 */
	public ZModuleCloudChannel(ZState state) throws ZBackException {
		super(state);
	}

	/**
	 * The manager gets mMyService as its event listener, so every update-complete callback it
	 * raises reaches MyService and refreshes the UI.
	 */
	@Override
	public void zOnStart() throws ZBackException {
		super.zOnStart();
		ZLog.info("");
		mZChannelManager =new ZChannelManager(zGetContext(), mMyService);
		mZBooksSearchAction = new ZBooksSearchAction(zGetContext());
		// When a search finishes, the UI is refreshed so it can fetch the result through
		// zGetSearchResult; the key and array passed to the callback are not used here.
		mZBooksSearchAction
				.zSetZBooksSearchActionEvent(new ZBooksSearchAction.ZBooksSearchActionEvent() {
					@Override
					public void zOnBooksSearcEnd(String key,
							ZChannelItem[] array) {
						zUpdateUI();
					}
				});
	}

	@Override
	public void zOnClose() {
		// Each helper is closed and then set to null, so a second zOnClose skips them and later
		// proxy calls see null.
		if (null != mZChannelManager) {
			mZChannelManager.zClose();
			mZChannelManager = null;
		}
		if (null != mZBooksSearchAction) {
			mZBooksSearchAction.zClose();
			mZBooksSearchAction = null;
		}
		super.zOnClose();
	}

	@Override
	public ZUnicastRemoteObject zGetProxyService() {
		return mMyService;
	}

	@Override
	public ZDeclare.ZEnumModule zGetType() {
		return ZDeclare.ZEnumModule.ZMODULE_CLOUD_CHANNEL;
	}

	/**
	 * 获得当前频道。
	 * 
	 * @return 当前频道。
	 */
	public ZAbsChannel zGetChannelCurr() {
		// Goes through the proxy so the mType choice applies here too, and the result is null once
		// the module is closed.
		return mMyService.zGetCloudChannel();
	}
	/**
	 * 
	 * 打开当前频道的上一级。
	 */
	public void zOpenParentChannel() {
		mMyService.zOpenParentChannel();
	}
	
	/**
	 * 获得上一次打开的（子/小说）频道
	 */
	public ZChannelItem zChannelItemLastClick(){
		// Returns only what zSetChannelClick last stored, which may be null.
		return mMyService.mChannelLastClick;
	}
	/**
	 * 频道数据的代理访问类。
	 * 
	 */
	class MyService extends ZUnicastRemoteObject implements ZRemoteCloudChannel,
			ZChannelManager.ZChannelManagerEvent {
		/** 访问频道的类型。 */
		private int mType = TYPE_CHANNEL;
		/** APP接口访问的缓冲对象 */
		private volatile Serializable mCache = null;
		/** 上一次打开的（子/小说）频道 */
		private volatile ZChannelItem mChannelLastClick=null;

		@Override
		public Serializable zGetCache() {
			return mCache;
		}

		@Override
		public void zSetCache(Serializable obj) {
			mCache = obj;
		}

		@Override
		public ZAbsChannel zGetCloudChannel() {
			// For example, after zSetType(TYPE_TODAY) this returns the manager's book-update
			// channel, and after zSetType(TYPE_CHANNEL) it returns the current browsed channel.
			return (null == mZChannelManager) 
					? null
					: (TYPE_TODAY == mType || TYPE_YESTERDAY == mType) ? mZChannelManager.zGetBooksUpdate() 
							: mZChannelManager.zGetChannelCurr();
		}

		@Override
		public boolean zRemoveChannel(ZChannelItem item) {
			// Removal is only tried in the today or yesterday mode, and the UI is refreshed only
			// when the manager reports that the item was removed.
			if (null != mZChannelManager && (TYPE_TODAY == mType || TYPE_YESTERDAY == mType)
					&& mZChannelManager.zRemoveBookItemForUpdate(item)) {
				zUpdateUI();
				return true;
			} else {
				return false;
			}
		}

		@Override
		public ZChannelRecommend zGetRecommendChannel() {
			return (null == mZChannelManager) ? null : mZChannelManager
					.zGetZChannelRecommend();
		}

		@Override
		public ZChannelLatest zGetLatestChannel() {
			return (null == mZChannelManager) ? null : mZChannelManager
					.zGetChannelLatest();
		}

		@Override
		public void zOpenChannel(ZChannelItem item) {
			// Opening a channel changes which channel zGetCloudChannel reports, so the UI is
			// refreshed right after.
			if (null != mZChannelManager) {
				mZChannelManager.zOpenChannels(item);
				zUpdateUI();
			}
		}

		@Override
		public void zOpenParentChannel() {
			if (null != mZChannelManager) {
				mZChannelManager.zOpenChannelParent();
				zUpdateUI();
			}
		}

		@Override
		public void zOnCurrChannelUpdateComplete(ZChannelCommon channel) {
			zUpdateUI();
		}

		@Override
		public void zOnLatestUpdateComplete() {
			zUpdateUI();
		}

		@Override
		public void zOnRecommendUpdateComplete() {
			zUpdateUI();
		}

		@Override
		public void zOnBooksUpdateComplete() {
			zUpdateUI();
		}

		@Override
		public void zSetChannelClick(ZChannelItem item) {
			mChannelLastClick = item;
		}

		@Override
		public int zGetType() {
			return mType;
		}

		@Override
		public void zSetType(int type) {
			mType = type;
			// The type is always stored, but it is passed to the manager only for the two
			// book-update types and only while the manager exists.
			if ((type == TYPE_TODAY || type == TYPE_YESTERDAY) && null != mZChannelManager) {
				mZChannelManager.zSetBookUpdateType(type);
			}
		}

		@Override
		public boolean zSearchChannel(String key, int maxCount) {
			// The UI is refreshed even when no search was started, and the result is false if the
			// search action is missing.
			boolean r = null != mZBooksSearchAction && mZBooksSearchAction.zSearch(key, maxCount);
			zUpdateUI();
			return r;
		}

		@Override
		public boolean zIsSearching() {
			return null != mZBooksSearchAction && mZBooksSearchAction.zIsSearching();
		}

		@Override
		public ZAbsChannel zGetSearchResult() {
			// The result array is copied into a new list each call; for example, three found items
			// give a channel holding a list of three.
			ZChannelItem[] its = (null == mZBooksSearchAction) ? null : mZBooksSearchAction.zGetResult();
			ZAbsChannel r;
			if (null != its && its.length > 0) {
				List<ZChannelItem> items = new ArrayList<ZChannelItem>();
				for (ZChannelItem it : its) {
					items.add(it);
				}
				r = new ZChannelCommon(null, 0, null, false,items);
			} else {
				// A null or empty result still returns a channel object, holding a null item list,
				// so callers never get null here.
				r = new ZChannelCommon(null, 0, null, false, null);
			}
			// The updating flag mirrors whether a search is still running, so the UI can show
			// progress on a partial or empty result.
			r.zSetUpdating(zIsSearching());
			return r;
		}

		@Override
		public String zGetSearchKeyString() {
			return (null == mZBooksSearchAction) ? null : mZBooksSearchAction.zGetKeyString();
		}
	}
}
