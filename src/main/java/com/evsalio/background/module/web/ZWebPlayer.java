/*
 * Reads one web article aloud through a TTS engine on a background thread. zStart hands the HTML
 * to a Player thread, which parses it, publishes the article with PLAYING status, speaks the title
 * and then each section, and applies seek requests between sections. It then sets IDLE, or ERROR
 * if parsing failed, and posts the matching event through mHandler. Status, article, seek target,
 * pause and exit flags are shared with caller threads under the ZWebPlayer monitor. zClose must be
 * called when reading ends; it stops the loop and releases the TTS objects.
 */
package com.evsalio.background.module.web;

import android.content.Context;

import com.melritix.zTtsManager;
import com.melritix.zTtsPcmOutHardWare;
import com.dravono.ZLog;
import com.evsalio.common.module.ZRemoteWebPlayer;
import com.caldara.terminal.io.ZHandler;

import zz.collection.ZArray;

public class ZWebPlayer {
	private ZRemoteWebPlayer.STATUS mStatus = ZRemoteWebPlayer.STATUS.STATUS_PREPARING;
	private ZArticle mArticle = null;
	private final ZHandler mHandler = new ZHandler();
	private Player mPlayer = null;
	/**
	 * -1 means no pending seek; the reader consumes it and resets it after each section.
	 */
	private volatile int mSeekTo = -1;
	private volatile boolean mIsExit = false;
	private volatile boolean mPause = false;
	private final String mUrl;
	private final ZWebPlayerEvent mWebPlayerEvent;
	private final zTtsPcmOutHardWare mTtsPcmOutHardWare;
	private final zTtsManager mTtsManager;

	public ZWebPlayer(Context context, String url,
					  ZWebPlayerEvent event) {
		this.mUrl = url;
		this.mWebPlayerEvent = event;
		mTtsPcmOutHardWare = new zTtsPcmOutHardWare(context);
		mTtsManager = new zTtsManager(context, mTtsPcmOutHardWare, 0);
	}

	public void zClose() {

		synchronized (this) {
			// Only the first call goes on, so repeated closes release the TTS objects once.
			if (this.mIsExit) {
				return;
			}
			this.mIsExit = true;
		}

		if (mPlayer != null) {
			try {
				// Waits at most 100 ms; a thread still speaking is not stopped here and leaves the
				// loop at its next mIsExit check.
				mPlayer.join(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mTtsManager.zClose();
		this.mTtsPcmOutHardWare.zRelease();
	}

	public ZRemoteWebPlayer.STATUS zGetStatus() {
		synchronized (this) {
			return this.mStatus;
		}
	}

	public String zTitle() {
		synchronized (this) {
			return this.mArticle == null ? null : this.mArticle.title();
		}
	}

	public int zPlayIndex() {
		int playIndex;
		// -1 until the thread exists and has begun its first section.
		if (this.mPlayer != null) {
			synchronized (this.mPlayer) {
				playIndex = this.mPlayer.mPlayIndex;
			}
		} else {
			playIndex = -1;
		}
		return playIndex;
	}

	public String[] zSections() {
		synchronized (this) {
			return this.mArticle == null ? new String[0] :
					this.mArticle.sections().toArray
					(new String[this.mArticle.sections().length()]);
		}

	}

	public void zSeekTo(final int index) {
		synchronized (this) {
			this.mSeekTo = index;
		}
		// The loop reads mSeekTo only after zTtsSayText returns, and zTtsStop is issued right
		// after storing the target. Example: with 5 sections while reading index 2, zSeekTo(4)
		// makes the next index 4; zSeekTo(9) is out of range, so reading goes on at 3 and the
		// request is cleared.
		this.mTtsManager.zTtsStop();
	}

	public boolean zIsPause() {
		synchronized (this) {
			return this.mPause;
		}
	}

	public void zSetPause(final boolean pause) {
		synchronized (this) {
			this.mPause = pause;
		}
		// Only the TTS engine is paused; the reading loop never checks mPause.
		if (pause) {
			this.mTtsManager.zPause();
		}
		else {
			this.mTtsManager.zResume();
		}
	}

	public void zStart(final String html){
		// A player starts reading only once; later HTML is ignored.
		if (this.mPlayer == null) {
			this.mPlayer = new Player(html);
			this.mPlayer.start();
		}
	}

	boolean zIsPrepareOk(){
		synchronized (this) {
			return this.mStatus != ZRemoteWebPlayer.STATUS.STATUS_PREPARING;
		}
	}

	private class Player extends Thread {
		final String html;
		int mPlayIndex = -1;

		Player(String html) {
			this.html = html;
		}

		@Override
		public void run() {
			try {
				this.zRun();
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}

		private void zOnUpdateReading() {

			if (ZWebPlayer.this.mWebPlayerEvent != null) {
				mHandler.handler.post(new Runnable() {
					@Override
					public void run() {
						mWebPlayerEvent.zOnArticleReadingUpdate(ZWebPlayer.this);
					}
				});
			}
		}

		void zRun() {
			final ZArticle article = this.zGetArticle();
			if (article != null) {
				ZLog.info(article);
				synchronized (ZWebPlayer.this) {
					// A close during parsing discards the article, so the status stays PREPARING.
					if (ZWebPlayer.this.mIsExit) {
						return;
					}
					ZWebPlayer.this.mArticle = article;
					ZWebPlayer.this.mStatus = ZRemoteWebPlayer.STATUS.STATUS_PLAYING;
					this.mPlayIndex = -1;
                }

				zOnUpdateReading();

				if (article.title() != null) {
					ZWebPlayer.this.mTtsManager.zTtsSayText(article.title());
				}

				final ZArray<String> sections = article.sections();
				int index = 0;
				synchronized (ZWebPlayer.this) {
					// A seek made during parsing or while the title was spoken picks the first
					// section.
					if (mSeekTo >= 0
							&& mSeekTo < sections.length()) {
						index = ZWebPlayer.this.mSeekTo;
					}
					mSeekTo = -1;
				}
				for (; index < sections.length(); ) {
                    synchronized (ZWebPlayer.this) {
                        if (ZWebPlayer.this.mIsExit) {
                            break;
                        }
                        mPlayIndex = index;
                    }
                    zOnUpdateReading();
                    mTtsManager.zTtsSayText(sections.get(index));

					synchronized (ZWebPlayer.this) {
						if(ZWebPlayer.this.mSeekTo >= 0
							&& ZWebPlayer.this.mSeekTo < sections.length()){
							index = mSeekTo;
						}
						else {
							++index;
						}
						ZWebPlayer.this.mSeekTo = -1;
					}
				}
				// Reached both at the end and after an exit break, so a closed player still posts
				// completion.
				synchronized (ZWebPlayer.this) {
					ZWebPlayer.this.mStatus = ZRemoteWebPlayer.STATUS.STATUS_IDLE;
				}

				if(mWebPlayerEvent != null){
					mHandler.handler.post(new Runnable() {
						@Override
						public void run() {
							mWebPlayerEvent.zOnArticleReadComplete(ZWebPlayer.this);
						}
					});
				}
			} else {
				synchronized (ZWebPlayer.this) {
					ZWebPlayer.this.mStatus = ZRemoteWebPlayer.STATUS.STATUS_ERROR;
				}
				if(mWebPlayerEvent != null){
					mHandler.handler.post(new Runnable() {
						@Override
						public void run() {
							mWebPlayerEvent.zOnArticleParseError(ZWebPlayer.this);
						}
					});
				}
			}
		}

		/**
		 * @return 解析出的文章，失败时为 null
		 */
		ZArticle zGetArticle() {

			return ZWebArticleGetAuto.zGet(html);
		}
	}

	public static interface ZWebPlayerEvent {
		void zOnArticleParseError(ZWebPlayer wp);

		void zOnArticleReadingUpdate(ZWebPlayer wp);

		void zOnArticleReadComplete(ZWebPlayer wp);

		void zOnArticleNoPermission(ZWebPlayer wp);
	}
}
