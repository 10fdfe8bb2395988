/*
 * Reads plain text files aloud with text-to-speech, running as a foreground service module. A
 * remote proxy (MyService) receives a play list and playback commands; setting a list posts a
 * NEWFILE message to the zHandlerEvent handler, which closes any current reader, takes the next
 * file from the list and starts a zReader thread for it. The reader thread decodes the text into
 * pages of sentences, speaks them one at a time, reports each position back through handler
 * messages, saves it to history and posts NEXT when the text runs out. The shared mPause flag is
 * read by the reader loop and set by the proxy, the phone-state receiver and the advertisement
 * player, each of which pauses speech and later resumes it if it was playing. zOnStart creates the
 * advertisement, book-action and receiver helpers that zOnClose later releases.
 */
package com.evsalio.background.module.localplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.tencent.stat.StatService;
import com.melritix.zTtsManager;
import com.melritix.zTtsPcmOutHardWare;
import com.dravono.ZLog;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.module.ZModuleUtils;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.background.state.localplayer.ZStateLocalPlayer;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteLocalPlayer;
import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zIO;
import com.caldara.zpackage.advertisement.v2.ZAdv;
import com.caldara.zpackage.advertisement.v2.ZAdvT;
import com.caldara.zpackage.localbook.ZLocalBookAction;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import zz.tts.ZTtsSplit;

public class ZModuleLocalPlayer extends ZModule {

	private final MyService mMyService = new MyService();

	/**
	 * Starts paused; zOnTitlesEnd clears it, and each newly started file is paused again while the
	 * titles have not completed.
	 */
	private volatile boolean mPause = true;
	/**
	 * Set by zOnTitlesEnd and cleared whenever a new play list arrives, so the reader made for
	 * that list begins paused.
	 */
	private volatile boolean mIsTitlesComplete = false;
	/**
	 * Single handler kept for the module's lifetime; it owns the current reader thread.
	 */
	private final zHandlerEvent mHandlerEvent = new zHandlerEvent();

	/**
	 * Stays null until zSetPlayList receives a non-null list; the handler calls its zNext on each
	 * NEWFILE or NEXT message.
	 */
	private ZRemoteLocalPlayer.ZPlayerList mZPlayerList = null;

	private BroadcastReceiverMgr mBroadcastReceiverMgr = null;
	private ZAdvMgr mZAdvMgr = null;
	private ZLocalBookAction mZLocalBookAction = null;

	public ZModuleLocalPlayer(ZState state) throws ZBackException {
		super(state);
	}

	@Override
	public ZUnicastRemoteObject zGetProxyService() {
		return mMyService;
	}

	@Override
	public ZDeclare.ZEnumModule zGetType() {
		return ZDeclare.ZEnumModule.ZMODULE_LOCAL_PLAYER;
	}

	/**
	 * Clears the shared flag without calling the TTS engine; a reader looping in its paused branch
	 * picks the change up on its next pass.
	 */
	public void zOnTitlesEnd() {
		mIsTitlesComplete = true;
		mPause = false;
	}

	@Override
	public void zOnStart() throws ZBackException {
		super.zOnStart();
		// The context is cast to Service, so this module has to be hosted by a Service.
		ZModuleUtils.zStartForeground((Service) zGetContext());
		mZAdvMgr = new ZAdvMgr(zGetContext());
		mZLocalBookAction = new ZLocalBookAction(zGetContext());
		mBroadcastReceiverMgr = new BroadcastReceiverMgr();
		// From API 33 registerReceiver takes an export flag; the receiver is registered as
		// exported so it gets the phone-state broadcast sent by the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			zGetContext().registerReceiver(mBroadcastReceiverMgr, new IntentFilter("android.intent.action.PHONE_STATE"), Context.RECEIVER_EXPORTED);
		} else {
			zGetContext().registerReceiver(mBroadcastReceiverMgr, new IntentFilter("android.intent.action.PHONE_STATE"));
		}
		// Any failure in the analytics call is caught and printed so it cannot stop the module
		// from starting.
		try {
			StatService.trackCustomBeginEvent(zGetContext(), "localPlayer");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void zOnClose() {

		// Each helper is released and nulled, so a repeated close skips what is already gone.
		if (mZAdvMgr != null) {
			mZAdvMgr.zClose();
			mZAdvMgr = null;
		}

		if (mZLocalBookAction != null) {
			mZLocalBookAction.zClose();
			mZLocalBookAction = null;
		}

		if (mBroadcastReceiverMgr != null) {
			zGetContext().unregisterReceiver(mBroadcastReceiverMgr);
			mBroadcastReceiverMgr = null;
		}
		// The handler's close sets its exit flag and drops queued messages before stopping the
		// reader, so no NEXT or NEWFILE can start another reader afterwards.
		mHandlerEvent.zClose();
		ZModuleUtils.zStopForeground((Service) zGetContext());
		try {
			StatService.trackCustomEndEvent(zGetContext(), "localPlayer");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		super.zOnClose();
	}

	/**
	 * Remote-facing proxy returned by zGetProxyService; its getters read state written by the
	 * handler and reader threads, copying shared references into locals so a concurrent change
	 * cannot swap them between the null check and the use.
	 */
	class MyService extends ZUnicastRemoteObject implements ZRemoteLocalPlayer {

		/**
		 * Opaque value held for callers; the module itself never reads it.
		 */
		private volatile Serializable mCache = null;
		/**
		 * Advertisement currently playing, set by ZAdvMgr.zOnAdvPlay and cleared when its audio
		 * completes or fails.
		 */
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
		public void zSetPlayList(ZRemoteLocalPlayer.ZPlayerList list) {

			// A null list is ignored and leaves the current list and reader untouched; otherwise
			// the titles flag is reset and the state restarted before the list is swapped and
			// NEWFILE is posted.
			if (list != null) {
				ZState state = zGetState();
				mIsTitlesComplete = false;
				if (state != null && state instanceof ZStateLocalPlayer) {
					((ZStateLocalPlayer) state).zReStart();
				}
				mZPlayerList = list;
				mHandlerEvent.zSetNewFile();
			}
		}

		@Override
		public int zGetIndexPlaying() {
			final PageSentence ps = mHandlerEvent.mPage;
			// A NEWFILE message resets the position to page 0, sentence -1, where -1 means the
			// file name is being spoken.
			return ps != null ? ps.sentence : 0;
		}
		
		@Override
		public int zGetPagePlaying() {
			final PageSentence ps = mHandlerEvent.mPage;
			return ps != null ? ps.page : 0;
		}

		@Override
		public String[] zGetSentences(int page) {
			return mHandlerEvent.zGetText(page);
		}

		@Override
		public int zGetPagesHasDecoded() {
			return mHandlerEvent.zGetPagesHasDecoded();
		}

		@Override
		public boolean zIsPause() {
			return mPause;
		}

		@Override
		public void zSetIndex(int page, int index) {
			mHandlerEvent.zSeek(page, index);
		}

		@Override
		public void zSetPause(boolean pause) {
			// The flag is stored and the UI refreshed even when no reader exists; the TTS engine
			// is only paused or resumed when a reader with a live manager is present.
			mPause = pause;
			zUpdateUI();
			final zReader reader = mHandlerEvent.mzReader;
			final zTtsManager tts = (reader != null) ? reader.mTtsManager : null;
			if (tts != null) {
				if (pause) {
					tts.zPause();
				} else {
					tts.zResume();
				}
			}
		}

		@Override
		public void zOnFB() {
			mHandlerEvent.zFB();
		}

		@Override
		public void zOnFF() {
			mHandlerEvent.zFF();
		}

		@Override
		public File zGetCurrentPlay() {
			return mHandlerEvent.zGetPlayFile();
		}

		@Override
		public ZAdvT zGetAdvT() {
			return mzAdvT;
		}
	}

	/**
	 * Cyclic list of files; mIndex points at the last file returned and starts one before the
	 * chosen start file, so the first zNext returns that file.
	 */
	public static class ZPlayerListSub implements ZRemoteLocalPlayer.ZPlayerList {
		private static final long		serialVersionUID	= 2000989799774392090L;
		private final File[]			mFiles;
		/**
		 * Stays -1 when no start file matched, so zNext begins at index 0.
		 */
		private int						mIndex				= -1;

		private ZPlayerListSub(File[] fs, File fstart) {
			mFiles = fs;
			if (fstart != null && mFiles != null) {
				for (int i = 0; i < mFiles.length; i++) {
					if (fstart.equals(mFiles[i])) {
						// Example: a start file at position 2 sets mIndex to 1, and the first
						// zNext raises it to 2.
						mIndex = i - 1;
						return;
					}
				}
			}
		}

		@Override
		public File zNext() {
			File file = null;
			if (mFiles != null && mFiles.length > 0) {
				mIndex++;

				// Wraps to 0 after the last file, so the list repeats; with files a, b, c and
				// mIndex 2 the next call returns a.
				if (mIndex <= 0) {
					mIndex = 0;
				} else if (mIndex >= mFiles.length) {
					mIndex = 0;
				}

				file = mFiles[mIndex];
			}
			return file;
		}

		/**
		 * Returns the .txt or .TXT files in the same folder as path, sorted by name ignoring case,
		 * starting at path itself; returns null when path is not a file, the folder cannot be
		 * listed or it holds no such file. Other suffix spellings such as .Txt are not matched.
		 */
		public static ZPlayerListSub zCreate(String path) {
			ZPlayerListSub sub = null;
			final File f = new File(path);

			if (f.isFile()) {
				final File pdir = f.getParentFile();
				if (pdir != null) {
					final File[] sfs = pdir.listFiles();

					if (sfs != null && sfs.length > 0) {
						final ArrayList<File> afile = new ArrayList<File>();
						for (final File fc : sfs) {
							if (fc.isFile()) {
								final String fpath = fc.getName();

								if (fpath != null && (fpath.endsWith(".txt") || fpath.endsWith(".TXT"))) {
									afile.add(fc);
								}
							}
						}
						Collections.sort(afile, new DirComparator());

						if (afile.size() > 0) {
							sub = new ZPlayerListSub(afile.toArray(new File[afile.size()]), f);
						}
					}
				}
			}
			return sub;
		}
	}

	public static class DirComparator implements Comparator<File> {

		@Override
		public int compare(File o1, File o2) {
			final String s1 = o1.getName();
			final String s2 = o2.getName();

			// Case-insensitive order, so b.txt sorts after A.txt.
			return s1.compareToIgnoreCase(s2);
		}

	};

	/**
	 * Pauses speech while a call rings or is active and resumes it afterwards only when this
	 * receiver was the one that paused it.
	 */
	class BroadcastReceiverMgr extends BroadcastReceiver {
		/**
		 * True only while a call interrupted playing speech; only then does IDLE unpause.
		 */
		boolean		mIsPalyingWhenCallCome	= false;

		public void doReceivePhone(Context context, Intent intent) {
			final String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The state comes from TelephonyManager rather than the intent, so each broadcast acts
			// on the call state current when it is handled.
			final int state = telephony.getCallState();
			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					ZLog.info("[Broadcast]\ufffd\u0234\ufffd\u04f5\u7ef0=" + phoneNumber);
					mIsPalyingWhenCallCome = !mMyService.zIsPause();
					if (mIsPalyingWhenCallCome) {
						mMyService.zSetPause(true);
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					ZLog.info("[Broadcast]\u0368\ufffd\ufffd\ufffd\ufffd=" + phoneNumber);
					// Covers a call that reaches OFFHOOK without RINGING, such as an outgoing
					// call: if speech is still playing it is paused and marked for resuming; after
					// a RINGING that already paused it nothing changes.
					if (!mIsPalyingWhenCallCome && !mMyService.zIsPause()) {
						mIsPalyingWhenCallCome = true;
						if (mIsPalyingWhenCallCome) {
							mMyService.zSetPause(true);
						}
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					ZLog.info("[Broadcast]\ufffd\u7ef0\ufffd\u04b6\ufffd=" + phoneNumber);
					// Example: playing, a call rings (paused, flag true), is answered (no change)
					// and hangs up (flag cleared, resumed); if the user had paused beforehand the
					// flag stays false and playback stays paused.
					if (mIsPalyingWhenCallCome) {
						mIsPalyingWhenCallCome = false;
						mMyService.zSetPause(false);
					}
					break;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			ZLog.info("[Broadcast]" + action);
			// The action is only logged; every broadcast delivered here is handled as a
			// phone-state change.
			doReceivePhone(context, intent);
		}
	}

	/**
	 * Plays advertisement audio over the speech: it pauses speech, plays the ad file with
	 * MediaPlayer, and on completion clears the current ad and resumes speech if it was playing
	 * when the ad arrived.
	 */
	class ZAdvMgr implements ZAdv.ZAdvEvent, MediaPlayer.OnCompletionListener {
		private MediaPlayer	mMediaPlayer		= null;
		private boolean mIsPalyingWhenCome = false;

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Also called directly with null when playback fails to start, so it never reads its
			// argument.
			mMyService.mzAdvT = null;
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

		/**
		 * Registration with the ZAdv of the init module runs when this message is handled, after
		 * the constructor has returned.
		 */
		private ZHandler mRegisterHandler = new ZHandler() {
			@Override
			public void handleMessage(Message msg) {
				final ZModuleInit mi = zGetState().zGetModule(ZModuleInit.class);

				if (mi != null) {
					final ZAdv adv = mi.zGetAdv();

					if (adv != null) {
						adv.zRegister(ZAdvMgr.this);
					}

				}

			}
		};

		public ZAdvMgr(Context context) {
			mRegisterHandler.handler.sendEmptyMessage(0);
		}

		public void zClose() {

			// Unregisters from the same ZAdv obtained through ZModuleInit and releases any player
			// still running without calling onCompletion, so closing does not resume speech.
			final ZModuleInit mi = zGetState().zGetModule(ZModuleInit.class);
			if (mi != null) {
				final ZAdv adv = mi.zGetAdv();
				if (adv != null) {
					adv.zUnRegister(this);
				}
			}

			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}

		@Override
		public String zGetRemark() {
			return "";
		}

		@Override
		public boolean zOnAdvPlay(ZAdvT advt) {
			ZLog.info("");
			boolean ret = false;
			// Recorded before the ad is checked; a null ad or one without audio returns false and
			// leaves speech as it is.
			mIsPalyingWhenCome = !mPause;
			if (advt != null) {
				final File audio = advt.zGetAudio();
				if (audio != null) {
					ret = true;
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setOnCompletionListener(this);
					mMyService.mzAdvT = advt;
					// The ad is published and speech paused before audio starts, and zSetPause
					// refreshes the UI.
					mMyService.zSetPause(true);
					try {
						mMediaPlayer.setDataSource(audio.getPath());
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
						mMediaPlayer.release();
						mMediaPlayer = null;
						this.onCompletion(null);
					}

				}
			}
			return ret;
		}
	}

	/**
	 * A position in the decoded text: a page number and a sentence index within that page, where
	 * sentence -1 stands for the spoken file name.
	 */
	static class PageSentence {
		int	page		= 0;
		int	sentence	= 0;
	}

	enum zReaderCmd {
		zRCMD_PLAY, zRCMD_FF, zRCMD_FB
	}

	/**
	 * One thread per file: the constructor prepares the decoder, audio output and TTS manager and
	 * starts the thread, and run speaks sentences until the text ends or zClose is called. Control
	 * methods called from other threads only set volatile fields and stop the current utterance;
	 * the loop applies them before its next sentence.
	 */
	class zReader extends Thread {
		/**
		 * Fast forward and back skip a little over this many characters of sentence text, counted
		 * with String.length.
		 */
		private static final int DFF_BYTES = 100;
		
		private volatile zDecoderTxt mDecoderTxt = null;
		private volatile zTtsManager mTtsManager = null;
		private zTtsPcmOutHardWare mTtsPcmOutHardWare = null;
		private volatile zReaderCmd mCmd = zReaderCmd.zRCMD_PLAY;
		public final File mFile;
		private final ZTxtHistory.ZItem mTxtBreak;
		private volatile PageSentence mSeek = null;

		public zReader(File txt) throws zDecoderTxt.DecoderTxtException {
			mFile = txt;
			if (txt != null) {
				// Saved page and sentence for this file, used by run to resume.
				mTxtBreak = ZTxtHistory.zGetHistory(txt);
			} else {
				mTxtBreak = null;
			}
			mDecoderTxt = new zDecoderTxt(txt.getPath(), ZTxtHistory.zGetCacheDirFile());
			mTtsPcmOutHardWare = new zTtsPcmOutHardWare(zGetContext());
			// The split plug-in is looked up by path and is null when none is registered there.
			ZTtsSplit ttsSplit = (ZTtsSplit) zGetState().zGetSystem().zAt("/ZPlugUser/ttsSplit").orNull();
			mTtsManager = new zTtsManager(ZModuleLocalPlayer.this.zGetContext(), mTtsPcmOutHardWare, 0, ttsSplit);
			// The thread starts only after every field is set, so run sees the decoder and TTS
			// manager.
			start();
		}

		public int zGetPagesHasDecoded() {
			return mDecoderTxt != null ? mDecoderTxt.zGetPagesHasDecoded() : 0;
		}

		/**
		 * The request is stored for the reader loop, which applies it before its next sentence and
		 * clears it.
		 */
		public void zSeek(int page, int index) {
			final PageSentence ps = new PageSentence();
			ps.page = page;
			ps.sentence = index;
			mSeek = ps;
			if (mTtsManager != null) {
				mTtsManager.zTtsStop();
			}
		}

		/**
		 * Acts only when paused, so repeated calls do not resume the TTS engine twice.
		 */
		public void zPlay() {
			if (mPause) {
				mPause = false;
				mCmd = zReaderCmd.zRCMD_PLAY;
				if (mTtsManager != null) {
					mTtsManager.zResume();
				}
			}
		}

		public void zPause() {
			mPause = true;
			if (mTtsManager != null) {
				mTtsManager.zPause();
			}
		}

		public void zFF() {
			mCmd = zReaderCmd.zRCMD_FF;
			if (mTtsManager != null) {
				mTtsManager.zTtsStop();
			}
		}

		public void zFB() {
			mCmd = zReaderCmd.zRCMD_FB;
			if (mTtsManager != null) {
				mTtsManager.zTtsStop();
			}
		}

		/**
		 * Moves forward until the following sentences add up to more than DFF_BYTES characters and
		 * lands on the sentence that crossed the limit; if the rest of the page is shorter, it
		 * goes to sentence 0 of the next page. Example: lengths after index of 40, 50 and 30 give
		 * 40, 90, 120, so the new index is index+3. An undecoded page or an index past its end
		 * leaves the position unchanged.
		 */
		private PageSentence zFf(int page, int index) {
			final PageSentence ps = new PageSentence();
			ps.page = page;
			ps.sentence = index;
			final zDecoderTxt decoder = mDecoderTxt;
			if (decoder != null) {
				final String[] texts = decoder.zGetSentances(page);
				if (texts != null && texts.length > index) {
					int len = 0;
					int i = index + 1;
					for (i = index + 1; i < texts.length; i++) {
						if (texts[i] == null){
							break;
						}
						len += texts[i].length();
						if (len > DFF_BYTES) {
							break;
						}
					}
					if (len <= DFF_BYTES || i >= texts.length) {
						ps.page++;
						ps.sentence = 0;
					} else {
						ps.sentence = i;
					}
				}
			}
			return ps;
		}

		/**
		 * Walks back from the sentence before index, summing lengths until they exceed DFF_BYTES,
		 * and lands on the sentence that crossed the limit, moving to earlier pages at a page
		 * start and stopping at page 0, sentence 0. Example: index 10 with sentences 9, 8, 7 of
		 * 60, 30 and 20 characters sums 60, 90, 110, so the new index is 7.
		 */
		private PageSentence zFb(int page, int index) {
			final PageSentence ps = new PageSentence();
			ps.page = page;
			ps.sentence = index;
			final zDecoderTxt decoder = mDecoderTxt;
			if (decoder != null) {
				String[] texts = decoder.zGetSentances(page);
				if (texts == null) {
					texts = new String[0];
				}
				int len = 0;
				int r = index - 1;
				while (true) {
					if (r < 0) {
						if (ps.page <= 0) {
							ps.page = 0;
							ps.sentence = 0;
							break;
						}
						ps.page--;
						texts = decoder.zGetSentances(ps.page);
						r = texts.length - 1;
					}
					// An empty earlier page leaves r at -1 and ends at that page's sentence 0.
					if (r < 0 || r >= texts.length) {
						ps.sentence = 0;
						break;
					}
					if (texts[r] == null){
						break;
					}
					len += texts[r].length();
					if (len > DFF_BYTES) {
						if (r < 0) {
							r = 0;
						}
						ps.sentence = r;
						break;
					}
					r--;
				}
			}
			return ps;
		}

		/**
		 * Set first in zClose and read by run both to leave the loop and to decide whether to post
		 * NEXT.
		 */
		volatile boolean			zIsClose	= false;

		/**
		 * Stops and releases TTS and the audio output first, so the loop in run ends because it
		 * runs only while mTtsManager is non-null, then waits for the thread before closing the
		 * decoder it may still be reading.
		 */
		public void zClose() {
			zIsClose = true;
			if (mTtsManager != null) {
				mTtsManager.zTtsStop();
				mTtsManager.zClose();
				mTtsManager = null;
			}
			if (mTtsPcmOutHardWare != null) {
				mTtsPcmOutHardWare.zRelease();
				mTtsPcmOutHardWare = null;
			}
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mDecoderTxt != null) {
				mDecoderTxt.zClose();
				mDecoderTxt = null;
			}
			ZLog.info(" close");
		}

		@Override
		public void run() {
			// mzIndex starts at -1 so the loop speaks the file name before any sentence.
			int page = 0;
			int startindex = 0;
			int mzIndex = -1;
			final zDecoderTxt decoder = mDecoderTxt;
			if (decoder != null) {
				mHandlerEvent.zSetTitle(decoder.zGetName());

				// The saved position is written back at once and the start moves three sentences
				// earlier, so sentence 10 resumes at 7 and sentences 0 to 2 at 0.
				if (mTxtBreak != null) {
					page = mTxtBreak.mPage;
					startindex = mTxtBreak.mSentence;
					ZTxtHistory.zAddToHistory(mFile, page, startindex);
					if (startindex >= 3) {
						startindex -= 3;
					} else {
						startindex = 0;
					}
				}
				mHandlerEvent.zSetTextIndex(page, startindex);

				String[] zText = decoder.zGetSentances(page);

				// Tries five times, 100 ms apart, to get the first page, stopping early once it is
				// available or decoding has finished.
				for (int i = 5; --i >= 0;) {
					zText = decoder.zGetSentances(page);
					if (zText != null) {
						break;
					}
					if (decoder.zIsEndDecoded()) {
						break;
					}
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Ends when zClose has released the TTS manager or decoder, or when decoding has
				// finished and page is past the last decoded page.
				while (mTtsManager != null) {
					if (mDecoderTxt == null) {
						break;
					}
					if (decoder.zIsEndDecoded() && page >= decoder.zGetPagesHasDecoded()) {
						break;
					}
					String text = null;
					// Commands are applied in order of priority: a pending seek, then fast
					// forward, then fast back, each resetting mCmd to PLAY. While paused the new
					// position is reported at once, since nothing will be spoken to report it.
					if (mSeek != null) { // seek
						final PageSentence ps = mSeek;
						mzIndex = ps.sentence;
						if (page != ps.page) {
							page = ps.page;
							zText = null;
							ZTxtHistory.zAddToHistory(mFile, page, startindex);
						}
						mSeek = null;
						mCmd = zReaderCmd.zRCMD_PLAY;
						if (mPause) {
							mHandlerEvent.zSetTextIndex(page, mzIndex);
						}
					} else if (zReaderCmd.zRCMD_FF == mCmd) { // FF
						final PageSentence ps = zFf(page, mzIndex);
						mzIndex = ps.sentence;
						if (page != ps.page) {
							page = ps.page;
							zText = null;
						}
						mCmd = zReaderCmd.zRCMD_PLAY;
						if (mPause) {
							mHandlerEvent.zSetTextIndex(page, mzIndex);
						}
					} else if (zReaderCmd.zRCMD_FB == mCmd) { // FB
						final PageSentence ps = zFb(page, mzIndex);
						mzIndex = ps.sentence;
						if (page != ps.page) {
							page = ps.page;
							zText = null;
						}
						mCmd = zReaderCmd.zRCMD_PLAY;
						if (mPause) {
							mHandlerEvent.zSetTextIndex(page, mzIndex);
						}
					}

					// While paused the loop polls every millisecond, so commands still apply but
					// nothing is spoken.
					if (mPause) {
						try {
							sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					if (zText == null) {
						zText = mDecoderTxt.zGetSentances(page);
					}
					// Past the end of the page: move to sentence 0 of the next page, and save that
					// position once the page has text; for example index 12 on a 12-sentence page
					// 3 becomes page 4, sentence 0.
					if (zText != null && mzIndex >= zText.length) {
						page++;
						mzIndex = 0;
						zText = mDecoderTxt.zGetSentances(page);

						if (zText != null && zText.length > 0) {
							ZTxtHistory.zAddToHistory(mFile, page, mzIndex);
						}
					}

					if (mzIndex < 0) {
						// before the first sentence the file name without suffix is read out
						text = decoder.zGetName();
						if (text != null) {
							final int pos = text.lastIndexOf('.');
							if (pos > 0) {
								text = text.substring(0, pos);
							}
						}
					} else if (zText != null && mzIndex < zText.length) {
						text = zText[mzIndex];
					}

					// No text yet, because the page is still decoding or the index is out of
					// range: poll again after 1 ms without advancing.
					if (text == null) {
						try {
							sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					// The position is reported before speaking, so the UI shows the sentence being
					// read.
					mHandlerEvent.zSetTextIndex(page, mzIndex);
					final zTtsManager tts = mTtsManager;
					if (tts != null) {
						tts.zTtsSayText(text);
					}

					if (zIsClose) {
						break;
					}
					// mzIndex starts at -1 so the file name is read first; after it comes
					// startindex, so a resumed book announces its title and then continues from
					// the saved sentence, and a later seek to sentence 0 stays there.
					mzIndex = mzIndex < 0 ? startindex : mzIndex + 1;
				}

				ZLog.info("mzIndex=" + mzIndex);
				// Past the last decoded page the book is saved at 0, 0 so it starts over next
				// time; otherwise the current position is saved.
				if (mDecoderTxt != null) {
					if (page >= mDecoderTxt.zGetPagesHasDecoded()) {
						ZTxtHistory.zAddToHistory(mFile, 0, 0);
					} else {
						ZTxtHistory.zAddToHistory(mFile, page, mzIndex);
					}
				}

				// zIsClose is set first thing in zClose(), so only a natural finish moves on to the
				// next file.
				if (!zIsClose) {
					mHandlerEvent.zSetNext();
				}

				ZLog.info("end  run");
			}
		}

		public String[] zGetTexts(int page) {
			return mDecoderTxt != null ? mDecoderTxt.zGetSentances(page) : null;
		}
	}

	/**
	 * Message handler that owns the current reader: the reader thread reports through messages,
	 * and NEWFILE or NEXT replace the reader with one for the next file of the list. Its public
	 * methods forward controls to the reader when one exists.
	 */
	class zHandlerEvent extends ZHandler {
		static final int		TEXT	= 1;
		static final int		TITLE	= 2;
		static final int		NEXT	= 3;
		static final int		NEWFILE	= 4;

		private volatile boolean		mIsExit	= false;
		/**
		 * Last position received in a TEXT message; MyService reads it for the playing page and
		 * sentence.
		 */
		private PageSentence			mPage	= new PageSentence();
		private zReader					mzReader = null;
		/**
		 * First file of the current run of decode failures, used to stop retrying after the list
		 * has gone full circle.
		 */
		private File					mFileFailed = null;

		public int zGetPagesHasDecoded() {
			return mzReader != null ? mzReader.zGetPagesHasDecoded() : 0;
		}

		public String[] zGetText(int page) {
			final zReader reader = mzReader;
			return reader == null ? null : reader.zGetTexts(page);
		}

		public void zPlay() {
			if (mzReader != null) {
				mzReader.zPlay();
			}
		}

		public void zPause() {
			if (mzReader != null) {
				mzReader.zPause();
			}
		}

		public void zFF() {
			if (mzReader != null) {
				mzReader.zFF();
			}
		}

		public void zFB() {
			if (mzReader != null) {
				mzReader.zFB();
			}
		}

		public void zSeek(int page, int index) {
			if (mzReader != null) {
				mzReader.zSeek(page, index);
			}
		}
		
		public File zGetPlayFile() {
			return (mzReader == null) ? null : mzReader.mFile;
		}

		void zClose() {
			// The flag also makes the handler ignore messages the reader thread posts while it is
			// being joined.
			mIsExit = true;
			handler.removeMessages(TEXT);
			handler.removeMessages(TITLE);
			handler.removeMessages(NEXT);
			handler.removeMessages(NEWFILE);
			if (mzReader != null) {
				mzReader.zClose();
				mzReader = null;
			}
		}

		private void zSetNewFile() {
			final Message msg = new Message();
			msg.what = NEWFILE;
			handler.sendMessage(msg);
		}

		private void zSetTextIndex(int page, int index) {
			final Message msg = new Message();
			msg.what = TEXT;
			final PageSentence ps = new PageSentence();
			ps.page = page;
			ps.sentence = index;
			msg.obj = ps;
			handler.sendMessage(msg);
		}

		private void zSetTitle(String title) {
			final Message msg = new Message();
			msg.what = TITLE;
			msg.obj = title;
			handler.sendMessage(msg);
		}

		private void zSetNext() {
			handler.sendEmptyMessage(NEXT);
		}

		@Override
		public void handleMessage(Message msg) {
			if (!mIsExit) {
				switch (msg.what) {
					case TEXT:
						mPage = (PageSentence) msg.obj;
						zUpdateUI();
						break;
					case NEWFILE:
					case NEXT:
						// Both kinds are removed so queued duplicates do not replace the new
						// reader again.
						handler.removeMessages(NEXT);
						handler.removeMessages(NEWFILE);
						if (mzReader != null) {
							mzReader.zClose();
							mzReader = null;
						}

						File fileCurrent = null;

						if (mZPlayerList != null) {
							fileCurrent = mZPlayerList.zNext();
						}

						if (fileCurrent != null) {
							final File sd = zIO.zGetSDFile();
							String path = fileCurrent.getPath();
							String sdpath = null;
							if (sd != null) {
								sdpath = sd.getPath();
							}
							// A path under the SD root is kept relative to it; with a root of
							// /sdcard, /sdcard/books/a.txt becomes /books/a.txt.
							if (sdpath != null && path != null && path.startsWith(sdpath)) {
								path = path.substring(sdpath.length());
							}

							if (path != null && mZLocalBookAction != null) {
								mZLocalBookAction.zAddBook(path);
							}

							try {
								// Reset to the title position, page 0 and sentence -1, before the
								// new reader reports anything.
								if (mPage != null) {
									mPage.page = 0;
									mPage.sentence = -1;
								}
								mzReader = new zReader(fileCurrent);
								mFileFailed = null;
								// The new file starts paused until the titles have ended.
								mMyService.zSetPause(!mIsTitlesComplete);
							} catch (zDecoderTxt.DecoderTxtException e) {
								e.printStackTrace();
								// If the file cannot be decoded, the next file in the list is
								// tried, until the list comes round to the first file that failed.
								if (mFileFailed == null) {
									mFileFailed = fileCurrent;
								} else if (mFileFailed.equals(fileCurrent)) {
									mFileFailed = null;
									break;
								}
								// Example with files a and b both unreadable: a fails and is
								// remembered, b fails and posts a retry, a fails again and
								// matches, so retrying stops with no reader.
								zSetNewFile();
							}
						}

						break;

					// Titles are posted by the reader but not acted on here.
					case TITLE:
						break;
				}
			}
		}
	}
}
