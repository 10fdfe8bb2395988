/*
 * Keeps the channel browser's state: the latest and recommended lists, the channel now open, and
 * the books updated today or yesterday. zOpen and zSetBookUpdateType mark their target as updating
 * and send a request carrying the cached version. The station callback passes the reply to
 * zOnBrower or zOnBooksUpdate, which build new channel objects only when the server's version
 * differs, save them with zObject2, and fire the event. Fields are volatile for readers on other
 * threads, and the synchronized methods keep a reply from interleaving with a new request. The
 * static helpers convert between id arrays, "1-2" strings and "/1/2" paths.
 */
package com.caldara.zpackage.brower;

import android.content.Context;

import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.base.ZPackageDef;
import com.caldara.zpackage.base.zCommStation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * <pre>
 * 频道管理：通过 ZBooksBrower_V3 浏览频道（"/0/0" 最新，"/0/1" 推荐，其它路径为子频道），
 * 通过 ZBooksUpdate_V1 取得今天、昨天的书籍更新。
 * 频道缓存在 zObject2 的 "channe" 下，与 ZModulePlayerCloud 读取的一样：
 * 最新、推荐以类名保存，其它频道以 ids 串（如 "1-2"）保存。
 * 服务器的回复在后台线程到达，事件也在该线程回调。
 * </pre>
 * 
 *
 */
public class ZChannelManager {

	public interface ZChannelManagerEvent {
		void zOnCurrChannelUpdateComplete(ZChannelCommon ch);

		void zOnLatestUpdateComplete();

		void zOnRecommendUpdateComplete();

		void zOnBooksUpdateComplete();
	}

	private static final String PACKNAME = "channe";

	private final Context mContext;
	private final ZChannelManagerEvent mEvent;
	private volatile boolean mIsClose = false;
	private volatile ZChannelLatest mLatest;
	private volatile ZChannelRecommend mRecommend;
	/** 当前频道，回复到达前为缓存的或空的频道（zIsUpdating 为 true） */
	private volatile ZChannelCommon mCurr = null;
	private volatile ZBooksUpdateChannel mBooksUpdate = null;
	/** ZBooksUpdate_V1.TYPE_DAY 或 TYPE_YESTERDAY */
	private volatile int mBooksUpdateType = 0;

	public ZChannelManager(Context context, ZChannelManagerEvent event) {
		mContext = context;
		mEvent = event;
		// Either list may be null when nothing was saved; the browse request then sends version 0
		// for it.
		mLatest = (ZChannelLatest) zObject2.zLoad(ZChannelLatest.class, PACKNAME);
		mRecommend = (ZChannelRecommend) zObject2.zLoad(ZChannelRecommend.class, PACKNAME);
	}

	/** 之后到达的回复不再处理，也不再回调 */
	public void zClose() {
		mIsClose = true;
	}

	public ZChannelCommon zGetChannelCurr() {
		return mCurr;
	}

	public ZChannelLatest zGetChannelLatest() {
		return mLatest;
	}

	public ZChannelRecommend zGetZChannelRecommend() {
		return mRecommend;
	}

	public ZBooksUpdateChannel zGetBooksUpdate() {
		return mBooksUpdate;
	}

	public void zOpenChannels(ZChannelItem item) {
		if (item != null && item.getIds() != null) {
			zOpen(item.getIds(), item.getTitle());
		}
	}

	/** {1,2} 的上一级为 {1}，{1} 的为根 {0}，根没有上一级 */
	public void zOpenChannelParent() {
		// Works on a snapshot of mCurr, so a null current channel or the root {0} opens nothing.
		ZChannelCommon ch = mCurr;
		int[] ids = (ch == null) ? null : ch.zGetIds();
		if (ids != null && ids.length > 1) {
			// No title is passed, so a parent that is not in the cache has a null title until its
			// reply arrives.
			zOpen(Arrays.copyOf(ids, ids.length - 1), null);
		} else if (ids != null && ids.length == 1 && ids[0] != 0) {
			zOpen(new int[] { 0 }, null);
		}
	}

	private synchronized void zOpen(int[] ids, String title) {
		// The cache key is the ids string, e.g. {1,2} gives "1-2", the same key zOnBrower saves
		// under.
		String sids = zIds2String(ids);
		Serializable o = zObject2.zLoad(sids, PACKNAME);
		// A channel that was never saved starts empty, with version 0 and the given title.
		ZChannelCommon ch = (o instanceof ZChannelCommon) ? (ZChannelCommon) o : new ZChannelCommon(ids, 0, title,
				false, null);
		// Marked updating before it becomes current, so the UI shows loading until zOnBrower
		// clears the flag for these ids.
		ch.zSetUpdating(true);
		mCurr = ch;
		// Every call sends a new request; a late reply for other ids is still cached but no longer
		// fires the current-channel event.
		new ZBrowerStation(ids, ch.zGetVesion()).zSendPackage();
	}

	/**
	 * @param type
	 *            1 今天，2 昨天
	 */
	public synchronized void zSetBookUpdateType(int type) {
		// Any type other than 2 means today.
		int t = (type == 2) ? ZBooksUpdate_V1.TYPE_YESTERDAY : ZBooksUpdate_V1.TYPE_DAY;
		ZBooksUpdateChannel ch = mBooksUpdate;
		// A first call or a switched type starts a fresh empty channel with version -1, so the
		// first reply with any other version replaces it; the same type reuses the current channel
		// and its version.
		if (ch == null || t != mBooksUpdateType) {
			ch = new ZBooksUpdateChannel(-1, "", null);
			mBooksUpdate = ch;
			mBooksUpdateType = t;
		}
		ch.zSetUpdating(true);
		new ZUpdateStation(t, ch.zGetVesion()).zSendPackage();
	}

	/** 从书籍更新中去掉一项，同一版本的更新再到达时也不再出现 */
	public synchronized boolean zRemoveBookItemForUpdate(ZChannelItem item) {
		ZBooksUpdateChannel ch = mBooksUpdate;
		if (ch == null) {
			return false;
		}
		// The list is copied so the current channel object is left unchanged; remove uses
		// ZChannelItem.equals and takes out only the first match.
		ArrayList<ZChannelItem> items = new ArrayList<ZChannelItem>(ch.zGetChannelItemsList());
		if (!items.remove(item)) {
			return false;
		}
		// Keeping the version means a later reply of the same version leaves this shortened list
		// in place, while a new version brings the full list back.
		ZBooksUpdateChannel nch = new ZBooksUpdateChannel(ch.zGetVesion(), ch.zGetTitle(), items);
		nch.zSetUpdating(ch.zIsUpdating());
		mBooksUpdate = nch;
		return true;
	}

	class ZBrowerStation extends zCommStation {
		/**
		 * Field initializers run after the zCommStation constructor, so this reads mPackage as
		 * that constructor left it.
		 */
		private final ZBooksBrower_V3 mPack = (ZBooksBrower_V3) mPackage;
		private final int[] mIds;

		ZBrowerStation(int[] ids, long version) {
			super(mContext, new ZBooksBrower_V3());
			mIds = ids;
			ZBooksBrower_V3.sRequest request = (ZBooksBrower_V3.sRequest) mPack.zGetRequestPackage();
			request.mDirBrower = zStringIds2Path(zIds2String(ids));
			request.mVersionInfo = version;
			// The cached versions of latest and recommended go with every browse, and zOnBrower
			// skips a sub-response whose version equals the one requested.
			request.mVersionChannelLatest = (mLatest == null) ? 0L : mLatest.zGetVesion();
			request.mVersionChannelRecommend = (mRecommend == null) ? 0L : mRecommend.zGetVesion();
		}

		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			zRelease();
			if (!mIsClose) {
				// On error the reply is null, and zOnBrower still ends the updating state of the
				// current channel and fires its event.
				zOnBrower(mIds, (ErrId == ZPackageDef.zOK) ? mPack.zClientGetResponse() : null);
			}
		}
	}

	/** 新版本的频道替换旧的并保存；请求的频道仍为当前频道时，无论成败都回调 */
	private synchronized void zOnBrower(int[] idsRequest, ZBooksBrower_V3.SubResponse[] response) {
		// Holds the last plain channel in the reply, if there is more than one.
		ZChannelCommon ch = null;
		if (response != null) {
			for (ZBooksBrower_V3.SubResponse sub : response) {
				// An unchanged version carries nothing new, and the cached object stays as it is.
				if (sub.mVersionInfo == sub.mVersionInfoRequest) {
					continue;
				}
				if (ZBooksBrower_V3.zChannelLatest.equals(sub.mDirBrower)) {
					ZChannelLatest latest = new ZChannelLatest(sub.mVersionInfo, zBookItems(sub));
					latest.zSetUpdating(false);
					zObject2.zSave(latest, PACKNAME);
					mLatest = latest;
					mEvent.zOnLatestUpdateComplete();
				} else if (ZBooksBrower_V3.zChannelRecommend.equals(sub.mDirBrower)) {
					ZChannelRecommend recommend = new ZChannelRecommend(sub.mVersionInfo, zBookItems(sub));
					recommend.zSetUpdating(false);
					zObject2.zSave(recommend, PACKNAME);
					mRecommend = recommend;
					mEvent.zOnRecommendUpdateComplete();
				} else if (zPath2Ids(sub.mDirBrower) != null) {
					ch = zChannel(sub);
					zObject2.zSave(zIds2String(ch.zGetIds()), ch, PACKNAME);
				}
			}
		}
		ZChannelCommon curr = mCurr;
		// Only when no other channel was opened meanwhile; otherwise the reply just updated the
		// cache.
		if (curr != null && Arrays.equals(curr.zGetIds(), idsRequest)) {
			// The fresh channel replaces the current one only if its ids match. With an unchanged
			// version or a failed request, the cached or empty channel stays current and is only
			// marked done.
			if (ch != null && Arrays.equals(ch.zGetIds(), idsRequest)) {
				curr = ch;
				mCurr = ch;
			}
			curr.zSetUpdating(false);
			mEvent.zOnCurrChannelUpdateComplete(curr);
		}
	}

	/** 书名为 "ids:Title"，ids 为书所在频道的，如 "1-2:3-Title" */
	private static ArrayList<ZChannelItem> zBookItems(ZBooksBrower_V3.SubResponse sub) {
		// E.g. "1-2:3-Title" gives ids {1,2} and the name "3-Title". A name without a colon, with
		// a leading colon, or with a non-numeric prefix keeps its whole name and gets ids {0}.
		ArrayList<ZChannelItem> items = new ArrayList<ZChannelItem>();
		for (ZBooksBrower_V3.SubResponse.Item it : sub.mItems) {
			String name = it.Name;
			int[] ids = { 0 };
			int pos = name.indexOf(':');
			if (pos > 0 && zStringIds2Ids(name.substring(0, pos)) != null) {
				ids = zStringIds2Ids(name.substring(0, pos));
				name = name.substring(pos + 1);
			}
			items.add(new ZChannelItem(ids, name, it.Introduction));
		}
		return items;
	}

	/**
	 * 子频道的项为 "N-Title"，ids 为频道的加上 N（根 {0} 的项为 {N}）；结束频道的项（书）ids 与频道相同。
	 * 标题为路径最后一段，如 "/1/2-Night tales" 为 "2-Night tales"，"/3-Travel" 为 "3-Travel"；根 "/0" 无标题
	 */
	private static ZChannelCommon zChannel(ZBooksBrower_V3.SubResponse sub) {
		int[] ids = zPath2Ids(sub.mDirBrower);
		boolean root = ids.length == 1 && ids[0] == 0;
		// For a sub-channel list the copy gets one extra slot, e.g. "/1/2" gives {1,2,_}. The
		// root's copy {0} has its only slot overwritten, so its items get {N}. An end channel
		// keeps the ids unchanged.
		int[] subids = (sub.mIsChannelEnd || root) ? ids.clone() : Arrays.copyOf(ids,
				ids.length + 1);
		ArrayList<ZChannelItem> items = new ArrayList<ZChannelItem>();
		for (ZBooksBrower_V3.SubResponse.Item it : sub.mItems) {
			if (!sub.mIsChannelEnd) {
				// The last slot is set before the item is built, e.g. item "5-Title" under {1,2}
				// gets {1,2,5}.
				subids[subids.length - 1] = zGetIndexOfPath(it.Name);
			}
			items.add(new ZChannelItem(subids, it.Name, it.Introduction));
		}
		int pos = sub.mDirBrower.lastIndexOf('/');
		// A path without any "/" also gets an empty title.
		String title = (pos >= 0 && !root) ? sub.mDirBrower.substring(pos + 1) : "";
		ZChannelCommon ch = new ZChannelCommon(ids, sub.mVersionInfo, title, sub.mIsChannelEnd, items);
		ch.zSetUpdating(false);
		return ch;
	}

	class ZUpdateStation extends zCommStation {
		private final ZBooksUpdate_V1 mPack = (ZBooksUpdate_V1) mPackage;
		private final int mType;

		ZUpdateStation(int type, long version) {
			super(mContext, new ZBooksUpdate_V1());
			mType = type;
			// The cached version goes with the request; it is -1 for a fresh channel.
			mPack.zClientSet(version, type, null);
		}

		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			zRelease();
			if (!mIsClose) {
				zOnBooksUpdate(mType, (ErrId == ZPackageDef.zOK) ? mPack : null);
			}
		}
	}

	private synchronized void zOnBooksUpdate(int type, ZBooksUpdate_V1 pack) {
		ZBooksUpdateChannel ch = mBooksUpdate;
		// A reply for a type the user has since switched away from is dropped without an event.
		if (ch == null || type != mBooksUpdateType) {
			return;
		}
		// With the same version, the existing channel, including any removals, stays.
		if (pack != null && pack.zClientGetVersion() != ch.zGetVesion()) {
			ArrayList<ZChannelItem> items = new ArrayList<ZChannelItem>();
			if (pack.zClientGetItems() != null) {
				for (ZBooksUpdate_V1.ZItem it : pack.zClientGetItems()) {
					items.add(new ZChannelItem(it.Ids, it.Name, it.Introduction));
				}
			}
			ch = new ZBooksUpdateChannel(pack.zClientGetVersion(), "", items);
			mBooksUpdate = ch;
		}
		// Runs after a failure as well, so the UI leaves its loading state even then.
		ch.zSetUpdating(false);
		mEvent.zOnBooksUpdateComplete();
	}

	/** {0, 3} 为 "0-3" */
	public static String zIds2String(int[] ids) {
		if (ids == null) {
			return null;
		}
		StringBuilder s = new StringBuilder();
		// An empty array gives "", not null.
		for (int i = 0; i < ids.length; i++) {
			s.append((i > 0) ? "-" : "").append(ids[i]);
		}
		return s.toString();
	}

	/** "0-3" 为 "/0/3" */
	public static String zStringIds2Path(String ids) {
		return (ids == null) ? null : "/" + ids.replace('-', '/');
	}

	/** "0-3" 为 {0, 3}，不是数字时为 null */
	public static int[] zStringIds2Ids(String ids) {
		if (ids == null || ids.length() == 0) {
			return null;
		}
		// split drops trailing dashes, so "1-" gives {1}. An empty or non-numeric part, as in
		// "1--2" or "1-x", gives null.
		String[] ss = ids.split("-");
		int[] r = new int[ss.length];
		try {
			for (int i = 0; i < ss.length; i++) {
				r[i] = Integer.parseInt(ss[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return r;
	}

	/** "/0/3" 与 "/1/2-Night tales" 为 {0, 3} 与 {1, 2}，没有一段时为 null */
	public static int[] zPath2Ids(String path) {
		if (path == null) {
			return null;
		}
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Empty segments from leading, doubled or trailing slashes are skipped, so "/" or "" gives
		// null.
		for (String s : path.split("/")) {
			if (s.length() > 0) {
				// A non-numeric segment becomes 0 instead of failing.
				list.add(zGetIndexOfPath(s));
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		int[] r = new int[list.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = list.get(i);
		}
		return r;
	}

	/** "N-Title" 或 "N" 为 N，不是数字时为 0 */
	public static int zGetIndexOfPath(String name) {
		int pos = name.indexOf('-');
		try {
			// A dash at position 0 is not a separator, so "-5" parses to -5, and "Title" gives 0.
			return Integer.parseInt((pos > 0) ? name.substring(0, pos) : name);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
