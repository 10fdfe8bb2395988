/*
 * Static storage helpers. zLoad records a private app directory, and other methods build folders
 * under .xreader on mounted external storage, creating them on demand. zFileDirXReader unpacks the
 * bundled xreader.zip asset into both places when no role data is found. zSystemInit runs library
 * loading, resource loading and plugin setup on a thread pool, waits on them, registers user-host
 * callbacks and then marks the system initialized.
 */
package com.caldara.terminal.io;

import android.content.Context;
import android.os.Environment;

import com.melritix.zRoleInfo;
import com.zz.plug.ZPlugManager;
import com.zz.plug.ZSystemLibLoad;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import zz.ZF;
import zz.auth.ZAuthUtils;
import zz.collection.mutable.ZLinkedList;
import zz.io.ZIO;

public final class zIO {

	/**
	 * zObject uses this key to encode every file it saves and decode every file it reads, so
	 * changing it makes existing files decode to different bytes.
	 */
	public static final String zObjectKey = "YOUR_OBJECT_KEY";

	public static class KEYS {
		public static final String sKeyNetUserName = "sKeyNetUserName";
		public static final String sKeyNetIds = "sKeyNetIds";
	}

	public static final String zXReaderDevelopers = "xReaderDevelopers";

	public static final String zXReader_Zh = "X-Reader";

	/**
	 * Name of the private directory created by zLoad; mRootPath is the same name used under
	 * external storage.
	 */
	private static final String rootPathName = ".xreader";

	private static final String mRootPath = ".xreader";
	
	/**
	 * Null until zLoad runs with a non-null context, and until then the methods that depend on it
	 * return null or false.
	 */
	private static File rootFile = null;
	
	/**
	 * volatile so that the flag set at the end of zSystemInit is seen by isSystemInit on other
	 * threads.
	 */
	private static volatile boolean hasInit;

	static {
		zIO.hasInit = false;
	}

	public static class zListArray<T> {
		/**
		 * Copies at most emp.length items into emp and returns emp itself. With 5 items and 3
		 * slots, only the first 3 are copied; with 2 items, the third slot keeps its old value.
		 * Returns null if either argument is null.
		 */
		public T[] zList2Array(ArrayList<T> list, T[] emp) {
			T[] array = null;
			if (list != null && emp != null) {
				int cnt = list.size();
				if (cnt > emp.length) {
					cnt = emp.length;
				}
				for (int i = 0; i <= cnt - 1; i++) {
					emp[i] = list.get(i);
				}
				array = emp;
			}
			return array;
		}
	}

	static void zLoad(Context context) {
		if (context != null) {
			// Context.getDir creates the directory if it is absent, so rootFile exists once this
			// returns.
			rootFile = context.getDir(rootPathName, Context.MODE_PRIVATE);
		}
	}

	/**
	 * Returns the first line of the asset data/zlabel. It returns an empty string when context is
	 * null, when the asset is empty or when reading throws.
	 */
	public static final String zGetLabel(Context context) {
		String label = "";
		String path = null;
		String fn = "data/";
		String name = "zlabel";
		if (context != null) {
			path = fn + name;
		} else {
			return label;
		}
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			is = context.getAssets().open(path);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String sstmp = br.readLine();
			if (sstmp != null) {
				label += sstmp;
			}
			br.close();
			isr.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			label = "";
		}
		return label;
	}

	// storage
	public static final File zGetSDFile() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory();
		}
		return null;
	}

	/**
	 * Returns null until zLoad has set rootFile; otherwise it creates rootFile/data/log on first
	 * use.
	 */
	public static String zGetCrashExceptiionPath() {
		String path = null;
		if (rootFile != null && rootFile.exists()) {
			File r = new File(rootFile.getPath() + "/data/log");
			if (!r.exists()) {
				r.mkdirs();
			}
			path = r.getPath();
		}
		return path;
	}

	// Advertisement resource
	public static File zGetPathAdvertisement(String res) {
		// Returns the named file only if it exists and is a regular file, and null otherwise,
		// including when the folder is unavailable.
		File adv_file = null;
		String pp = zGetPathAdvertisement();
		if (pp != null && res != null) {
			adv_file = new File(pp + "/" + res);
			if (!adv_file.exists()) {
				adv_file = null;
			} else if (!adv_file.isFile()) {
				adv_file = null;
			}
		}
		return adv_file;
	}

	public static String zGetPathAdvertisement() {
		// Unlike zGetPathData, this never creates the .xreader root. It returns null unless that
		// folder already exists, and only then creates data/adv under it.
		String adv_path = null;
		File ret = null;
		try {
			// Check the SD card in
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File FSD = Environment.getExternalStorageDirectory();
				if (FSD != null) {
					if (!new File(FSD.getPath() + "/" + mRootPath).exists()) {
						return adv_path;
					}
					ret = new File(FSD.getPath() + "/" + mRootPath + "/data/"
							+ "adv");
					if (!ret.exists()) {
						ret.mkdirs();
					}
					if (ret.exists() && ret.getPath() != null) {
						adv_path = ret.getPath();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adv_path;
	}

	public static String zGetPathRole() {
		// Role data lives in rootFile/tts, in private storage rather than external storage.
		String path = null;
		if (rootFile != null && rootFile.exists()) {
			File r = new File(rootFile.getPath() + "/tts");
			if (!r.exists()) {
				r.mkdirs();
			}
			path = r.getPath();
		}
		return path;
	}

	// data
	public static File zGetPathData() {
		// Creates .xreader/data, including the .xreader root, and returns null when storage is not
		// mounted or mkdirs fails.
		File ret = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File FSD = Environment.getExternalStorageDirectory();
			if (FSD != null) {
				ret = new File(FSD.getPath() + "/" + mRootPath + "/data");
				if (!ret.exists()) {
					ret.mkdirs();
				}
				if (!ret.exists() || ret.getPath() == null) {
					ret = null;
				}
			}
		}
		return ret;
	}
	
	public static File zGetPathDataResource(){		
		// Same as zGetPathData but for .xreader/data/res.
		File ret = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File FSD = Environment.getExternalStorageDirectory();
			if (FSD != null) {
				ret = new File(FSD.getPath() + "/" + mRootPath + "/data/res");
				if (!ret.exists()) {
					ret.mkdirs();
				}
				if (!ret.exists() || ret.getPath() == null) {
					ret = null;
				}
			}
		}
		return ret;
	}
	
	public static boolean zFileDirXReader(Context context) {
		// Extraction is skipped when zRoleInfo.zListRoles() is non-null. Otherwise it unpacks into
		// rootFile and, when external storage is mounted, into the .xreader folder there. The
		// result is false if rootFile is missing or if roles are still null after extraction.
		boolean r = true;
		if (rootFile == null || !rootFile.exists()) {
			return false;
		}
		
		if(zRoleInfo.zListRoles() != null){
			return r;
		} else {
			InputStream is = null;
			String fname = "xreader.zip";
			File FSD = zGetSDFile();
			try {
				if (context != null) {
					is = context.getAssets().open(fname);
					unzip(is, rootFile.getAbsolutePath());
					is.close();
					
					if(FSD!=null){
						is = context.getAssets().open(fname);
						unzip(is, FSD.getAbsolutePath()+"/"+mRootPath);
						is.close();
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		// final compair		
		if(zRoleInfo.zListRoles() == null){
			r=false;
		}
		
		return r;
	}
	
	private static boolean unzip(InputStream is, String destination) {
		// Each file entry is written under destination with its first path segment dropped, so
		// xreader/tts/a.bin becomes destination/tts/a.bin. Directory entries are skipped because
		// parents are made per file. An entry with no slash after its first character throws in
		// substring, which ends extraction with false and leaves earlier files in place.
		ZipInputStream zip = new ZipInputStream(is);
		byte[] buffer = new byte[8192];
		boolean result;
		int length;
		try {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip
					.getNextEntry()) {
				if (!entry.isDirectory()) {
					// drop the entry's top-level folder
					String name = entry.getName().substring(
							entry.getName().indexOf('/', 1));
					File file = new File(destination, name);
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(file));
					// read returns -1 at the end of the current entry, not the end of the archive.
					while ((length = zip.read(buffer)) != -1) {
						bos.write(buffer, 0, length);
					}
					bos.close();
				}
			}
			zip.close();
			result = true;
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	public static boolean isSystemInit(){
		return zIO.hasInit;
	}
	
	public static void systemClose(){
		zIO.hasInit = false;
	}

	public static void zSystemInit(Context context) {

		// The four tasks run concurrently on a cached pool. The second map calls get on each
		// Future, blocking until that task ends. A task that throws or is interrupted prints its
		// error and yields null without stopping the others.
		ExecutorService es = Executors.newCachedThreadPool();

		new ZLinkedList<Callable>()
		.adsQ(new Callable[]{
				new ZSystemLibLoad(
						context, null, "scala.bin", "libDexScala"),
				new ZSystemLibLoad(
						context, null, "scalaTechnologyStack.bin", "libDexScalaTechnologyStack"),
				new ZSystemResourceLoad(context),
				new ZPlugManager.InitRunnable(
						context)
				})
		.map(new ZF<Callable, Future>() {
			@Override
			public Future f(Callable callable) {
				return es.submit(callable);
			}
		})		
		.map(new ZF<Future, Object>() {
			@Override
			public Object f(Future future) {
				try {
					return future.get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				return null;
			}
		});
		
		// Runs on the calling thread, after the pool pipeline.
		new HostLibInit()
		.call();
		
		
		// shutdown lets submitted tasks finish and releases idle threads, but it does not wait for
		// them.
		es.shutdown();

		// Set last, so isSystemInit turns true only after the steps above; systemClose only clears
		// this flag.
		zIO.hasInit = true;

	}

	/**
	 * Registers callbacks through which zz.io.ZIO obtains the user name and the asset label.
	 */
	private static class HostLibInit implements Callable<Boolean> {

		@Override
		public Boolean call(){
			ZIO.zSetUserHost(new ZIO.ZUserHost() {
				@Override
				public String getUserName(Context context) {
					return ZAuthUtils.zGetUserName(context);
				}

				@Override
				public String getLabel(Context context) {
					return zIO.zGetLabel(context);
				}
			});
			return true;
		}
		
	}

}
