/*
 * Keeps a per-book array of section texts that fills in batches of up to ten from a server,
 * through a zCommStation carrying zBooksRead_V1 packages. The zCheckCache handler decides which
 * sections to request and rechecks every second, while OnCallBack merges each response into
 * mSections and triggers the next check. zSetSection and zGetNextSection throw
 * SectionNotReadyException while the needed text has not arrived. zIsWaitServerBack allows one
 * outstanding request, and zClose only sets a flag that the handler acts on.
 */
package com.caldara.terminal.bookreader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.caldara.zpackage.base.ZPackageDef;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.book.zBooksRead_V1;

public class zBookReader {

	public zBookReader(Context context, final String path, int sectionid,
			int modeSection, int modeReader, int modeAuthor, int modeTrans) {
		// The modes are stored before MyCommStation is built because its constructor copies them
		// into the request package.
		mModeSection = modeSection;
		mModeReader = modeReader;
		mModeAuthor = modeAuthor;
		mModeTrans = modeTrans;

		mPath = path;
		mSectionCurrId = sectionid;

		mCommStation = new MyCommStation(context);
		{/* 更新缓冲 */
			if (mCommStation != null)
				mzCheckCache = new zCheckCache();
		}
	}

	private class MyCommStation extends zCommStation {

		public MyCommStation(Context context) {
			super(context, new zBooksRead_V1());

			zBooksRead_V1.sRequest req = (zBooksRead_V1.sRequest) zGetPackage().zGetRequestPackage();
			req.mvtm_mode_section = mModeSection;
			req.mvtm_mode_reader = mModeReader;
			req.mvtm_mode_author = mModeAuthor;
			req.mvtm_mode_trans = mModeTrans;
		}

		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			// The in-flight flag is cleared first so the next check may send again.
			zIsWaitServerBack = false;
			zBooksRead_V1.sResponse res = (zBooksRead_V1.sResponse) mCommStation.zGetPackage()
					.zGetResponsePackage();
			if (ErrId == ZPackageDef.zOK) {
				// ok
			} else {
				// A local timeout or a busy server keeps the sections received and only rescans the cache.
				// Other errors fall through to an empty section list.
				if (ZPackageDef.zErrID_TIMEOUT_LOCAL == ErrId || ZPackageDef.zErrID_BUSY == ErrId) {
					if (mzCheckCache != null) {
						mzCheckCache.sendEmptyMessage(0);// 允许查找缓冲
					}
					OnMessageRev(ErrId);
					return;
				}
				// 下面就是固定的 不是有效的值
				res.mSections = null;
				res.mfile_sections = 0;
				res.msection_start = 0;
			}

			// Response starts are 1-based: with 25 sections, start 11 and 10 texts, array entries
			// 10 to 19 are filled. The array is kept when the count matches, so earlier sections
			// survive. Copying stops at the array's end, and the long index avoids int overflow.
			if (res.mfile_sections > 0 && res.msection_start > 0
					&& res.mSections != null && res.mSections.size() > 0) {
				if (mSections != null
						&& mSections.length == res.mfile_sections) {// 符合得到的数目
				} else {
					mSections = new String[res.mfile_sections];
					for (int i = 0; i < mSections.length; i++) {
						mSections[i] = null;
					}
				}
				int slen = res.mSections.size();
				for (int i = 0; i < slen; i++) {
					long idx = (long) res.msection_start + i - 1;
					if (idx < 0 || idx >= mSections.length) {
						break;
					}
					mSections[(int) idx] = res.mSections
							.get(i);
				}
				if (mzCheckCache != null) {
					mzCheckCache.sendEmptyMessage(0);// 允许查找缓冲
				}
				if (mzCheckCache != null) {
					mzCheckCache.sendEmptyMessage(0);// 允许查找缓冲
				}
				OnMessageRev(ErrId);
			} else {
				// An empty array marks a book with no sections: zSections then returns 0 and
				// zSetSection always throws.
				mSections = new String[0];
				OnMessageRev(ErrId);
			}
		}
	}

	/**
	 * Hook called after each response; it is empty here for subclasses to override.
	 */
	public void OnMessageRev(int ErrId) {
	}

	public static class SectionNotReadyException extends Exception {
		private static final long serialVersionUID = -4742463800723134701L;
	}

	/*
	 * 删除缓冲/资源等
	 * 此方法之后不可再使用相关方法，这方法不是线程同步，需客户使用本方法资源应该保证安全
	 */
	public void zClose() {
		IsClose = true;
	}

	/**
	 * Batch size, and the number of usable sections sought ahead of the current one.
	 */
	private final static int default_request_sections = 10;
	private zCommStation mCommStation = null;

	/* 如果是null，示意正在的等服务器通讯中 */
	private String[] mSections = null;
	private int mSectionCurrId = 1;// 从1开始
	private zCheckCache mzCheckCache = null;
	private boolean IsFirstCallGetNextSection = true;
	private boolean IsClose = false;

	/* 后面就是通讯用 的 ，其是在子函数中修改 */
	private final String mPath;
	private int mModeSection = 0;
	private int mModeReader = 0;
	private int mModeAuthor = 0;
	private int mModeTrans = 0;
	private boolean zIsWaitServerBack = false;

	/**
	 * 当前节点至少所有大于 10 字符的缓冲数目
	 */
	private class zCheckCache extends Handler {

		public zCheckCache() {
			handleMessage(null);
		}

		@Override
		public void handleMessage(Message msg) {
			// Does nothing while a request is outstanding, because the response handler triggers
			// the next check.
			if (!zIsWaitServerBack) {
				boolean needsRequest = false;
				int start = 1;

				// Before the first response, the request starts at section 1 with the full batch
				// size.
				if (mSections == null) {
					needsRequest = true;
				} else {
					int readyCount = 0;
					// Walks forward from the current section until ten texts longer than 10
					// characters are counted, and the first missing entry becomes the request
					// start. With current section 5 and sections 5 to 7 present, section 8 is
					// requested.
					for (int i = 0; readyCount < default_request_sections; i++) {
						int section = mSectionCurrId + i;
						if (section > mSections.length) {
							break;
						}
						if (section <= 0) {
							section = 1;
						}
						if (mSections[section - 1] == null) {
							needsRequest = true;
							start = section;
							break;
						} else if (mSections[section - 1].length() > 10) {
							readyCount++;
						}
					}
				}
				if (needsRequest && !IsClose) {
					zBooksRead_V1.sRequest req = (zBooksRead_V1.sRequest) mCommStation.zGetPackage()
							.zGetRequestPackage();
					req.mPath = mPath;
					req.msection_start = start;
					int length = default_request_sections;
					if (mSections != null) {
						// The length grows while following entries are still missing, stops at the
						// array's end or a filled entry, and is capped at ten.
						for (length = 1; length <= default_request_sections; length++) {
							int index = start + length - 1;
							if (index >= mSections.length) {
								break;
							} else if (mSections[index] == null) {
								continue;
							} else {
								break;
							}
						}
						if (length > default_request_sections) {
							length = default_request_sections;
						}
					}
					req.msection_length = length;

					mCommStation.zSendPackage();
					zIsWaitServerBack = true;
				} else {
					// zClose only sets the flag; the station is released here once it is set,
					// otherwise the check repeats every second.
					if (IsClose) {
						if (mCommStation != null)
							mCommStation.zRelease();
						mCommStation = null;
					} else {
						sendEmptyMessageDelayed(0, 1000);
					}
				}

			}
		}
	}

	public int zReadySections() {
		int r = 0;
		// Counts only the unbroken run from section 1, so texts for sections 1, 2 and 4 give 2;
		// the result is 0 before the first response.
		for (int i = 0; mSections != null && i < mSections.length
				&& mSections[i] != null; i++) {
			r++;
		}
		return r;
	}

	public int zCurSection() {
		return mSectionCurrId;
	}

	/**
	 * Clamps to 1..length and stores the id even when it then throws; a book without sections
	 * has none to set.
	 */
	public int zSetSection(int section_id) throws SectionNotReadyException {
		if (mSections == null || mSections.length == 0) {
			throw new SectionNotReadyException();
		} else {
			if (section_id <= 0) {
				section_id = 1;
			} else if (section_id > mSections.length) {
				section_id = mSections.length;
			}
			mSectionCurrId = section_id;
			if (mSections[section_id - 1] == null) {
				throw new SectionNotReadyException();
			}
		}
		return section_id;
	}

	/**
	 * Throws until the first response arrives, and returns 0 after a failed one.
	 */
	public int zSections() throws SectionNotReadyException {
		if (mSections == null) {
			throw new SectionNotReadyException();
		} else {
			return mSections.length;
		}
	}

	public String zGetNextSection() throws SectionNotReadyException {
		String s = null;
		if (mSections == null) {
			throw new SectionNotReadyException();
		} else {
			if (mSectionCurrId <= mSections.length) {
				if (mSectionCurrId <= 0) {
					mSectionCurrId = 1;
				}
				// The first call returns the current section itself without advancing; later calls
				// return the next section and advance. With current section 3, calls give sections
				// 3, 4 and 5. A throw does not advance, so a retry asks for the same text.
				if (IsFirstCallGetNextSection) {
					if (mSections[mSectionCurrId - 1] == null) {
						throw new SectionNotReadyException();
					}
					if (mSectionCurrId <= 0) {
						mSectionCurrId = 1;
					}
					IsFirstCallGetNextSection = false;
					s = mSections[mSectionCurrId - 1];
				} else if (mSectionCurrId < mSections.length) {
					if (mSections[mSectionCurrId] == null) {
						throw new SectionNotReadyException();
					}
					s = mSections[mSectionCurrId++];
				}
			}
		}
		return s;
	}
}
