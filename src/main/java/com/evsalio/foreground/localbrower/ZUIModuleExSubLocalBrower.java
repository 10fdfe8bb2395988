/*
 * Lists the storage roots, or the folders and .txt files of one folder, and plays a tapped file
 * through the local player. The folder shown is read from ZRemoteLocalBrower on each update and
 * rebuilt only when it changed. Taps and zOnOpenParentDir write the new folder to the remote first
 * and then draw it, so the next update finds nothing new. zOpenTxt is shared with the history tab.
 */
package com.evsalio.foreground.localbrower;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalio.activity.z6.R;
import com.evsalio.background.module.localplayer.ZModuleLocalPlayer;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteLocalBrower;
import com.evsalio.common.module.ZRemoteLocalPlayer;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Directory tab: the storage roots, then folders and .txt files. The folder shown is kept by the
 * background (ZRemoteLocalBrower.zSetCurrDir); null there means the list of roots.
 */
public class ZUIModuleExSubLocalBrower extends ZUIModuleExSub implements AdapterView.OnItemClickListener {

	/**
	 * 文件夹与 .txt 文件，隐藏的除外
	 */
	public static final FileFilter mFileFilter = new FileFilter() {
		@Override
		public boolean accept(File f) {
			// Hidden entries are dropped even when they are folders or .txt files.
			if (f.isHidden()) {
				return false;
			}
			// The suffix test ignores case, so "NOTES.TXT" is kept.
			return f.isDirectory() || f.getName().toLowerCase().endsWith(".txt");
		}
	};

	/** Folders first, then files, each by name ignoring case. */
	private static final Comparator<File> mComparator = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			// When exactly one of the two is a folder, the folder sorts first.
			if (f1.isDirectory() != f2.isDirectory()) {
				return f1.isDirectory() ? -1 : 1;
			}
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	};

	private ZRootDisk mZRootDisk = null;
	private ListView mListView = null;
	private TextView mTextPath = null;
	/* 显示中的目录与列表 */
	private File mDirShown = null;
	private File[] mFiles = null;
	/**
	 * This stays false until the first zShowDir. Without it, the first update would match a null
	 * folder against the null mDirShown and never draw the roots.
	 */
	private boolean mIsShown = false;

	@Override
	protected void zOnStart(View view) {
		mZRootDisk = new ZRootDisk();
		mTextPath = (TextView) view.findViewById(R.id.zlocal_brower_path);
		mListView = (ListView) view.findViewById(R.id.zlocal_brower_list);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public int zGetViewId() {
		return R.id.zlocal_brower_tab_dir;
	}

	@Override
	public void zOnUpdateUI() {
		ZRemoteLocalBrower rlb = zGetParent().zProxy().zLookup(ZRemoteLocalBrower.class);
		// mListView is null until zOnStart has run.
		if (rlb == null || mListView == null) {
			return;
		}
		File dir = rlb.zGetCurrDir();
		// The list is rebuilt only when the folder changed, so the scroll position stays.
		if (mIsShown && (dir == null ? mDirShown == null : dir.equals(mDirShown))) {
			return;
		}
		zShowDir(dir);
	}

	/**
	 * A null dir lists the roots by absolute path. Otherwise the folder's entries are filtered,
	 * sorted with folders first, and named with "/" after each folder.
	 */
	private void zShowDir(File dir) {
		File[] fs = null;
		String[] names;
		if (dir == null) {
			List<File> roots = mZRootDisk.zGetRoot();
			fs = roots.toArray(new File[roots.size()]);
			names = new String[fs.length];
			for (int i = 0; i < fs.length; i++) {
				names[i] = fs[i].getAbsolutePath();
			}
		} else {
			fs = dir.listFiles(mFileFilter);
			// listFiles gives null when the folder cannot be read, and this case shows an empty
			// list.
			if (fs == null) {
				fs = new File[0];
			}
			Arrays.sort(fs, mComparator);
			names = new String[fs.length];
			for (int i = 0; i < fs.length; i++) {
				names[i] = fs[i].isDirectory() ? fs[i].getName() + "/" : fs[i].getName();
			}
		}
		// The folder and array are stored for the change check in zOnUpdateUI and for the position
		// lookups in onItemClick.
		mDirShown = dir;
		mFiles = fs;
		mIsShown = true;
		mTextPath.setText(dir == null ? "" : dir.getAbsolutePath());
		// A new adapter is set each time, which moves the list back to its top.
		mListView.setAdapter(new ArrayAdapter<String>(zGetParent().zGetActivity(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are checked against the array that was last drawn.
		if (mFiles == null || position < 0 || position >= mFiles.length) {
			return;
		}
		File f = mFiles[position];
		if (f.isDirectory()) {
			ZRemoteLocalBrower rlb = zGetParent().zProxy().zLookup(ZRemoteLocalBrower.class);
			if (rlb != null) {
				// The remote is updated before drawing, so the next zOnUpdateUI sees the same
				// folder and keeps the list. Nothing happens without the remote.
				rlb.zSetCurrDir(f);
				zShowDir(f);
			}
		} else {
			// Whether the file could be played is ignored here.
			zOpenTxt(zGetParent(), f);
		}
	}

	/**
	 * 返回上一级目录；在存储卡根目录时返回存储卡列表
	 * @return false 已在存储卡列表，没有上一级
	 */
	public boolean zOnOpenParentDir() {
		ZRemoteLocalBrower rlb = zGetParent().zProxy().zLookup(ZRemoteLocalBrower.class);
		if (rlb == null) {
			return false;
		}
		File dir = rlb.zGetCurrDir();
		// Null means the roots list is shown, and there is nothing above it.
		if (dir == null) {
			return false;
		}
		// A folder that mZRootDisk reports as a root goes back to the roots list. Otherwise its
		// parent is taken, and a parent that zCanOpenParent refuses also gives the roots list.
		File p = mZRootDisk.zIsRootWhenOpenParent(dir) ? null : dir.getParentFile();
		if (p != null && !mZRootDisk.zCanOpenParent(p)) {
			p = null;
		}
		rlb.zSetCurrDir(p);
		zShowDir(p);
		return true;
	}

	/**
	 * Plays the .txt and the .txt files beside it: switches the service to ZSTATE_LOCAL_PLAYER and
	 * hands the player its list. False when the file cannot be played.
	 */
	static boolean zOpenTxt(ZUIModuleEx parent, File txt) {
		// zCreate builds the play list from the file's path, and null means it cannot be played,
		// so the state is left alone.
		ZRemoteLocalPlayer.ZPlayerList list = ZModuleLocalPlayer.ZPlayerListSub.zCreate(txt.getPath());
		if (list == null) {
			return false;
		}
		try {
			// The state changes before the list is handed over. If the switch throws, no list is
			// set.
			parent.zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_LOCAL_PLAYER);
		} catch (ZUIException e) {
			e.printStackTrace();
			return false;
		}
		// The player remote is looked up only after the switch. If it is missing, false comes back
		// but the state has already changed.
		ZRemoteLocalPlayer rlp = parent.zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (rlp == null) {
			return false;
		}
		rlp.zSetPlayList(list);
		return true;
	}

	@Override
	public Class<? extends Serializable> zGetClassCacheType() {
		return null;
	}

}
