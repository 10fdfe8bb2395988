/*
 * Keeps the app's local log folder in line with the server and returns the newest log file.
 * zGetLog starts a LogManager thread and waits for it to finish. The thread lists the local ".log"
 * files and asks the server which log name the user should have. It then deletes every other log
 * and downloads the named one if it is missing. Afterwards zGetLog picks the most recently
 * modified file still on disk.
 */
package com.evsalio.activity.z6;

import android.content.Context;

import com.ZConfig;
import com.dravono.ZLog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.nutz.http.Http;
import org.nutz.http.Response;
import org.nutz.json.Json;
import org.nutz.lang.Streams;

import zz.ZF;
import zz.ZF2;
import zz.auth.ZAuthUtils;
import zz.collection.ZArray;

public class ZAppResourceForNet {
	private static final String logDir = "log";
	/**
	 * Matches any file name with at least one character before a final ".log", so "app.log" passes
	 * while ".log" alone does not.
	 */
	private static final String logFileMatch = "[\\w\\W]+\\.log";
	
	private final static String urlName = ZConfig.getDefaultUrl() + "appLog/name?username=@username";
	private final static String urlDown = ZConfig.getDefaultUrl() + "appLog/down?username=@username";

	/**
	 * Set once per sync cycle by zGetLog; while it is non-null, later calls skip the network step
	 * and only list local files. zClose clears it so the next zGetLog syncs again.
	 */
	private static LogManager mLogManager = null;

	public static void zClose() {
		mLogManager = null;
	}

	/**
	 * 注意，调用有可能耗时，请在非UI线程中调用
	 */
	public synchronized static File zGetLog(Context context) {
		File result = null;
		// The sync thread starts in the LogManager constructor and is joined here, so the call
		// blocks until the server check and any download finish. An interrupt only cuts the wait
		// short; the listing still proceeds.
		if (mLogManager == null && context != null) {
			mLogManager = new LogManager(context);
			try {
				mLogManager.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mLogManager != null) {
			// Keeps the file with the newest modification time; on a tie the earlier element wins
			// because of the >= test.
			result = mLogManager.zGetLocalLogFiles().reduceOption(new ZF2<File, File, File>() {
				@Override
				public File f(File x1, File x2) {
					return x1.lastModified() >= x2.lastModified() ? x1 : x2;
				}
			}).orNull();
		}
		return result;
	}

	private static class LogManager extends Thread {
		private final Context mContext;

		private LogManager(Context context) {
			mContext = context;
			start();
		}

		private ZArray<File> zGetLocalLogFiles() {
			File dir = new File(mContext.getFilesDir().getPath() + "/" + logDir);
			// A missing directory, or a listing that yields null, gives an empty array rather than
			// null.
			if (dir.isDirectory()) {
				File[] files = dir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.isFile() && pathname.getName().matches(logFileMatch);
					}
				});
				if (files != null) {
					return new ZArray<File>(files);
				}
			}
			return new ZArray<File>(0);
		}

		private String zGetLogName() {
			String username = ZAuthUtils.zGetUserName(mContext);
			if (username == null) {
				username = "";
			}
			String url_temp = urlName.replace("@username", username);
			// Asks the server which log the user should have. A reply without a "name" key yields
			// null, while a key holding JSON null becomes the string "null" through the
			// concatenation, which zManageLog treats as delete-all. Exceptions from the request or
			// the cast reach run.
			Response response = Http.get(url_temp);
			String json = response.getContent();
			ZLog.info(json);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) Json.fromJson(json);
			return map.containsKey("name") ? "" + map.get("name") : null;
		}

		private File zDownLog(File file, String url) {
			File parent = file.getParentFile();
			if (parent != null) {
				if (parent.exists() == false) {
					if (parent.mkdirs() == false) {
						return null;
					}
				}
			}
			String username = ZAuthUtils.zGetUserName(mContext);
			if (username == null) {
				username = "";
			}
			String url_temp = url.replace("@username", username);
			Response response = Http.get(url_temp);
			// Data goes to a ".tmp" sibling first and is renamed only after a complete copy, so a
			// broken download never appears under the real log name. Null comes back when the
			// parent can't be created, the copy throws, or the rename fails.
			File f = new File(file.getPath() + ".tmp");
			InputStream is = response.getStream();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				byte[] data = new byte[1024 * 10];
				int count = 0;
				while ((count = is.read(data)) > 0) {
					fos.write(data, 0, count);
				}
				fos.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				Streams.safeClose(fos);
				Streams.safeClose(is);
				return null;
			}
			if (f.renameTo(file) == false) {
				file = null;
			}
			return file;
		}

		private boolean zIsInLogDir(File file) {
			try {
				String base = new File(mContext.getFilesDir().getPath() + "/" + logDir).getCanonicalPath();
				// Canonical paths resolve ".." and links, and appending the separator stops a
				// sibling such as "logX" from passing as inside "log". Example: a name of "../x"
				// resolves outside the folder and is rejected.
				return file.getCanonicalPath().startsWith(base + File.separator);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Order: list local logs, ask the server for the wanted name, delete every other log, and
		 * download only if the wanted one is not already present. A null or empty name leaves
		 * everything untouched.
		 */
		private void zManageLog() {
			ZArray<File> logs = zGetLocalLogFiles();
			String name = zGetLogName();
			if (name != null && name.length() > 0) {
				if ("null".equals(name)) {
					for (File f : logs) {
						if (f.delete() == false) {
							ZLog.warn("can't delete " + f);
						}
					}
				} else {
					final String logName = name + ".log";
					for (File f : logs) {
						if (!logName.equals(f.getName())) {
							if (f.delete() == false) {
								ZLog.warn("can't delete " + f);
							}
						}
					}
					// logs was taken before the deletions, but only non-matching files were
					// removed, so this filter still finds a kept copy of the wanted log.
					ZArray<File> existing = logs.filter(new ZF<File, Boolean>() {
						@Override
						public Boolean f(File file) {
							return logName.equals(file.getName());
						}
					});
					if (existing.isEmpty()) {
						File f = new File(mContext.getFilesDir().getPath() + "/" + logDir + "/" + logName);
						if (zIsInLogDir(f)) {
							File fs = zDownLog(f, urlDown);
							ZLog.info("down:" + fs);
						} else {
							ZLog.warn("invalid log name " + logName);
						}
					}
				}
			}
		}

		@Override
		public void run() {
			// Any failure ends the thread quietly; zGetLog then reports whatever files are on
			// disk.
			try {
				zManageLog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
