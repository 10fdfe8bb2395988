package com.evsalio.background.module.localplayer;

import com.caldara.terminal.io.zIO;
import com.caldara.terminal.io.zObject2;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The local books read and where each stopped (page and sentence), newest first, kept with
 * zObject2 in the data folder under "txt"; the decoder's page cache sits beside it.
 */
public class ZTxtHistory {

	private static final String PACKAGE = "txt";

	public static class ZItem implements Serializable {
		private static final long serialVersionUID = 5102348217745319034L;

		public final File mFile;
		public final int mPage;
		public final int mSentence;
		/** When the position was last saved, in ms. */
		public final long mTime;

		ZItem(File file, int page, int sentence) {
			mFile = file;
			mPage = page;
			mSentence = sentence;
			mTime = System.currentTimeMillis();
		}
	}

	static class ZHistory implements Serializable {
		private static final long serialVersionUID = -4180951296378861605L;
		private final ArrayList<ZItem> mItems = new ArrayList<ZItem>();
	}

	/**
	 * The saved position of the file, or null for a file never read.
	 */
	public static synchronized ZItem zGetHistory(File file) {
		if (file == null) return null;
		for (ZItem it : zLoad().mItems) {
			if (it.mFile.getAbsolutePath().equals(file.getAbsolutePath())) return it;
		}
		return null;
	}

	/**
	 * All books read, the last read first.
	 */
	public static synchronized ZItem[] zGetHistory() {
		ZHistory history = zLoad();
		return history.mItems.toArray(new ZItem[history.mItems.size()]);
	}

	/**
	 * Saves the position of the file and moves it to the top of the history.
	 */
	public static synchronized void zAddToHistory(File file, int page, int sentence) {
		if (file == null) return;
		ZHistory history = zLoad();
		for (ZItem it : history.mItems) {
			if (it.mFile.getAbsolutePath().equals(file.getAbsolutePath())) {
				history.mItems.remove(it);
				break;
			}
		}
		history.mItems.add(0, new ZItem(file, page, sentence));
		zObject2.zSave(history, PACKAGE);
	}

	/**
	 * The folder of the decoder's page caches, or null without storage.
	 */
	public static File zGetCacheDirFile() {
		File root = zIO.zGetPathData();
		return root == null ? null : new File(root.getPath() + "/" + PACKAGE + "/cache");
	}

	private static ZHistory zLoad() {
		ZHistory history = (ZHistory) zObject2.zLoad(ZHistory.class, PACKAGE);
		return history == null ? new ZHistory() : history;
	}
}
