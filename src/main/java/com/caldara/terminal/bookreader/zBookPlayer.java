/*
 * Plays a networked book aloud: zopen builds a section fetcher (MyBookReader) and a speech engine
 * (zTts) over a PCM output, and zPlay starts a background thread that speaks the title and then
 * each section in turn. The thread and callers share mCurSection, the pending jump mWaitSetSection
 * and the reader reference. Events reach the registered callback through handlers rather than
 * straight from the thread. Playback calls do nothing until zopen succeeds, and zclose releases
 * reader, speech engine and output in that order.
 */
package com.caldara.terminal.bookreader;

import android.content.Context;
import android.os.Message;

import com.melritix.zTtsManager;
import com.melritix.zTtsPcmOutHardWare;
import com.evsalio.activity.z6.R;
import com.evsalio.background.ZModule;
import com.caldara.terminal.io.ZHandler;
import com.caldara.zpackage.book.zBooksGet;

import zz.tts.ZTtsSplit;

public class zBookPlayer implements zServiceBookReader {

	private int mCurSection = 0;
	/**
	 * Jump requested by zSetSection and taken up by the reading thread at the top of its next loop
	 * pass; -1 means none is pending. It is volatile because it is written and read on different
	 * threads.
	 */
	private volatile int mWaitSetSection = -1;
	private MyBookReader mBookReader = null;
	private final ZModule mModule;
	/**
	 * Spoken in place of content when a section has stayed unavailable for longer than TimeOutMs;
	 * null when the module has no context.
	 */
	private final String mTextWhenNetBad;

	private zServiceBookReaderCallBack mCallBack = null;
	private zTts mTts = null;
	private zTtsPcmOutHardWare mTtsPcmOutHardWare = null;

	public zBookPlayer(ZModule module) {
		mModule = module;
		mContext = module.zGetContext();
		if (mContext != null) {
			mTextWhenNetBad = mContext.getResources()
					.getText(R.string.zXnet_read_bad).toString();
		} else {
			mTextWhenNetBad = null;
		}
	}

	protected String mNetPath = null;
	/**
	 * Its null initializer runs before the constructor body, so the value assigned in the
	 * constructor is kept even though the field is declared afterwards.
	 */
	private Context mContext = null;

	/**
	 * Joins ids with '-', so {3, 7, 12} gives "3-7-12"; null or empty input gives an empty string.
	 * The result keys the speech splitter lookup.
	 */
	private static String ids2String(int[] ids) {
		String r = "";
		if (ids != null && ids.length > 0) {
			for (int u : ids) {
				if (r.length() > 0) {
					r += "-";
					r += u;
				} else {
					r += u;
				}
			}
		}
		return r;
	}

	@Override
	public int zSections() {
		// Returns 0 both when nothing is open and when the reader has no section list yet.
		if (mBookReader != null) {
			try {
				return mBookReader.zSections();
			} catch (zBooksGet.SectionNotReadyException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public String[] zGetReadySections() {
		return mBookReader != null ? mBookReader.zGetReadySections() : null;
	}

	public int zReadySections() {
		return mBookReader != null ? mBookReader.zReadySections() : 0;
	}

	public int zCurrentSection() {
		return mCurSection < 0 ? 0 : mCurSection;
	}

	@Override
	public boolean zSetSection(int SectionID) {
		boolean r = false;
		if (mBookReader != null) {
			// A target past the ready prefix is pulled back to its last section: with 5 of 20
			// ready, a request for 8 becomes 4 and a request for 3 stays 3. When all sections are
			// ready, or zSections returns 0 because the list is not in yet, the request is kept as
			// given.
			int ready = zReadySections();
			mWaitSetSection = (SectionID < ready || ready >= zSections()) ? SectionID
					: ready - 1;
			// Speech is stopped here; the pending section is only applied by the reading loop on
			// its next pass.
			mTts.zTtsStop();
			r = true;
		}
		return r;
	}

	public void zSetSectionForLook(int SectionID) {
		if (mBookReader != null) {
			mBookReader.zSetReader(SectionID);
		}
	}

	@Override
	public void zclose() {
		// Shared state is reset first. Clearing mBookReader breaks the reading loop's condition,
		// and mTts.zClose then waits for that thread before the output hardware is released.
		mNetPath = null;
		mCurSection = 0;
		mCallBack = null;
		if (mBookReader != null) {
			mBookReader.zClose();
		}
		mBookReader = null;
		if (mTts != null) {
			mTts.zClose();
		}
		mTts = null;
		if (mTtsPcmOutHardWare != null) {
			mTtsPcmOutHardWare.zRelease();
		}
		mTtsPcmOutHardWare = null;
	}

	/*
	 * ids为声音源的id号，多个id之间用分隔符“-”分开
	 */
	@Override
	public boolean zopen(int[] ids, String netpath, int startSection,
			int modeSection, int modeReader, int modeAuthor, int modeTrans,
			zServiceBookReaderCallBack callback) {
		boolean r = false;
		// Opens only when nothing is open, so a second open returns false until zclose. The zclose
		// call here clears any leftover speech engine and output.
		if (mBookReader == null && netpath != null) {
			zclose();
			mNetPath = netpath;
			// Set before MyBookReader is built because its constructor passes mCurSection to its
			// superclass as the start section.
			mCurSection = startSection;
			mCallBack = callback;

			mBookReader = new MyBookReader(mContext, mNetPath, modeSection,
					modeReader, modeAuthor, modeTrans);
			mTtsPcmOutHardWare = new zTtsPcmOutHardWare(mContext);
			mTts = new zTts(ids, mContext, mTtsPcmOutHardWare);

			r = true;
		}
		return r;
	}

	public void zSetCallBack(zServiceBookReaderCallBack callback) {
		mCallBack = callback;
	}

	@Override
	public boolean zSetRole(String roleIds) {
		return mTts != null ? mTts.zTtsSetRole(roleIds) : false;
	}

	@Override
	public boolean zSetSpeed(int speed) {
		return mTts != null ? mTts.zTtsSetSpeed(speed) : false;
	}

	@Override
	public void zPause() {
		if (mTts != null) {
			mTts.zPause();
		}
	}

	@Override
	public void zAutoPlay() {
	}

	@Override
	public void zPlay() {
		if (mTts != null) {
			// A started thread is resumed; otherwise the reading thread is started. After the
			// thread ends at the last section, mSayThread stays set, so this keeps taking the
			// resume branch until zclose.
			if (mTts.zIsRead()) {
				mTts.zResume();
			} else {
				mTts.startRead();
			}
		}
	}

	/**
	 * 实现服务器实现通讯
	 */
	class MyBookReader extends zBooksGet implements zBooksGet.zBookReaderEvent {
		ZHandler mCallBackHandler;

		public MyBookReader(Context context, String path, int modeSection,
				int modeReader, int modeAuthor, int modeTrans) {
			super(context, path, mCurSection, modeSection, modeReader,
					modeAuthor, modeTrans);
			zSetBookReaderEvent(this);
		}

		@Override
		public void zOnBookReaderEvent(int retcode) {
			// Code 3 leads to OnNoPermission and code 2 to OnSectionsReceive; other codes are
			// ignored. Each sends an empty message, and the handler's handleMessage rechecks
			// mCallBack because zclose may have cleared it.
			if (3 == retcode) {
				mCallBackHandler = new ZHandler() {

					@Override
					public void handleMessage(Message msg) {
						/* 没有权限 */
						if (mCallBack != null)
							mCallBack.OnNoPermission();
					}
				};
				mCallBackHandler.handler.sendEmptyMessage(0);
			} else if (2 == retcode) {
				mCallBackHandler = new ZHandler() {

					@Override
					public void handleMessage(Message msg) {
						/* 只是获得书籍的信息成功 */
						if (mCallBack != null)
							mCallBack.OnSectionsReceive(mNetPath);
					}
				};
				mCallBackHandler.handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * 读书线程
	 * 
	 */
	class zTts extends zTtsManager {

		private SayThread mSayThread = null;
		private boolean mClose = false;

		class SayThread extends Thread {
			private String mText = null;

			@Override
			public void run() {
				try {
					// Any exception from the loop is printed and ends the thread without an OnEnd
					// report.
					zRun();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/**
			 * How long a section may stay unavailable, counted from the last successful fetch or
			 * the thread start, before the network message is spoken.
			 */
			private final static long TimeOutMs = 10 * 1000;

			private void zRun() {
				long ttime = System.currentTimeMillis();
				String title = null;
				// The title is the last path segment, with a numeric prefix before the first '-'
				// dropped. "a/12-Title" gives "Title", while "a/Some-Title" is kept whole because
				// "Some" does not parse as a number.
				if (mNetPath != null) {
					int pos = mNetPath.lastIndexOf("/");
					if (pos >= 0) {
						title = mNetPath.substring(pos + 1);
					}
				}
				if (title != null) {
					int pos = title.indexOf('-');
					if (pos > 0 && pos < title.length() - 1) {
						try {
							Integer.parseInt(title.substring(0, pos));
							title = title.substring(pos + 1);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
				if (title != null) {
					zTtsSayText(title);
				}

				// Ends when zclose clears the reader or sets mClose, or when the reader returns no
				// content.
				while (mBookReader != null && !mClose) {
					if (mWaitSetSection >= 0) {// 判断是否需手动修改章节小标题
						mCurSection = mWaitSetSection;
						mWaitSetSection = -1;
					}
					try {
						mText = mBookReader.zSectionContent(mCurSection);
						// ttime is reset only on success, so the timeout measures continuous
						// unavailability.
						ttime = System.currentTimeMillis();
					} catch (zBooksGet.SectionNotReadyException e) {
						mText = null;
						e.printStackTrace();

						long realTime = System.currentTimeMillis();
						// After 10 s without content the message is spoken and the timer restarts,
						// so it repeats about every 10 s. Otherwise the loop sleeps 100 ms and
						// retries the same section.
						if ((realTime - ttime) > TimeOutMs) {
							ttime = realTime;
							zTtsSayText(mTextWhenNetBad);
							continue;
						}

						if (mText == null) {
							try {
								sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							continue;
						}
					}

					if (mText != null) {
						OnStartReaderSectionArg arg = new OnStartReaderSectionArg();
						arg.FileName = mNetPath;
						arg.SectionId = mCurSection;
						arg.SayText = mText;
						Message msg = new Message();
						msg.obj = arg;

						// Listeners are told of the section before it is spoken, and mCurSection
						// advances only after zTtsSayText returns.
						if (mBookReader != null) {
							mBookReader.zSetReader(mCurSection);
						}
						MyHandler.handler.sendMessage(msg);

						zTtsSayText(mText);

						mCurSection++;

					} else {
						// Null content is taken as the end of the book: OnEnd is posted with error
						// 0 and the thread returns.
						OnEndArg arg = new OnEndArg();
						arg.FileName = mNetPath;
						arg.ErrID = 0;
						Message msg = new Message();
						msg.obj = arg;
						MyHandler.handler.sendMessage(msg);
						return;
					}
				}
				mText = null;
			}
		}

		public zTts(int[] ids, Context context, zTtsPcmOutHardWare out) {

			// The speech splitter is looked up from the module's system by the dash-joined ids;
			// ids2String is static, so it can run before super.
			super(context, out, 0, (ZTtsSplit) mModule
					.zGetState()
					.zGetSystem()
					.zAt(
							"/ZPlugUser/ttsSplit?resType=xCh&resId="
									+ ids2String(ids)).orNull());

		}

		@Override
		public void zClose() {
			// mClose stops the loop, and join waits for the thread to finish its current pass
			// before the reference is dropped.
			super.zClose();
			mClose = true;
			if (mSayThread != null) {
				try {
					mSayThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mSayThread = null;
		}

		public void startRead() {
			if (mSayThread == null) {
				mSayThread = new SayThread();
				mSayThread.start();
			}
		}

		public boolean zIsRead() {
			return mSayThread != null;
		}

		/**
		 * Runs callbacks for messages posted by the reading thread, choosing the callback by
		 * argument type; messages that arrive after mCallBack is cleared are dropped.
		 */
		private ZHandler MyHandler = new ZHandler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				Object obj = msg.obj;

				if (obj != null && mCallBack != null) {
					if (obj instanceof OnStartReaderSectionArg) {
						OnStartReaderSectionArg arg = (OnStartReaderSectionArg) obj;
						mCallBack.OnStartReaderSection(arg.FileName,
								arg.SectionId, arg.SayText);
					} else if (obj instanceof OnEndArg) {
						OnEndArg arg = (OnEndArg) obj;
						mCallBack.OnEnd(arg.FileName, arg.ErrID);
					}
				}

			}

		};

	}

}
