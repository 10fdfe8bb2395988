/*
 * Exposes web-article reading to remote callers through MYService and pauses reading during phone
 * calls. A caller first calls zWPStart with a URL, which closes any current ZWebPlayer and creates
 * a new one that is not yet reading. It then calls zWPSetHtml with the page's HTML, which starts
 * the player's reading thread and puts the service in the foreground. Player events and the
 * state-changing player calls end in zUpdateUI, and read completion closes and drops the player.
 * The one mWebPlayer field is shared by the proxy, the phone receiver and the event callbacks, and
 * zOnClose unregisters the receiver and closes the player.
 */
package com.evsalio.background.module.web;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.dravono.ZLog;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.module.ZModuleUtils;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteWeb;
import com.evsalio.common.module.ZRemoteWebPlayer;

import java.io.Serializable;

/**
 * ZWebPlayer 结束一定要关闭掉 */
public class ZModuleWeb extends ZModule {
	private final MYService mMYService = new MYService();
	/**
	 * Null when no article is loaded; each MYService query falls back to a default in that case.
	 */
	private ZWebPlayer mWebPlayer;
	private final BroadcastReceiverMgr mBroadcastReceiverMgr = new BroadcastReceiverMgr();

	public ZModuleWeb(ZState state) throws ZBackException {
		super(state);
		// Registered here and unregistered in zOnClose, so the receiver lives as long as the
		// module.
		zGetContext().registerReceiver(mBroadcastReceiverMgr, new IntentFilter("android.intent.action.PHONE_STATE"));
	}
	
	@Override
	public ZDeclare.ZEnumModule zGetType() {
		return ZDeclare.ZEnumModule.ZMODULE_WEB;
	}

	@Override
	public ZUnicastRemoteObject zGetProxyService() {
		return mMYService;
	}

	class BroadcastReceiverMgr extends BroadcastReceiver{
		/**
		 * Set only when a call interrupted active reading, so IDLE resumes only what this receiver
		 * paused; reading the user paused before the call stays paused.
		 */
		boolean mIsPlayingWhenCallCome = false;

		/**
		 * The state comes from TelephonyManager.getCallState rather than the intent; the number
		 * extra is only logged.
		 */
		public void doReceivePhone(Context context, Intent intent) {
			String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			TelephonyManager telephony = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
			int state = telephony.getCallState();
			switch (state){
				case TelephonyManager.CALL_STATE_RINGING:
					ZLog.info("[Broadcast]\ufffd\u0234\ufffd\u04f5\u7ef0=" + phoneNumber);
					// zWPIsPause is true when there is no player, so a call with nothing loaded
					// leaves the flag as it was, as does a second RINGING after this receiver paused.
					mIsPlayingWhenCallCome = mIsPlayingWhenCallCome || !mMYService.zWPIsPause();
					if (mIsPlayingWhenCallCome){
						mMYService.zWPSetPause(true);
					}
					break;
				// OFFHOOK with no prior RINGING, as on an outgoing call, still pauses active
				// reading and records that it must resume; after RINGING the flag is already set
				// and this branch is skipped.
				case TelephonyManager.CALL_STATE_OFFHOOK:
					ZLog.info("[Broadcast]\u0368\ufffd\ufffd\ufffd\ufffd=" + phoneNumber);
					if (!mIsPlayingWhenCallCome && !mMYService.zWPIsPause()){
						mIsPlayingWhenCallCome = true;
						if (mIsPlayingWhenCallCome){
							mMYService.zWPSetPause(true);
						}
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					ZLog.info("[Broadcast]\ufffd\u7ef0\ufffd\u04b6\ufffd=" + phoneNumber);
					// The flag is cleared on resume, so a repeated IDLE broadcast does not resume
					// a second time.
					if (mIsPlayingWhenCallCome){
						mIsPlayingWhenCallCome = false;
						mMYService.zWPSetPause(false);
					}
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
	
	private class MYService extends ZUnicastRemoteObject 
	implements ZRemoteWeb, ZRemoteWebPlayer {
		private volatile Serializable mCache = null;
		private String mLoadUrl = null;

		public MYService() {
			
		}
		
		@Override
		public Serializable zGetCache() {
			return mCache;
		}

		@Override
		public void zSetCache(Serializable cache) {
			this.mCache = cache;
		}
		
		@Override
		public void zWPStart(String url) {
			// The previous player is closed and the foreground stopped before a new one is made,
			// so at most one player exists; a null URL just clears it.
			if (mWebPlayer != null){
				mWebPlayer.zClose();
				mWebPlayer = null;
				ZModuleUtils.zStopForeground((Service) zGetContext());
			}
			if(url != null){
				// The new player does not read yet; it waits for zWPSetHtml.
				mWebPlayer = new ZWebPlayer(zGetContext(), 
						url, mZWebPlayerEvent);
			}
			zUpdateUI();
		}

		@Override
		public void zWPSetHtml(String html) {
			// HTML sent with no player is dropped, and a second call for the same player is
			// ignored by ZWebPlayer.zStart.
			if (mWebPlayer != null){
				mWebPlayer.zStart(html);
			}
			ZModuleUtils.zStartForeground((Service) zGetContext());
			zUpdateUI();
		}

		@Override
		public STATUS zWPGetStatus() {
			return mWebPlayer == null 
					? STATUS.STATUS_PREPARING : mWebPlayer.zGetStatus();
		}

		@Override
		public String zWPGetTitle() {
			return mWebPlayer == null 
					? null : mWebPlayer.zTitle();
		}

		@Override
		public int zWPSectionIDPlaying() {
			// -2 means no player, distinct from the player's own -1 for not yet reading a section,
			// e.g. while its HTML is still being parsed.
			return mWebPlayer == null 
					? -2 : mWebPlayer.zPlayIndex();
		}

		@Override
		public String[] zWPSections() {
			return mWebPlayer == null 
					? new String[0] : mWebPlayer.zSections();
		}

		@Override
		public boolean zWPIsPause() {
			return mWebPlayer == null 
					|| mWebPlayer.zIsPause();
		}

		@Override
		public void zWPSetPause(boolean pause) {
			if (mWebPlayer != null){
				mWebPlayer.zSetPause(pause);
				zUpdateUI();
			}
		}

		@Override
		public void zWPSetSectionID(int id) {
			if (mWebPlayer != null){
				mWebPlayer.zSeekTo(id);
				zUpdateUI();
			}
		}
		
		@Override
		public boolean zLoadUrl(String url) {
			// Only stores the URL for a later zNewUrl; nothing is loaded here and the result is
			// always true.
			this.mLoadUrl = url;
			return true;
		}
		
		@Override
		public String zNewUrl(){
			return this.mLoadUrl;
		}
		
		@Override
		public void zClearUrlCache() {
			this.mLoadUrl = null;
		}
	}
	
	@Override
	public void zOnClose() {
		zGetContext().unregisterReceiver(mBroadcastReceiverMgr);
		if (this.mWebPlayer != null){
			ZModuleUtils.zStopForeground((Service) zGetContext());
			this.mWebPlayer.zClose();
			this.mWebPlayer = null;
		}
		super.zOnClose();
	}
	/**
	 * Field initializers run before the constructor body, so this exists by the time zWPStart
	 * hands it to a player.
	 */
	private final ZWebPlayer.ZWebPlayerEvent mZWebPlayerEvent = new ZWebPlayer.ZWebPlayerEvent() {
		@Override
		public void zOnArticleParseError(ZWebPlayer wp) {
			zUpdateUI();
		}
		@Override
		public void zOnArticleReadingUpdate(ZWebPlayer wp) {
			zUpdateUI();
		}
		@Override
		public void zOnArticleReadComplete(ZWebPlayer wp) {
			// Completion drops the player, so status falls back to PREPARING and sections become
			// empty. A player already replaced by zWPStart leaves the new one alone.
			if (mWebPlayer != null && mWebPlayer == wp){
				ZModuleUtils.zStopForeground((Service) zGetContext());
				mWebPlayer.zClose();
				mWebPlayer = null;
			}
			zUpdateUI();
		}
		@Override
		public void zOnArticleNoPermission(ZWebPlayer wp) {
			zUpdateUI();
		}
	};
}
