/*
 * Keeps a local cache of a book's sections filled from a server and reports progress to a reader
 * callback. The constructor reloads a saved cache for the same path, registers a MyCommStation
 * carrying a zBooksRead_V2 package and sends a first request. Each reply places sections at the
 * returned start index, updates mVersion and asks for more while fewer than 200 are ready. Reads
 * near the end of the contiguous ready prefix trigger further requests and nudge ZNetWake, a
 * thread that keeps the device and network awake. zClose saves the cache and stops both the
 * station and that thread.
 */
package com.caldara.zpackage.book;

import com.ZConfig;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.base.ZPackageDef;
import com.caldara.zpackage.base.zCommStation;

import java.io.Serializable;
import java.util.ArrayList;

import org.jsoup.Jsoup;

import zz.ZNone;
import zz.ZOption;
import zz.ZSome;
import zz.io.ZLog;

/**
 * 从服务器端获取书籍数据的类，由于从服务器获取部分数据，
 * 所以获取单据时，要在期间要保持监听工作，并且做合并保存数据及其继续往服务器发送新的请求，
 * 其中包括处理请求和回复的响应包数据：
 * version:版本号，用于解决同一路径文件加载，但在服务器上出现更改的话，用于识别，并让其重新获取新的书籍
 * section:用于本地存储的tag包，获取的章节在此存储
 * 
 * 客户端通过zBookReaderEvent类型回调函数，用于反馈接收的信息
 * 接收到1的时候，进行数据更新；
 * 接收到2的时候，进行数据新建；
 *
 */
public class zBooksGet {
	/**
	 * 默认从服务请求的数据量
	 */
	private static final int DEFAULT_SECTION_LENGTH_REQUEST = 200;
	/**
	 * 一级过渡向服务器发送请求的数据下限
	 */
	private static final int MIN_SECTION_LEVEL_1 = 25;
	/**
	 * 二级过渡向服务器发送请求的数据下限
	 */
	private static final int MIN_SECTION_LEVEL_2 = 50;
	/**
	 * 三级过渡向服务器发送请求的数据下限
	 */
	private static final int MIN_SECTION_LEVEL_3 = 100;

	private final Context mContext;
	/**
	 * Started from its own constructor, so the wake thread runs from construction until zClose.
	 */
	private final ZNetWake mZNetWake;
	/**
	 * 本地通讯接口
	 */
	private zCommStation mCommStation = null;
	/**
	 * 确定当前通讯口已经关闭
	 */
	private boolean IsClose = false;
	/**
	 * 书籍路径
	 */
	private final String mPath;
	/**
	 * 版本号
	 */
	private long mVersion = 0;
	/**
	 * 获取书籍操作{@link #zSectionContent(int)}时，客户端反馈的内容信息
	 */
	public interface zBookReaderEvent {
		/**
		 * 打开书籍
		 */
		int EVENT_NEW = 2;

		/**
		 * 书籍发生变化,重新打开
		 */
		int EVENT_CONTENT_CHANGE = 1;

		/**
		 * 没有权限进行新的书籍更新，如果是更新操作，请仍可以从本地读取
		 */
		int EVENT_NO_PERMISSION = 3;

		/**
		 * 服务器端没有此书
		 */
		int EVENT_NO_BOOK = 4;

		/**
		 * 没有足够的章节，请等待服务器发送数据
		 */
		int EVENT_NO_SECTION = 5;
		
		/**
		 * 事件回调函数
		 * @param what 请参考上面的参量
		 */
		void zOnBookReaderEvent(int what);
	}

	/**
	 * 回调事件
	 */
	private zBookReaderEvent mBookReaderEvent = null;

	public void zSetBookReaderEvent(zBookReaderEvent event) {
		mBookReaderEvent = event;
	}

	/**
	 * 本地数据存储用中间件{@code zSectionsDown}
	 */
	private zSection[] mSections = null;
	/**
	 * 阅读模式、参考{@code zBooksRead_V2}中的注释
	 */
	private int mModeSection = 0;
	/**
	 * 阅读模式、参考{@code zBooksRead_V2}中的注释
	 */
	private int mModeReader = 0;

	/**
	 * 阅读模式、参考{@code zBooksRead_V2}中的注释
	 */
	private int mModeAuthor = 0;
	
	/**
	 * 阅读模式、参考{@code zBooksRead_V2}中的注释
	 */
	private int mModeTrans = 0;

	/**
	 * Events are posted from the communication side and delivered through this handler rather than
	 * called directly from the callback.
	 */
	private ZHandler mEventHandler = new ZHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (mBookReaderEvent != null)
				mBookReaderEvent.zOnBookReaderEvent(msg.what);
		}
	};

	/**
	 * 和服务器建立一个书籍读取的通道，并创建一个本地数据缓存文件
	 * 
	 * @param context 环境
	 * @param path 本地书籍路径
	 * @param sectionid 本地要读的章节号
	 */
	public zBooksGet(final Context context, final String path, int sectionid,
			int modeSection, int modeReader,int modeAuthor,int modeTrans) {
		super();
		mContext = context;
		mZNetWake = new ZNetWake(context);
		mModeSection = modeSection;
		mModeReader = modeReader;
		mModeAuthor = modeAuthor;
		mModeTrans = modeTrans;
		mPath = path;
		// The saved cache is reused only when its path equals mPath; otherwise mVersion stays 0
		// and mSections null, so the first reply rebuilds everything without a content-change
		// event.
		zSectionsDown sd = (zSectionsDown) zObject2.zLoad(zSectionsDown.class,
				null);
		if (sd != null) {
			if (mPath != null && mPath.equals(sd.mPath)) {
				mVersion = sd.mVersion;
				if (sd.mSections.size() > 0) {
					mSections = new zSection[sd.mSections.size()];
					for (int i = 0; i < mSections.length; i++) {
						mSections[i] = sd.mSections.get(i);
					}
				}
			}
		}
		// The station must exist before zSync, which does nothing while mCommStation is null; the
		// request starts at the first missing section of any reloaded cache.
		mCommStation = new MyCommStation(context);
		zSync(true, sectionid);
	}

	/**
	 * 停止本地和服务器建立的读取书籍通道，并保存数据到本地
	 */
	public synchronized void zClose() {
		// Saves before releasing; IsClose makes MyCommStation refuse any later send, even from a
		// reply that arrives after this point.
		zObject2.zSave(new zSectionsDown(mPath, mVersion, mSections), null);
		IsClose = true;
		if (mCommStation != null) {
			mCommStation.zRelease();
			mCommStation = null;
		}
		
		mZNetWake.zClose();
	}

	/**
	 * 内部接口，生成新的缓冲空间
	 * 
	 * @param len 缓存的长度
	 * @return 生成的缓冲区域
	 */
	private zSection[] zCreateSection(int len) {
		// A negative length yields an empty array instead of throwing.
		zSection[] r = (len >= 0) ? new zSection[len] : new zSection[0];
		while (--len >= 0) {
			r[len] = null;
		}
		return r;
	}

	/**
	 * 获取书籍已经准备好的章节，这些已经缓存在本地，可以直接读出来
	 * 
	 * @return 准备好的章节数量
	 */
	public synchronized int zReadySections() {
		if (mSections == null) {
			return 0;
		}
		int r = 0;
		// Counts only the contiguous prefix: sections [A, B, null, D] give 2.
		while (r < mSections.length && mSections[r] != null) {
			++r;
		}
		return r;
	}

	/**
	 * 获取书籍已经准备好的章节的内容
	 * 
	 * @return 书籍准备好的章节信息
	 */
	public synchronized String[] zGetReadySections() {
		if (mSections == null) {
			return null;
		}
		int r = 0;
		while (r < mSections.length && mSections[r] != null) {
			++r;
		}
		// Copies the contents of that prefix in order; the result is null, not an empty array,
		// when nothing is cached.
		String[] rs = new String[r];
		while (--r >= 0) {
			rs[r] = mSections[r].mContent;
		}
		return rs;
	}

	/**
	 * 获取本地缓存章节的内容，如果已经加载到此章节，不存在关闭了本地缓存，否则报异常，说明还没准备好(服务器还在发送数据)
	 * 
	 * @param index 需要获取本地章节缓存的信息
	 * @return 获取index本地的章节内容
	 * @throws SectionNotReadyException
	 */
	public synchronized String zSectionContent(int index)
			throws SectionNotReadyException {
		if (mSections == null) {
			throw new SectionNotReadyException();
		}
		// An index outside the known count returns null, while a missing section inside it
		// requests a fetch and throws; building the exception also asks ZNetWake for a screen-on
		// pass.
		if (index >= mSections.length || index < 0)
			return null;
		if (mSections[index] == null) {
			zSetReader(index);
			throw new SectionNotReadyException();
		}
		return mSections[index].mContent;
	}

	/**
	 * 获取此书籍有多少章节
	 * 
	 * @return 书籍的章节数
	 * @throws SectionNotReadyException
	 */
	public synchronized int zSections() throws SectionNotReadyException {
		if (mSections == null) {
			throw new SectionNotReadyException();
		}
		return mSections.length;
	}

	/**
	 * 阅读章节的提示，当阅读触发此函数时，本地会实时更新本地的章节缓存信息
	 * 
	 * @param index 本地阅读的章节
	 */
	public void zSetReader(int index) {
		// With 120 sections ready, reading index 30 syncs (30+100 > 120), and index 96 also wakes
		// the network thread (96+25 > 120).
		if (index + MIN_SECTION_LEVEL_3 > zReadySections()) {
			this.zSync(false, index);
		} else if (index + MIN_SECTION_LEVEL_2 > zReadySections()) {
			this.zSync(false, index);
		} 
		if (index + MIN_SECTION_LEVEL_1 > zReadySections()) {
			mZNetWake.zUpdate();
		}
	}

	/**
	 * 同步本地的书籍信息，和服务器的通讯接口
	 * @param force 强制通讯
	 * @param curindex 当前章节
	 */
	public void zSync(boolean force, int curindex) {
		if (mCommStation != null) {
			final int start = zReadySections();
			// 5 is kept only when zSections throws because no total is known. Otherwise the count
			// is the sections after the prefix, capped at 200. Total 500 with 120 ready asks for
			// 200 from 120; total 120 with 120 ready returns unless forced, and a forced call asks
			// for 200.
			int count = 5;
			try {
				count = zSections() - start;
				if (count <= 0) {
					if (!force)
						return;
					count = DEFAULT_SECTION_LENGTH_REQUEST;
				}
				if (count > DEFAULT_SECTION_LENGTH_REQUEST)
					count = DEFAULT_SECTION_LENGTH_REQUEST;
			} catch (SectionNotReadyException e) {
			}
			// Stretches the window to reach curindex: start 120, count 5 and curindex 300 give
			// count 181, covering 120..300.
			if (start + count < curindex)
				count = curindex - start + 1;

			// mCommStation is checked again under the lock because zClose may have cleared it
			// since the first check; parameters are set on the shared package just before sending.
			synchronized (this) {
				if (mCommStation != null) {
					zBooksRead_V2 pck = (zBooksRead_V2) mCommStation
							.zGetPackage();
					pck.zClientSetRequest(mPath, mVersion, start, count,
							mModeSection, mModeAuthor, mModeReader,mModeTrans);
					mCommStation.zSendPackage();
				}
			}
		}
	}

	/**
	 * 保持网络唤醒：定时获取唤醒锁和WiFi锁并访问网络，在需要时提前唤醒。
	 * 
	 * 
	 */
	private static class ZNetWake extends Thread {
		private static final String ACTION = "zz.action.ZNetWake";
		private final Context mContext;
		private volatile boolean isExit = false;
		private final ZHandler handler = new ZHandler();
		private final PendingIntent pendingIntent;
		/**
		 * Set by zScreenOn and read once per loop pass, which swaps it back to ZNone.
		 */
		private volatile ZOption<Boolean> openScreen = new ZNone<Boolean>();

		ZNetWake(Context context) {
			mContext = context;
			PendingIntent t = null;
			try {
				t = PendingIntent.getBroadcast(context, 0,
						new Intent(ACTION), PendingIntent.FLAG_IMMUTABLE);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			pendingIntent = t;
			start();
		}

		/**
		 * Sets the exit flag and wakes the loop under the monitor, then cancels the alarm and
		 * unregisters the receiver on the handler, then waits up to 5 seconds for the thread to
		 * end.
		 */
		public void zClose() {
			synchronized (this) {
				isExit = true;
				notifyAll();
			}
			handler.handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						AlarmManager am = (AlarmManager) mContext
								.getSystemService(Context.ALARM_SERVICE);
						am.cancel(pendingIntent);
						mContext.unregisterReceiver(receiver);
						ZLog.info(pendingIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			try {
				join(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		void zUpdate() {
			synchronized (this) {
				notifyAll();
			}
		}

		void zScreenOn() {
			openScreen = new ZSome<Boolean>(Boolean.TRUE);
			synchronized (this) {
				notifyAll();
			}
			ZLog.info("");
		}

		/**
		 * Each alarm broadcast re-arms the alarm 15 seconds ahead and wakes the loop, keeping a
		 * chain of wakeups going until zClose cancels it.
		 */
		private final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ZLog.info(intent);
				AlarmManager am = (AlarmManager) mContext.getSystemService(
						Context.ALARM_SERVICE);
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + 15000, pendingIntent);
				synchronized (ZNetWake.this) {
					ZNetWake.this.notifyAll();
				}
			}
		};

		public void run() {
			PowerManager.WakeLock wakeLock = null;
			WifiManager.WifiLock wifiLock = null;
			// Registration is posted to the handler, where zClose also unregisters the receiver.
			handler.handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						mContext.registerReceiver(receiver, new IntentFilter(
								ACTION), Context.RECEIVER_NOT_EXPORTED);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			try {
				AlarmManager am = (AlarmManager) mContext
						.getSystemService(Context.ALARM_SERVICE);
				// The first alarm fires 5 seconds after start and begins the 15-second chain in
				// the receiver.
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + 5000, pendingIntent);
				ZLog.info(pendingIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int wakeLockLevel = PowerManager.PARTIAL_WAKE_LOCK;
			while (!isExit) {
				try {
					PowerManager pm = (PowerManager) mContext
							.getSystemService(Context.POWER_SERVICE);
					// Reads and clears the screen request together, so each zScreenOn call is
					// acted on in one pass.
					ZOption<Boolean> os = openScreen;
					openScreen = new ZNone<Boolean>();
					if (wakeLock != null) {
						// The lock is rebuilt when a screen request arrived, when the last lock
						// was a screen lock, or when the one-second timed acquire has expired.
						if (os.isDefined() || wakeLockLevel != PowerManager.PARTIAL_WAKE_LOCK || !wakeLock.isHeld()) {
							try {
								wakeLock.release();
							} catch (Exception e) {
								e.printStackTrace();
							}
							wakeLock = null;
						} else {
							wakeLock.setReferenceCounted(true);
						}
					}
					if (wakeLock == null) {
						wakeLockLevel = PowerManager.PARTIAL_WAKE_LOCK;
						// 需要亮屏时改用屏幕唤醒锁
						if(os.contains(Boolean.TRUE))
							wakeLockLevel = PowerManager.SCREEN_DIM_WAKE_LOCK;
						// The lock is held for one second at the chosen level, and each rebuild
						// also replaces the WiFi lock.
						wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | wakeLockLevel,
								getClass().getCanonicalName());
						wakeLock.acquire(1000);
						WifiManager wifiManager = (WifiManager) mContext
								.getSystemService(Context.WIFI_SERVICE);
						if (wifiManager != null)
							try {
								if (wifiLock != null) {
									wifiLock.release();
								}
								wifiLock = wifiManager
										.createWifiLock(getClass().getCanonicalName());
								wifiLock.acquire();
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
					// Fetches a page through ZConfig.zServerUrl to use the network while the locks
					// are held; failures are printed and the loop goes on.
					ZLog.info(Jsoup.connect(ZConfig.zServerUrl("http://ip.chinaz.com/getip.aspx"))
							.get());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Waits up to 50 seconds, cut short by zUpdate, zScreenOn, the alarm receiver or
				// zClose; checking isExit under the lock keeps a close that already notified from
				// being missed.
				synchronized (this) {
					try {
						if (!isExit)
							wait(50000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (wakeLock != null) {
				try {
					wakeLock.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (wifiLock != null) {
				try {
					wifiLock.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 书籍读取的通讯站点
	 * 如果返回的是错误结果，通过{@code mEventHandler}返回对应的错误码
	 * 如果是成功的返回结果，通过 version 更新 mVersion 版本号和 mSections 本地缓存,并通过mEventHandler发送消息。
	 */
	private class MyCommStation extends zCommStation {
		/**
		 * Allows one request in flight: zSendPackage refuses while this is set, and OnCallBack
		 * clears it.
		 */
		volatile boolean zIsSend = false;

		public MyCommStation(Context context) {
			super(context, new zBooksRead_V2());
		}

		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			// On any transport error the flag is cleared and a forced request is sent again right
			// away, for as long as the station is open.
			if (ErrId != ZPackageDef.zOK) {
				zIsSend = false;
				zSync(true, 0);
				return;
			}
			// the lock the readers of mSections take
			synchronized (zBooksGet.this) {
				zBooksRead_V2 pck = (zBooksRead_V2) zGetPackage();
				int what = zBookReaderEvent.EVENT_NEW;
				final String err = pck.zClientGetErrInfo();
				// A server error message empties the cache and resets the version; texts other
				// than the three checked here raise no event of their own.
				if (err != null) {
					mSections = zCreateSection(0);
					mVersion = 0;
					if (err.equals("no file on server.")) {
						mEventHandler.handler
								.sendEmptyMessage(zBookReaderEvent.EVENT_NO_BOOK);
					} else if (err.equals("no content.")) {
						mEventHandler.handler
								.sendEmptyMessage(zBookReaderEvent.EVENT_NO_SECTION);
					} else if (err.equals("no permission.")) {
						mEventHandler.handler
								.sendEmptyMessage(zBookReaderEvent.EVENT_NO_PERMISSION);
					}
				}
				final long ver = pck.zClientGetVersion();
				// A change is seen only when a version was known: a stored 7 and a reply of 8 drop
				// the cache and report EVENT_CONTENT_CHANGE, while a stored 0 accepts any version.
				if ((0 != mVersion) && (mVersion != ver)) {
					what = zBookReaderEvent.EVENT_CONTENT_CHANGE;
					mSections = null; // 版本不同，设置为空。
				}
				mVersion = ver;
				final int total = pck.zClientGetTotalCount();
				// A length that differs from the server's total rebuilds the cache, dropping every
				// cached section.
				if (mSections == null || mSections.length != total) {
					mSections = zCreateSection(total);
				}
				final int start = pck.zClientGetSectionStart();
				final String[] read = pck.zClientGetSection(start);
				// Sections land at start+i; entries past the total are ignored, and gaps before
				// start stay null, so zReadySections stops at them.
				for (int i = 0; read != null && i < read.length
						&& start + i < mSections.length; i++) {
					mSections[start + i] = new zSection();
					mSections[start + i].mContent = read[i];
				}
				mEventHandler.handler.sendEmptyMessage(what);
			}
			zIsSend = false;

			// Keeps asking for more until 200 contiguous sections or the whole book are ready.
			if ((mSections != null)
					&& (zReadySections() < DEFAULT_SECTION_LENGTH_REQUEST)
					&& (zReadySections() < mSections.length)) {
				zSync(false, 0);
			}
		}

		@Override
		public int zSendPackage() {
			// Sending is refused after zClose and while a reply is awaited; -1 tells a refused
			// send apart from SendMsg's IDs.
			if (!zIsSend && !IsClose) {
				zIsSend = true;
				return super.zSendPackage();
			}
			return -1;
		}
	}

	/**
	 * 一章节内容
	 * 
	 */
	static public class zSection implements Serializable {
		private static final long serialVersionUID = 4570882780755659769L;
		String mContent = null;
	}

	/**
	 * 本地保存的存储组件{@code zSection}。
	 * 
	 */
	static public class zSectionsDown implements Serializable {
		private static final long serialVersionUID = -8816693957844242358L;
		final String mPath;
		final long mVersion;
		/**
		 * Null gaps are stored as they are, so a reloaded cache keeps the same ready prefix.
		 */
		final ArrayList<zSection> mSections = new ArrayList<zSection>();

		public zSectionsDown(final String path, final long version,
				final zSection[] sections) {
			super();
			mPath = path;
			mVersion = version;
			if (sections != null)
				for (zSection it : sections) {
					mSections.add(it);
				}
		}
	}

	/**
	 * 章节未准备就绪的异常
	 * 
	 *
	 */
	public class SectionNotReadyException extends Exception {
		private static final long serialVersionUID = 8341850067812421696L;

		/**
		 * Each construction asks ZNetWake for a screen-on pass, so every not-ready read also wakes
		 * the screen.
		 */
		SectionNotReadyException() {
			try {
				mZNetWake.zScreenOn();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
