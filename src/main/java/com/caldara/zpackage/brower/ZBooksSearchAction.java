/*
 * Runs one asynchronous book search at a time. zSearch builds a ZChannelSearchStation, fills its
 * ZBooksSearch_V1 request with the trimmed key and the maximum count, and sends it. When the
 * station's OnCallBack fires, the error id goes to mZHandler as the what of an empty message. Its
 * handleMessage turns the returned items into ZChannelItem results, reports them through
 * ZBooksSearchActionEvent and releases the station. A non-null station marks a search in progress,
 * and zClose releases it early so that a late reply is ignored.
 */
package com.caldara.zpackage.brower;

import android.content.Context;
import android.os.Message;

import com.caldara.terminal.io.ZHandler;
import com.caldara.zpackage.base.ZPackageDef;
import com.caldara.zpackage.base.zCommStation;

import java.util.LinkedList;

/**
 * <pre>
 * 一次书籍查询的流程处理类，采用异步的方法实现，通过传入的Context参数和事件回调ZBooksSearchActionEvent接口来实现功能
 * </pre>
 * 
 *
 */
public class ZBooksSearchAction {

	/**
	 * <pre>
	 * 服务的客户端实现
	 * 
	 * </pre>
	 */
	class ZChannelSearchStation extends zCommStation {
		private final ZBooksSearch_V1 mPack = (ZBooksSearch_V1) mPackage;

		public ZChannelSearchStation(Context context) {
			super(context, new ZBooksSearch_V1());
		}

		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			mZHandler.handler.sendEmptyMessage(ErrId);
		}
	}

	private final Context mContext;
	private ZBooksSearchActionEvent mZBooksSearchActionEvent = null;

	public void zSetZBooksSearchActionEvent(ZBooksSearchActionEvent event) {
		this.mZBooksSearchActionEvent = event;
	}

	private String mKeyString = null;
	private final LinkedList<ZChannelItem> mSearchResult = new LinkedList<ZChannelItem>();

	public ZBooksSearchAction(Context context) {
		this.mContext = context;
	}

	/**
	 * 
	 * @param keystring
	 * @param maxcount
	 * @return true 查询启动 false 查询不能启动
	 */
	public boolean zSearch(String keystring, int maxcount) {
		// Refuses to start while a station exists or when keystring is null; a new search clears
		// the previous results before sending.
		if (!zIsSearching() && (keystring != null)) {
			mKeyString = keystring.trim();
			mSearchResult.clear();
			this.mZChannelSearchStation = new ZChannelSearchStation(mContext);
			this.mZChannelSearchStation.mPack.mRequest.mKeyString = mKeyString;
			this.mZChannelSearchStation.mPack.mRequest.mMaxCount = maxcount;
			this.mZChannelSearchStation.zSendPackage();
			return true;
		} else {
			return false;
		}
	}

	private ZChannelSearchStation mZChannelSearchStation = null;

	public boolean zIsSearching() {
		return (this.mZChannelSearchStation != null);
	}

	/**
	 * 获取当前查询字符串
	 */
	public String zGetKeyString() {
		return mKeyString;
	}

	public ZChannelItem[] zGetResult() {
		return mSearchResult.toArray(new ZChannelItem[mSearchResult.size()]);
	}

	public void zClose() {
		if (this.mZChannelSearchStation != null) {
			this.mZChannelSearchStation.zRelease();
			this.mZChannelSearchStation = null;
		}
	}

	private final ZHandler mZHandler = new ZHandler() {

		@Override
		public void handleMessage(Message msg) {
			// A null station means zClose already ran or the reply was already handled, so the
			// message is dropped.
			if (ZBooksSearchAction.this.mZChannelSearchStation != null) {
				zProc(msg.what);
				if (mZBooksSearchActionEvent != null) {
					mZBooksSearchActionEvent.zOnBooksSearcEnd(mKeyString, ZBooksSearchAction.this.zGetResult());
				}
				// The station is cleared only after the event callback, so a zSearch called from
				// inside zOnBooksSearcEnd still sees a search in progress and returns false.
				ZBooksSearchAction.this.mZChannelSearchStation.zRelease();
				ZBooksSearchAction.this.mZChannelSearchStation = null;
			}
		}

		void zProc(int ErrId) {
			// Only a zOK reply adds items. Any other error id still ends the search and reports
			// the stored results, which are empty because zSearch cleared them.
			if (ErrId == ZPackageDef.zOK) {
				ZBooksSearch_V1.ZItem[] items = ZBooksSearchAction.this.mZChannelSearchStation.mPack.zClientGetItems();
				if ((items != null) && (items.length > 0)) {
					for (ZBooksSearch_V1.ZItem it : items) {
						mSearchResult.add(new ZChannelItem(it.Ids, it.Name, it.Introduction));
					}
				}
			}
		}
	};

	public interface ZBooksSearchActionEvent {
		void zOnBooksSearcEnd(String keyword, ZChannelItem[] items);
	}

}
