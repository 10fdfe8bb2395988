/*
 * Runs cloud audiobook playback. The chosen channel item is opened in a zBookPlayer2, the item
 * after it is preloaded in NextCache, and that preloaded player takes over when the current one
 * ends. MyService is the remote interface clients use to pick an item, seek sections and pause;
 * the notification buttons, incoming calls and advertisement audio all pause and resume through
 * its zSetPause. Channel contents are refreshed either by server replies through
 * ZChannelCommStation or by a 10-second poll in ZCheckChannel, and both feed zUpdateChannel. A
 * persisted list of recent breakpoints lets zReadPrepare reopen an item at the section where it
 * was left.
 */
package com.evsalio.background.module;

import com.ZConfig;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.tencent.stat.StatService;
import com.dravono.ZLog;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.activity.z6.ZActivityProduct;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.background.state.cloud.player.ZStateCloudPlayer;
import com.evsalio.background.state.cloudchannel.ZStateCloudChannel;
import com.evsalio.background.state.init.ZStateInit;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemotePlayerCloud;
import com.caldara.terminal.bookreader.zBookPlayer2;
import com.caldara.terminal.bookreader.zServiceBookReaderCallBack;
import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zObject2;
import com.caldara.terminal.settings.data.zSettings;
import com.caldara.zpackage.advertisement.v2.ZAdv;
import com.caldara.zpackage.advertisement.v2.ZAdvT;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.brower.ZAbsChannel;
import com.caldara.zpackage.brower.ZBooksBrower_V3;
import com.caldara.zpackage.brower.ZChannelCollection;
import com.caldara.zpackage.brower.ZChannelCommon;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.brower.ZChannelLatest;
import com.caldara.zpackage.brower.ZChannelManager;
import com.caldara.zpackage.brower.ZChannelRecommend;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import zz.ZCase2;

public class ZModulePlayerCloud extends ZModule {
	/**
	 * Tag shared by the begin event in zOnStart and the end event in zOnClose, so the two
	 * statistics calls pair up.
	 */
	private static final String logTap = "cloudPlayerB";
	private final MyService mMyService;
	/**
	 * zSetChannelItem resets this to false whenever a different item is picked, and zOnTitlesEnd
	 * sets it back to true.
	 */
	private volatile boolean mIsTitlesComplete = false;// 用于防止在章节名称未加载完成前，播放有声小说的现象
	/**
	 * Channel whose item order decides what plays next. zReadPrepare takes it from
	 * ZModuleCloudChannel, and zUpdateChannel replaces it when a refreshed copy arrives.
	 */
	private ZAbsChannel mChannel = null;
	/**
	 * Null means no book is open. MyService getters then return defaults: paused, and zero for
	 * section counts.
	 */
	private volatile zBookPlayer2 mBookPlayer = null;
	/**
	 * Item now open. Equality against it decides whether a new selection restarts playback, and
	 * where the next item is looked up.
	 */
	private volatile ZChannelItem mItemPlaying = null;
	/**
	 * Player opened ahead of time for the item after mItemPlaying. OnEnd adopts its player instead
	 * of opening a new one.
	 */
	private NextCache mNextCache = null;
	/**
	 * zReadPrepare creates at most one of this field and mZCheckChannel, depending on whether the
	 * channel has ids.
	 */
	private ZChannelCommStation mZChannelCommStation = null;
	private ZCheckChannel mZCheckChannel = null;
	private BroadcastReceiverMgr mBroadcastReceiverMgr = null;
	private zSettingsReceiver mzSettingsReceiver = null;
	private ZAdvMgr mZAdvMgr = null;
	private ZModuleUtils.ZNotification zNotification = null;

	/**
	 * Breakpoint list loaded once in the constructor. Every zSaveBreakPoint call adds to it.
	 */
	private final zXNetPlayerBreakPointList mXNetPlayerBreakPointList;

	public ZModulePlayerCloud(ZState state) throws ZBackException {
		super(state);
		mMyService = new MyService();
		// Restores the breakpoints saved under the "channe" key. A null result, when nothing is
		// stored, falls back to an empty list.
		zXNetPlayerBreakPointList t = (zXNetPlayerBreakPointList) zObject2
				.zLoad(zXNetPlayerBreakPointList.class, "channe");
		if (t == null) {
			t = new zXNetPlayerBreakPointList();
		}// 使用局部变量确保final 对象成功赋值
		mXNetPlayerBreakPointList = t;
	}

	/**
	 * Plays advertisement audio with its own MediaPlayer while the book is paused, then puts the
	 * book back in the play state it had before. It registers with the ZAdv from ZModuleInit when
	 * mRegisterHandler handles the message sent by the constructor.
	 */
	class ZAdvMgr implements ZAdv.ZAdvEvent, MediaPlayer.OnCompletionListener {
		private MediaPlayer mMediaPlayer = null;
		/**
		 * Whether the book was playing when the ad arrived. onCompletion resumes only in that
		 * case.
		 */
		private boolean mIsPalyingWhenCome = false;
		ZHandler mRegisterHandler = new ZHandler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				ZModuleInit mi = zGetState().zGetModule(ZModuleInit.class);
				if (mi != null) {
					ZAdv adv = mi.zGetAdv();
					if (adv != null) {
						adv.zRegister(ZAdvMgr.this);
					}
				}
			}
		};

		public ZAdvMgr(Context con) {
			mRegisterHandler.handler.sendEmptyMessage(0);
		}

		@Override
		public boolean zOnAdvPlay(ZAdvT advt) {
			ZLog.info("");
			// Read before zSetPause(true) below, which would otherwise make it always read as
			// paused. With no player open, zIsPause reports true, so nothing is resumed
			// afterwards.
			mIsPalyingWhenCome = !mMyService.zIsPause();
			if (advt != null) {
				File audio = advt.zGetAudio();
				if (audio != null) {
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setOnCompletionListener(this);
					// Clients see the ad through MyService.zGetAdvT while it plays. onCompletion
					// clears it.
					mMyService.mzAdvT = advt;
					mMyService.zSetPause(true);
					try {
						mMediaPlayer.setDataSource(audio.getPath());
						mMediaPlayer.prepare();
						mMediaPlayer.start();
						return true;
					} catch (Exception e) {
						e.printStackTrace();
						mMediaPlayer.release();
						mMediaPlayer = null;
						onCompletion(null);
						return true;
					}
				}
			}
			// No ad or no audio file: the book is not touched, and false is returned.
			return false;
		}

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mMyService.mzAdvT = null;
			// When the book was already paused, zSetPause is not called, so the UI has to be
			// refreshed here instead.
			if (mIsPalyingWhenCome) {
				mMyService.zSetPause(false);
			} else {
				zUpdateUI();
			}
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}

		@Override
		public String zGetRemark() {

			String r = "";
			ZChannelItem ch = mItemPlaying;
			if (ch != null) {
				// The remark is the ids string of the item playing. It is empty when nothing plays
				// or when the conversion returns null.
				r = ZChannelManager.zIds2String(ch.getIds());
			}
			return r != null ? r : "";
		}

		/**
		 * Unregisters from the ad source and frees any MediaPlayer still playing. zOnClose calls
		 * this.
		 */
		public void zClose() {
			ZModuleInit mi = zGetState().zGetModule(ZModuleInit.class);
			if (mi != null) {
				ZAdv adv = mi.zGetAdv();
				if (adv != null) {
					adv.zUnRegister(this);
				}
			}
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	/**
	 * Recent breakpoints, newest first, capped at five. It is saved to storage on each add, and
	 * mPoints is the lock for all access.
	 */
	static class zXNetPlayerBreakPointList implements Serializable {
		private static final long serialVersionUID = -6847674542727386425L;
		private final ArrayList<zXNetPlayerBreakPoint> mPoints = new ArrayList<ZModulePlayerCloud.zXNetPlayerBreakPoint>();

		public void zAdd(ZChannelItem item, int sectionId) {
			synchronized (mPoints) {
				zXNetPlayerBreakPoint bp = new zXNetPlayerBreakPoint(item, sectionId);
				// Removal uses equals, which compares items, so each item keeps one entry and
				// moves to the front. For example, with A,B,C,D,E, adding C gives C,A,B,D,E;
				// adding F gives F,A,B,C,D once E is trimmed.
				mPoints.remove(bp);
				mPoints.add(0, bp);
				while (mPoints.size() > 5) {
					mPoints.remove(mPoints.get(mPoints.size() - 1));
				}
				// The save runs inside the lock, so a stored list never reflects a half-finished
				// add.
				zObject2.zSave(this, "channe");
			}
		}

		/**
		 * Returns a copy, so zMyStartId can walk it without holding the lock.
		 */
		public zXNetPlayerBreakPoint[] zGet() {
			synchronized (mPoints) {
				return mPoints.toArray(new zXNetPlayerBreakPoint[mPoints.size()]);
			}

		}
	}

	/**
	 * A section index plus the four VTM mode settings in force when it was saved. zMyStartId uses
	 * the section only if all four still match.
	 */
	static class zXNetPlayerBreakPoint implements Serializable {
		private static final long serialVersionUID = 1L;
		final ZChannelItem mItem;
		final int mSection;
		final int modeSection;
		final int modeReader;
		final int modeAuthor;
		final int modeTrans;

		public zXNetPlayerBreakPoint(ZChannelItem item, int sectionID) {
			mItem = item;
			mSection = sectionID;
			zSettings set = new zSettings();
			modeSection = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_SECTION);
			modeReader = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_READER);
			modeAuthor = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_AUTHOR);
			modeTrans = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_TRANS);
		}

		/**
		 * Two breakpoints are equal when the other's item equals this one's, whatever the section.
		 * zAdd relies on this to replace an item's older entry.
		 */
		@Override
		public boolean equals(Object o) {
			if (o != null && o instanceof zXNetPlayerBreakPoint) {
				zXNetPlayerBreakPoint pb = (zXNetPlayerBreakPoint) o;
				return pb.mItem != null && pb.mItem.equals(mItem) || super.equals(o);
			}
			return false;
		}
	}

	/**
	 * When any of the four VTM settings changes while a book is open, the system switches to
	 * ZStateCloudChannel. A missing CMD extra reads as -1 and is ignored.
	 */
	class zSettingsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int cmd = intent.getIntExtra("CMD", -1);
			if (-1 != cmd && (zSettings.ZSET_VTM_AUTHOR == cmd || zSettings.ZSET_VTM_READER == cmd || zSettings.ZSET_VTM_SECTION == cmd || zSettings.ZSET_VTM_TRANS == cmd) && mBookPlayer != null) {
				try {
					zGetState().zGetSystem().zSetState(ZStateCloudChannel.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Pauses the book when a call rings or is answered, and resumes it when the line goes idle,
	 * but only if this receiver did the pausing.
	 */
	class BroadcastReceiverMgr extends BroadcastReceiver {
		boolean mIsPalyingWhenCallCome = false;

		public void doReceivePhone(Context context, Intent intent) {
			String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int state = telephony.getCallState();
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				ZLog.info("[Broadcast]\ufffd\u0234\ufffd\u04f5\u7ef0=" + phoneNumber);
				// Remembers whether the book was playing so the IDLE branch knows whether to
				// resume.
				mIsPalyingWhenCallCome = !mMyService.mIsPause;
				if (mIsPalyingWhenCallCome) {
					mMyService.zSetPause(true);
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				ZLog.info("[Broadcast]\u0368\ufffd\ufffd\ufffd\ufffd=" + phoneNumber);
				// An off-hook state without a ring seen first, such as an outgoing call, still
				// pauses a playing book and marks it for resuming.
				if (!mIsPalyingWhenCallCome && !mMyService.mIsPause) {
					mIsPalyingWhenCallCome = true;
					if (mIsPalyingWhenCallCome) {
						mMyService.zSetPause(true);
					}
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				ZLog.info("[Broadcast]\ufffd\u7ef0\ufffd\u04b6\ufffd=" + phoneNumber);
				// A book the user paused before the call stays paused after it.
				if (mIsPalyingWhenCallCome) {
					mIsPalyingWhenCallCome = false;
					mMyService.zSetPause(false);
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			ZLog.info("[Broadcast]" + action);
			doReceivePhone(context, intent);
		}
	}

	/**
	 * Opens the next item's player ahead of time, with no callback, so it is ready when the
	 * current item ends.
	 */
	class NextCache {
		private zBookPlayer2 mbook = null;
		private final ZChannelItem item;

		/**
		 * Finds mItemPlaying in the channel and caches the item after it, wrapping around. With
		 * [A,B,C]: playing B gives C; playing C gives A. If the item is not found, the loop ends
		 * at i=3, so A is chosen.
		 */
		public NextCache() {
			ZChannelItem citem = mItemPlaying;
			if (mChannel != null && citem != null) {
				ZChannelItem[] ichs = mChannel.zGetChannelItems();
				if (ichs != null && ichs.length > 0) {
					int i = 0;
					for (i = 0; i < ichs.length; i++) {
						if (citem.equals(ichs[i])) {
							break;
						}
					}
					if (i >= ichs.length - 1) {
						item = ichs[0];
					} else {
						item = ichs[i + 1];
					}
					zInit();
				} else {
					// With no channel, an empty list or no playing item, nothing is cached. OnEnd
					// then finds no player to adopt.
					mbook = null;
					item = null;
				}
			} else {
				mbook = null;
				item = null;
			}
		}

		/**
		 * Used by zUpdateChannel when a refreshed channel changes which item comes next.
		 */
		public NextCache(ZChannelItem item) {
			this.item = item;
			zInit();
		}

		/**
		 * Builds the path the same way as zReadPrepare and always opens at section 0, without a
		 * callback: what the cached book hears (a paid one's "no permission.") is not news of the
		 * book playing. It gets mCallBack when it takes over.
		 */
		private void zInit() {
			mbook = new zBookPlayer2(ZModulePlayerCloud.this);
			int[] ids = item.getIds();
			String ph = ZChannelManager.zIds2String(ids);
			ph = ZChannelManager.zStringIds2Path(ph);
			ph = ph + "/" + item.getTitle();
			ZLog.info("start cache: " + ph);
			mbook.zopen(ids, ph, 0, null);
		}

		public void zClose() {
			if (mbook != null) {
				mbook.zclose();
				mbook = null;
			}
		}
	}

	/**
	 * Polls the current channel from ZModuleCloudChannel every ten seconds, starting ten seconds
	 * after creation, and passes it to zUpdateChannel. zReadPrepare uses this for channels without
	 * ids.
	 */
	class ZCheckChannel extends ZHandler {
		private boolean mIsCheck = true;

		ZCheckChannel() {
			handler.sendEmptyMessageDelayed(0, 1000 * 10);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mIsCheck) {
				check();
				// Each message schedules the next one, but only while mIsCheck holds.
				handler.sendEmptyMessageDelayed(0, 1000 * 10);
			}
		}

		public void zClose() {
			// The flag also stops a message that was already being handled from re-arming the
			// timer.
			mIsCheck = false;
			handler.removeMessages(0);
		}

		private void check() {
			ZModuleCloudChannel mch = zGetState().zGetModule(ZModuleCloudChannel.class);
			if (mch != null) {
				zUpdateChannel(mch.zGetChannelCurr());
			}
		}
	}

	/**
	 * Syncs channel lists with the server. OnSendMsg fills a request for the current channel, and
	 * OnCallBack parses the reply, saves each changed channel and passes it to zUpdateChannel.
	 */
	class ZChannelCommStation extends zCommStation {
		private final ZTHandler mZHandler = new ZTHandler();
		/**
		 * At most one request is in flight. OnSendMsg sets this, and zCallBack2 clears it after
		 * the reply is processed.
		 */
		private volatile boolean mIsSending = false;
		/**
		 * Set by zRelease so a reply still being parsed stops before touching playback.
		 */
		private boolean mIsExit = false;
		private final ZBooksBrower_V3 mPack;

		@Override
		public void zRelease() {
			mIsExit = true;
			super.zRelease();
		}

		public ZChannelCommStation(Context con) {
			super(con, new ZBooksBrower_V3());
			mPack = (ZBooksBrower_V3) mPackage;
		}

		private class ZTHandler extends ZHandler {
			@Override
			public void handleMessage(Message msg) {
				zCallBack2(msg.what);
			}

		}

		@Override
		protected void OnCallBack(int PackageID, int ErrId) {

			if (mBookPlayer == null) {
				zCallBack2(ErrId);
			} else {
				mZHandler.handler.sendEmptyMessage(ErrId);
			}
		}

		private void zCallBack2(int ErrId) {
			zCallBack(ErrId);
			// Cleared only after processing, so no new request is sent while a reply is still
			// being applied.
			mIsSending = false;
		}

		private void zCallBack(int ErrId) {

			// A non-zero error id drops the reply. Sub-responses whose version equals the
			// requested one are unchanged and skipped.
			if (ErrId == 0) {
				do {
					ZBooksBrower_V3.SubResponse[] response = mPack.zClientGetResponse();
					if (response == null || response.length <= 0) {
						break;
					}
					// Holds the last common channel built in this reply. zUpdateChannel, called
					// after every sub-response, gets null until one is built, and ignores null.
					ZChannelCommon currch = null;
					for (ZBooksBrower_V3.SubResponse sub : response) {
						if (sub.mVersionInfo != sub.mVersionInfoRequest) {
							// The latest and recommended channels are saved by class only and
							// never become currch.
							if ("/0/0".equals(sub.mDirBrower) || "/0/1".equals(sub.mDirBrower)) {
								ArrayList<ZChannelItem> items = new ArrayList<ZChannelItem>();
								if (sub.mItems != null) {
									for (ZBooksBrower_V3.SubResponse.Item it : sub.mItems) {
										String name = it.Name;
										int[] ids = { 0 };
										if (name != null) {
											// The text before the first colon is parsed as ids,
											// and the rest becomes the title. With no colon, or
											// one at index 0, ids stay {0} and the whole name is
											// kept.
											int pos = name.indexOf(':');
											if (pos > 0) {
												ids = ZChannelManager.zStringIds2Ids(name.substring(0, pos));
												name = name.substring(pos + 1);
											}
										}
										items.add(new ZChannelItem(ids, name, it.Introduction));
									}
								}
								ZAbsChannel ch = null;
								if ("/0/0".equals(sub.mDirBrower)) {
									ch = new ZChannelLatest(sub.mVersionInfo, items);
								} else {
									ch = new ZChannelRecommend(sub.mVersionInfo, items);
								}
								ch.zSetUpdating(false);
								zObject2.zSave(ch, "channe");
							} else {
								int[] ids = ZChannelManager.zPath2Ids(sub.mDirBrower);
								ArrayList<ZChannelItem> items = new ArrayList<ZChannelItem>();
								int[] subids = { 0 };
								if (ids != null) {
									// For an end channel or the root {0}, item ids equal the
									// channel ids. Otherwise one extra slot holds each child's
									// index, so ids {2,7} give {2,7,x}, with x from
									// zGetIndexOfPath(name).
									if (sub.mIsChannelEnd || (1 == ids.length && ids[0] == 0)) {
										subids = new int[ids.length];
									} else {
										subids = new int[ids.length + 1];
									}
									System.arraycopy(ids, 0, subids, 0, ids.length);
								}
								if (sub.mItems != null) {
									for (ZBooksBrower_V3.SubResponse.Item it : sub.mItems) {
										String name = it.Name;
										if (!sub.mIsChannelEnd) {
											subids[subids.length - 1] = ZChannelManager.zGetIndexOfPath(name);
										}
										items.add(new ZChannelItem(subids, name, it.Introduction));
									}
								}
								String channelTitle = "";
								{
									// The title is the text after the last slash. A path whose
									// only slash is at index 0 leaves the title empty.
									int pos = sub.mDirBrower.lastIndexOf('/');
									if (pos > 0) {
										channelTitle = sub.mDirBrower.substring(pos + 1);
									}
								}
								ZChannelCommon ch = new ZChannelCommon(ids, sub.mVersionInfo, channelTitle,
										sub.mIsChannelEnd, items);
								ch.zSetUpdating(false);
								String sids = ZChannelManager.zIds2String(ids);
								if (sids != null) {
									// Saved under its ids string, so each common channel is stored
									// separately.
									zObject2.zSave(sids, ch, "channe");
								}
								currch = ch;
							}
						}
						if (mIsExit) {
							break;
						}
						zUpdateChannel(currch);
					}
				} while (false);
			}
		}

		@Override
		public boolean OnSendMsg(int packageId, String packageName) {
			boolean send = false;
			try {
				if (!mIsSending) {
					ZAbsChannel ch = mChannel;
					if (ch != null) {
						if (mPack != null) {
							String path = ZChannelManager
									.zStringIds2Path(ZChannelManager.zIds2String(mChannel.zGetIds()));
							ZBooksBrower_V3.sRequest request = (ZBooksBrower_V3.sRequest) mPack.zGetRequestPackage();
							request.mDirBrower = path;
							request.mVersionInfo = mChannel.zGetVesion();
							ZChannelLatest chlatest = (ZChannelLatest) zObject2.zLoad(ZChannelLatest.class,
									"channe");
							if (chlatest != null) {
								request.mVersionChannelLatest = chlatest.zGetVesion();
							} else {
								request.mVersionChannelLatest = 0L;
							}
							ZChannelRecommend chrecommend = (ZChannelRecommend) zObject2
									.zLoad(ZChannelRecommend.class, "channe");
							if (chrecommend != null) {
								request.mVersionChannelRecommend = chrecommend.zGetVesion();
							} else {
								request.mVersionChannelRecommend = 0L;
							}
							send = true;
							mIsSending = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return send;
		}

	}

	@Override
	public ZUnicastRemoteObject zGetProxyService() {
		return mMyService;
	}

	class MyService extends ZUnicastRemoteObject implements ZRemotePlayerCloud {
		/**
		 * Opaque value clients store here and read back later. Nothing in this module reads it.
		 */
		private volatile Serializable mCache = null;
		/**
		 * Only meaningful while mBookPlayer is non-null. zIsPause reports true otherwise.
		 */
		private volatile boolean mIsPause = false;
		private volatile ZAdvT mzAdvT = null;

		@Override
		public Serializable zGetCache() {
			return mCache;
		}

		@Override
		public void zSetCache(Serializable cache) {
			mCache = cache;
		}

		@Override
		public void zSetChannelItem(ZChannelItem item) {
			ZState state = zGetState();
			if (item != null && !item.equals(mItemPlaying)) {
				mIsTitlesComplete = false;
				if (state != null && state instanceof ZStateCloudPlayer) {
					((ZStateCloudPlayer) state).zReStart();
				}
				zReadPrepare(item);
			} else if (state != null) {
				try {
					state.zSetModuleFocus(ZModulePlayerCloud.class);
				} catch (ZBackException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public String zGetSection(int index) {
			String[] sections;
			if (mBookPlayer != null) {
				// A section name is returned only when the index is below the ready count and
				// within the returned array. Otherwise the result is null.
				if (index >= 0 && index < mBookPlayer.zReadySections()) {
					sections = mBookPlayer.zGetReadySections();
					if (sections != null && index < sections.length) {
						return sections[index];
					}
				}
			}
			return null;
		}

		@Override
		public void zSetLookSectionID(int id) {
			try {
				// With no player this does nothing, and exceptions from the player are swallowed.
				if (mBookPlayer != null) {
					mBookPlayer.zSetSectionForLook(id);
				}
			} catch (Exception e) {
			}
		}

		@Override
		public String zGetTitle() {
			return mItemPlaying != null ? mItemPlaying.getTitle() : null;
		}

		@Override
		public boolean zIsPause() {
			return mBookPlayer != null ? mIsPause : true;
		}

		@Override
		public int zSectionIDPlaying() {
			return mBookPlayer != null ? mBookPlayer.zCurrentSection() : 0;
		}

		@Override
		public int zSectionsAll() {
			return mBookPlayer != null ? mBookPlayer.zSections() : 0;
		}

		@Override
		public int zSectionsHasReady() {
			return mBookPlayer != null ? mBookPlayer.zReadySections() : 0;
		}

		@Override
		public void zSetPause(boolean pause) {
			// Without a player, neither the flag nor the UI changes.
			if (mBookPlayer != null) {
				if (pause) {
					mBookPlayer.zPause();
					mIsPause = true;
				} else {
					mBookPlayer.zPlay();
					mIsPause = false;
				}
				zUpdateUI();
			}
		}

		@Override
		public void zSetSectionID(int id) {
			if (mBookPlayer != null) {
				mBookPlayer.zSetSection(id);
			}
			// The UI is refreshed even when no player is open.
			zUpdateUI();
		}

		@Override
		public ZAdvT zGetAdvT() {
			return mzAdvT;
		}
	}

	@Override
	public ZDeclare.ZEnumModule zGetType() {
		return ZDeclare.ZEnumModule.ZMODULE_PLAYER_CLOUD;
	}

	@Override
	public void zOnStart() throws ZBackException {
		super.zOnStart();
		// The notification created here also receives title text and pause state later, from
		// zReadPrepare and zUpdateUI.
		zNotification = ZModuleUtils.zStartForeground2((Service) zGetContext());
		try {
			zNotification.zAddArgs(new ZCase2<String, Callable<Boolean>>("callPrev", new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					// Previous section, clamped at 0.
					int id = mMyService.zSectionIDPlaying();
					mMyService.zSetSectionID(id > 0 ? id - 1 : 0);
					return true;
				}
			}), new ZCase2<String, Callable<Boolean>>("callNext", new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					// Moves forward only when the next section is ready. For example, id 3 with 5
					// ready gives 4, and id 4 with 5 ready stays at 4.
					int id = mMyService.zSectionIDPlaying();
					int ready = mMyService.zSectionsHasReady();
					mMyService.zSetSectionID(id < ready - 1 ? id + 1 : id);
					return true;
				}
			}), new ZCase2<String, Callable<Boolean>>("callPause", new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					mMyService.zSetPause(true);
					return true;
				}
			}), new ZCase2<String, Callable<Boolean>>("callPlay", new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					mMyService.zSetPause(false);
					return true;
				}
			}));
		} catch (Exception e) {
			e.printStackTrace();
		}
		mZAdvMgr = new ZAdvMgr(zGetContext());
		mzSettingsReceiver = new zSettingsReceiver();
		// The settings broadcast is received only from this app.
		zGetContext().registerReceiver(mzSettingsReceiver,
				new IntentFilter("com.caldara.terminal.settings.data.zSettings"), Context.RECEIVER_NOT_EXPORTED);
		mBroadcastReceiverMgr = new BroadcastReceiverMgr();
		// Phone-state changes come from the system, so this receiver is exported.
		zGetContext().registerReceiver(mBroadcastReceiverMgr,
				new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED), Context.RECEIVER_EXPORTED);
		// 加入统计：logTap
		try {
			StatService.trackCustomBeginEvent(zGetContext(), logTap);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reopens playback for an item. It refreshes mChannel, falls back to the channel's first item
	 * if the item is not listed, closes every previous helper and player, then opens the item at
	 * its saved section. It returns early with nothing changed when the item, channel or item list
	 * is missing.
	 */
	private void zReadPrepare(ZChannelItem item) {
		ZModuleCloudChannel mch = zGetState().zGetModule(ZModuleCloudChannel.class);
		if (mch != null) {
			mChannel = mch.zGetChannelCurr();
		}
		if (item == null || mChannel == null) {
			return;
		}
		ZChannelItem[] items = mChannel.zGetChannelItems();
		if (items == null || items.length <= 0) {
			return;
		}
		boolean isHave = false;
		for (ZChannelItem it : items) {
			if (it.equals(item)) {
				isHave = true;
				break;
			}
		}
		if (!isHave) {
			item = items[0];
		}

		if (mZChannelCommStation != null) {
			mZChannelCommStation.zRelease();
			mZChannelCommStation = null;
		}
		if (mZCheckChannel != null) {
			mZCheckChannel.zClose();
			mZCheckChannel = null;
		}
		if (mNextCache != null) {
			mNextCache.zClose();
			mNextCache = null;
		}
		if (mBookPlayer != null) {
			mBookPlayer.zclose();
			mBookPlayer = null;
		}

		// Channels without ids are polled locally. Those with ids are synced with the server.
		if (mChannel.zGetIds() == null) {
			mZCheckChannel = new ZCheckChannel();
		} else {
			mZChannelCommStation = new ZChannelCommStation(zGetContext());
		}
		mBookPlayer = new zBookPlayer2(this);
		mItemPlaying = item;
		int[] ids = item.getIds();
		String ph = ZChannelManager.zIds2String(ids);
		ph = ZChannelManager.zStringIds2Path(ph);
		ph = ph + "/" + item.getTitle();
		// The path is built from the item ids plus its title, the same way as NextCache.zInit. The
		// start section comes from the breakpoint list.
		mBookPlayer.zopen(ids, ph, zMyStartId(mItemPlaying), mCallBack);

		if (mChannel.zGetIds() != null) {
			ZChannelCollection.zHistoryAdd(mChannel, mItemPlaying);
		}

		if (mIsTitlesComplete) {
			mBookPlayer.zPlay();// 如果章节名称已经加载完成，就立即播放
		}
		try {
			// Sets the notification title, description and a logo address built from the
			// configured server prefix and the item's ids string.
			zNotification.zAddArgs(new ZCase2<String, String>("textTitle", item.getSimpleTitle()),
					new ZCase2<String, String>("textDesc", mChannel.zGetTitle()),
					new ZCase2<String, String>("httpLogo", ZConfig.zServerUrl("https://cloud.example:8088/ZWsWeb/cloud/bookImg?ids=")
							+ ZChannelManager.zIds2String(ids)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks section titles as loaded and starts any open player. Later zReadPrepare calls then
	 * play at once.
	 */
	public void zOnTitlesEnd() {
		mIsTitlesComplete = true;// 记录章节名称已经全部加载完成，允许play在加载完成之后被调用
		if (mBookPlayer != null) {
			mBookPlayer.zPlay();
		}

	}

	@Override
	public void zOnClose() {
		// Saved first, while mItemPlaying and the player's section are still available.
		zSaveBreakPoint(mItemPlaying, mMyService.zSectionIDPlaying());
		if (mZAdvMgr != null) {
			mZAdvMgr.zClose();
			mZAdvMgr = null;
		}
		if (mZChannelCommStation != null) {
			mZChannelCommStation.zRelease();
			mZChannelCommStation = null;
		}
		if (mZCheckChannel != null) {
			mZCheckChannel.zClose();
			mZCheckChannel = null;
		}
		if (mBookPlayer != null) {
			mBookPlayer.zclose();
			mBookPlayer = null;
		}
		if (mNextCache != null) {
			mNextCache.zClose();
			mNextCache = null;
		}
		if (mzSettingsReceiver != null) {
			zGetContext().unregisterReceiver(mzSettingsReceiver);
			mzSettingsReceiver = null;
		}
		if (mBroadcastReceiverMgr != null) {
			zGetContext().unregisterReceiver(mBroadcastReceiverMgr);
			mBroadcastReceiverMgr = null;
		}
		if (zNotification != null) {
			zNotification.zClose();
			zNotification = null;
		}
		// 结束统计：logTap
		try {
			StatService.trackCustomEndEvent(zGetContext(), logTap);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		super.zOnClose();
	}

	/**
	 * Applies a refreshed channel. An end channel with items that still contains the playing item
	 * is adopted, and the cached next item is re-aimed. Any other non-null channel sends the
	 * system back to channel browsing. Nothing happens without an open player or a channel.
	 */
	public void zUpdateChannel(ZAbsChannel currch) {
		if (mBookPlayer != null && currch != null) {
			final int len = currch.zSize();
			ZLog.info("Current Playing channel update : ");
			// 变更下一首
			if (currch.zIsEnd() && len > 0) {
				ZAbsChannel och = mChannel;
				ZChannelItem play = mItemPlaying;
				if (och != null && play != null) {
					int i = 0;
					for (i = 0; i < len; i++) {
						if (play.equals(currch.zGetChannelItem(i))) {
							break;
						}
					}
					if (i < len) {// 找到了，替换缓存的
						mChannel = currch;
						// Walks the new list up to the first change or the playing item. With old
						// [A,B,C], new [A,B,D] and B playing, i=1 hits B, so the cache moves from
						// C to D. With new [X,B,C], i=0 differs, so X is cached.
						for (i = 0; i < len; i++) {
							ZChannelItem item = currch.zGetChannelItem(i);
							if (!item.equals(och.zGetChannelItem(i))) {
								if (mNextCache != null) {
									if (!item.equals(mNextCache.item)) {
										mNextCache.zClose();
										mNextCache = new NextCache(item);
										ZLog.info("next Change to : " + item.getTitle());
									}
								} else {
									mNextCache = new NextCache(item);
									ZLog.info("next Change to : " + item.getTitle());
								}
								break;
							}
							if (item.equals(play)) {
								if (mNextCache != null) {
									ZChannelItem nit = null;
									if (i < len - 1) {
										nit = currch.zGetChannelItem(i + 1);
									} else {
										nit = currch.zGetChannelItem(0);
									}
									if (!nit.equals(mNextCache.item)) {
										mNextCache.zClose();
										mNextCache = new NextCache(nit);
										ZLog.info("next Change to : " + nit.getTitle());
									}
								}
								break;
							}
						}
					} else {// 没找到，就播放新频道第一首
						// The playing item has left the channel, so playback switches to the new
						// channel's first item.
						mChannel = currch;
						mMyService.zSetChannelItem(currch.zGetChannelItem(0));
					}
				}
			} else {
				// A non-end or empty channel cannot be played through, so the parent channel is
				// opened and browsing resumes.
				ZModuleCloudChannel mch = zGetState().zGetModule(ZModuleCloudChannel.class);
				if (mch != null) {
					mch.zOpenParentChannel();
				}
				zGetState().zGetSystem().zSetState(ZStateCloudChannel.class);
			}
		}
	}

	@Override
	public void zUpdateUI() {
		super.zUpdateUI();
		try {
			zNotification.zAddArgs(new ZCase2<String, Boolean>("booleanPause", mMyService.zIsPause()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always records the breakpoint locally. For end channels with more than two ids, it also
	 * posts a history entry. The title has its leading digits and hyphen removed, so "12-Name"
	 * becomes "Name".
	 */
	private void zSaveBreakPoint(ZChannelItem item, int sectionId) {
		mXNetPlayerBreakPointList.zAdd(item, sectionId);// 保存断点
		try {
			if (mChannel.zIsEnd()) {
				if (mChannel.zGetIds().length > 2) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("resId", "res://channel/" + mChannel.zGetIdsString());
					Map<String, Object> args = new HashMap<String, Object>();
					args.put("resId", "res://channel/" + mChannel.zGetIdsString());
					args.put("title", mChannel.zGetTitle().replaceAll("^\\d+-", ""));
					args.put("secondary", item.getSimpleTitle());
					args.put("breakPoint", sectionId);
					args.put("channelItemName", item.getTitle());
					args.put("channelItemSecondary", item.getSecondary());
					map.put("args", args);
					zGetState().zGetSystem().zAt("/ZPlugHomeView/history", map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final zServiceBookReaderCallBack mCallBack = new zServiceBookReaderCallBack() {
		@Override
		public void OnSectionsReceive(String FileName) {
			zUpdateUI();
		}

		@Override
		public void OnNoPermission() {
			{
				zGetState().zGetSystem().zSetState(ZStateInit.class);
				Intent intent = new Intent();
				intent.setClass(zGetContext(), ZActivityProduct.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				zGetContext().startActivity(intent);
			}
		}

		@Override
		public void OnStartReaderSection(String FileName, int SectionId, String SayText) {
			zUpdateUI();
			// The breakpoint is saved at every section start, so closing resumes near this point.
			zSaveBreakPoint(mItemPlaying, mMyService.zSectionIDPlaying());
			if (mNextCache == null) {
				// Preloading of the next item starts once all sections are ready, and only if none
				// is cached yet.
				if (mBookPlayer.zReadySections() >= mBookPlayer.zSections()) {
					mNextCache = new NextCache();
				}
			}
		}

		@Override
		public void OnEnd(String FileName, int ErrID) {
			// 当前频道播放结束，钩子频道播放下一个
			if (mBookPlayer != null) {
				// Saved at section 0, so a finished item starts over next time.
				zSaveBreakPoint(mItemPlaying, 0);
				mBookPlayer.zclose();
				mBookPlayer = null;
			}
			if (mNextCache == null) {
				mNextCache = new NextCache();
			}
			if (mNextCache.mbook != null) {
				mBookPlayer = mNextCache.mbook;
				// The cached player was opened without a callback, so it gets mCallBack now.
				mBookPlayer.zSetCallBack(mCallBack);
				// Cleared before zClose so closing the cache does not close the adopted player.
				mNextCache.mbook = null;
				mItemPlaying = mNextCache.item;
				if (mNextCache != null) {
					mNextCache.zClose();
					mNextCache = null;
				}
			}
			// If the cache had no player, nothing plays, and only the UI is refreshed.
			if (mBookPlayer != null) {
				mBookPlayer.zPlay();
				mMyService.mIsPause = false;
				if (mChannel.zGetIds() != null) {
					ZChannelCollection.zHistoryAdd(mChannel, mItemPlaying);
				}
			}
			zUpdateUI();
		}
	};

	/**
	 * Returns the saved section for the item when the four current VTM modes equal those stored
	 * with it. It returns 0 otherwise, including for a null item or no match. Only the newest
	 * entry for the item is checked.
	 */
	private int zMyStartId(ZChannelItem item) {
		int ret = 0;
		if (item == null) {
			return ret;
		}
		zXNetPlayerBreakPoint[] points = mXNetPlayerBreakPointList.zGet();
		if (points != null && points.length > 0) {
			for (zXNetPlayerBreakPoint xpbp : points) {
				if (xpbp != null && xpbp.mItem != null) {
					if (item.equals(xpbp.mItem)) {
						zSettings set = new zSettings();
						int modeSection = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_SECTION);
						int modeReader = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_READER);
						int modeAuthor = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_AUTHOR);
						int modeTrans = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_TRANS);
						if (xpbp.modeAuthor == modeAuthor && xpbp.modeReader == modeReader
								&& xpbp.modeSection == modeSection && xpbp.modeTrans == modeTrans) {
							ret = xpbp.mSection;
						}
						break;
					}
				}
			}
		}
		return ret;
	}

}
