/*
 * Fetches a list of downloadable resources from a server and downloads one of them in the
 * background. The constructor creates a zStation, which sends a zResource_V1 request at once.
 * OnCallBack merges the returned entries by name into zResourceData items, each holding the urls
 * for that name, and posts a message so the handler reports the list or an error on the handler's
 * thread. A download tries each url in turn, writes to a ".zx" temporary file and renames it into
 * place when its length matches, then unpacks the archive next to the role path. zClose sets the
 * shared zIsExit flag that stops copying, retries and completion callbacks.
 */
package com.caldara.zpackage.resourcedown;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caldara.terminal.io.zIO;
import com.caldara.zpackage.base.ZPackageDef;
import com.caldara.zpackage.base.zCommStation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 读TTS要联队服务器下载
 *
 */
public class ZXReaderResource {
	final static String tag = "zXReaderResource";
	final Context mContext;
	zStation mStation;
	/**
	 * Read by the station's handler and by every download task on background threads, hence
	 * volatile.
	 */
	volatile boolean zIsExit = false;
	public static final class zResourceData
	{
		public final String name;
		public final String intr;
		private final String format;
		public final int type;
		public final String remark;
		
		/**
		 * Holds one url per server entry with this name, in arrival order, and downloads try them
		 * in that order.
		 */
		private final ArrayList<String> mUrls = new ArrayList<String>();

		/**
		 * Starts with the url of the first server entry of this name; OnCallBack appends the urls
		 * of later entries with the same name.
		 */
		public zResourceData(zResource_V1.zResourceData it)
		{
			name = it.name;
			intr = it.intr;
			format = it.format;
			type = it.type;
			remark = it.remark;
			mUrls.add(it.url);
		}
	}
	public interface zXReaderResourceEvent
	{
		void zXReaderResourceGet(ArrayList<zResourceData> items);
		void zXReaderResourceConnectErr(boolean rec);
	}
	public interface zXReaderResourceDownEvent
	{
		void zXReaderResourceDownCompleted(zResourceData res, File path);
		void zXReaderResourceDownProgress(zResourceData res, long len, long total);
	}
	public ZXReaderResource(Context context, zXReaderResourceEvent event)
	{
		mContext = context;
		mStation = new zStation(event);
	}
	
	/**
	 * Clearing the listener before release means a message still queued in the handler is dropped
	 * instead of reported, because handleMessage checks it first.
	 */
	public void zClose() 
	{
		zIsExit = true;
		if(mStation != null)
		{
			mStation.mzXReaderResourceEvent = null;
			mStation.zRelease();
			mStation = null;
		}
	}
	/**
	 * zDownLoadTtsPack is always used, so a finished download is unpacked whenever a role path
	 * exists.
	 */
	public void zDownLoad(zResourceData res, zXReaderResourceDownEvent event)
	{
		new zDownLoadTtsPack(res, event).execute();
	}
	/**
	 * Returns base/fileName only when its canonical path stays inside base; for base "/data/res",
	 * "voice.zip" gives "/data/res/voice.zip", while a name such as "../x" or an IOException gives
	 * null.
	 */
	private static File zResolveDest(File base, String fileName)
	{
		final File f = new File(base.getPath() + "/" + fileName);
		try
		{
			final String root = base.getCanonicalPath() + File.separator;
			if(f.getCanonicalPath().startsWith(root)) return f;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	private class zDownLoad extends AsyncTask<String, Integer, String>
	{
		/**
		 * Written by the worker thread and read in onProgressUpdate on the main thread, so both
		 * counters are volatile.
		 */
		volatile long mSizeTotal = 0L;
		volatile long mSizeCompleted = 0L;
		final zResourceData mRes;
		final zXReaderResourceDownEvent mEvent;
		final File mDest;

		public zDownLoad(zResourceData res, zXReaderResourceDownEvent event)
		{
			 mRes = res;
			 mEvent = event;
			 final File dres = zIO.zGetPathDataResource();
			 if(dres != null && dres.getPath() != null)
			 {
				 // The file name is the resource name followed by its format, e.g. "voice" and
				 // ".zip" give "voice.zip".
				 mDest = zResolveDest(dres, mRes.name+mRes.format);
			 }
			 else
			 {
				 mDest = null;
			 }
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Without a destination or a url nothing is tried and onPostExecute reports null.
			if(mDest == null || mDest.getPath() == null) return null;
			if(mRes == null || mRes.mUrls == null || mRes.mUrls.size() <= 0) return null;
			// Data goes to a sibling temporary file so an incomplete download never sits under
			// mDest's name.
			final File tmpfile = new File(mDest.getPath()+".zx");
			for(String surl : mRes.mUrls)
			{
				try 
				{
					URL url = null;
					URLConnection connection = null;
					InputStream input = null;
					url = new URL(surl);
					connection = url.openConnection();
					if(connection == null) continue;
					connection.connect();
					long lengthOfFile = connection.getContentLength();
					// A url whose server reports no positive content length is skipped, since the
					// final size check needs that length.
					if(lengthOfFile <= 0L)continue;
				     input = url.openStream();
				     if(input == null) continue;
				     mSizeTotal = lengthOfFile;
				     input = new BufferedInputStream(input);
				     
				     OutputStream output = new FileOutputStream(tmpfile);
				     byte data[] = new byte[1024];

				     long total = 0;
				     // Setting zIsExit ends the loop early; the shorter file then fails the length
				     // check and is not renamed.
				     for(long count = 0L;(count = input.read(data))!= -1 && !zIsExit;)
				     {
				        total += count;
				        mSizeCompleted = total;
						// No values are passed; onProgressUpdate reads the volatile counters
						// instead.
						publishProgress();
				        output.write(data, 0, (int) count);
				     }
				     output.flush();

				     output.close();
				     input.close();
				     // Only a complete file is moved to mDest and ends the loop; otherwise the
				     // next url truncates and rewrites the same temporary file.
				     if(tmpfile.length() == lengthOfFile)
				     {
				    	 tmpfile.renameTo(mDest);
				    	 break; 
				     }
				}
				catch (Exception e)
				{
					e.printStackTrace();
				} 
			}
			Log.i(tag, "doInBackground exit!");
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if(mEvent != null)mEvent.zXReaderResourceDownProgress(mRes, mSizeCompleted, mSizeTotal);
		}

		@Override
		protected void onPostExecute(String result) {
			// null when no url gave the file
			if(mEvent != null && !zIsExit)mEvent.zXReaderResourceDownCompleted(mRes, mDest != null && mDest.isFile() ? mDest : null);
		}
	}

	private class zDownLoadTtsPack extends zDownLoad
	{

		public zDownLoadTtsPack(zResourceData res, zXReaderResourceDownEvent event) {
			super(res, event);
		}

		@Override
		protected String doInBackground(String... params) {
			// Unpacking starts only after the download loop has returned on this same worker
			// thread.
			String r = super.doInBackground(params);
			// voices are read from the app's .xreader/tts, as the bundled ones are unpacked
			String role = zIO.zGetPathRole();
			if(role == null) return r;
			if(mDest != null && mDest.isFile() && mDest.getPath() != null)
			{
				// If closed after the download, the archive is deleted instead of unpacked.
				if(zIsExit)
				{
					mDest.delete();
					return r;
				}
				String zipFile = mDest.getPath();
				// Entries are written into the parent directory of the role path.
				String destination = new File(role).getParent();
				ZipFile zip;
				try {
					zip = new ZipFile(zipFile);
					Enumeration<? extends ZipEntry> en = zip.entries();
				    byte[] buffer = new byte[8192];
				    // The trailing separator stops a sibling such as "/a/tts2" from passing the
				    // prefix test for "/a/tts".
				    String destRoot = new File(destination).getCanonicalPath() + File.separator;
				    ZipEntry entry;
					while (en.hasMoreElements()) {
						entry = en.nextElement();
				        if (entry.isDirectory()) {
				            continue;
				        }
				        InputStream input = zip.getInputStream(entry);
				        // the zip's top folder is dropped
				        File file = new File(destination, entry.getName().substring(entry.getName().indexOf('/', 1)));
				        // skip entries whose path escapes the destination directory
				        if (!file.getCanonicalPath().startsWith(destRoot)) {
				            input.close();
				            continue;
				        }
						// Parent directories are created per entry, since directory entries are
						// skipped above.
						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
						}
				        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				        int length = 0;
				        while ((length = input.read(buffer)) != -1) {
				            bos.write(buffer, 0, length);
				        }
				        bos.close();
				        input.close();
				    }
				    zip.close();
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			return r;
		}
		
	}
	
	class zStation extends zCommStation
	{
		/**
		 * Message codes posted by OnCallBack and handled by mHandler.
		 */
		final int zCONNECT_ERR = 1;
		final int zCONNECT_OK = 2;
		final int zCONNECT_NODATA = 3;
		final zResource_V1 mPack;
		
		volatile zXReaderResourceEvent mzXReaderResourceEvent = null;
		volatile ArrayList<zResourceData> mItems = null;
		
		public zStation(zXReaderResourceEvent event) 
		{
			super(ZXReaderResource.this.mContext, new zResource_V1());
			mPack = (zResource_V1)mPackage;
			mzXReaderResourceEvent = event;
			zSendPackage();
		}
		Handler mHandler = new Handler()
		{
			// Taken when the station is built, so the retry window counts from the first request.
			final long mStartMs = System.currentTimeMillis();
			@Override
			public void handleMessage(Message msg)
			{
				if(mzXReaderResourceEvent != null)
				{
					switch(msg.what)
					{
					case zCONNECT_ERR:
						// An error within 30 seconds of the start, unless closed, is reported with
						// true and the request is sent again; a later one reports false and ends
						// retrying. With the 1000 ms delay below this gives about one retry per
						// second.
						if((System.currentTimeMillis() - mStartMs) > 30000L || zIsExit)
						{
							mzXReaderResourceEvent.zXReaderResourceConnectErr(false);
						}
						else
						{
							mzXReaderResourceEvent.zXReaderResourceConnectErr(true);
							zSendPackage();
						}
						break;
					case zCONNECT_OK:
						mzXReaderResourceEvent.zXReaderResourceGet(mItems);
						break;
					case zCONNECT_NODATA:
						mzXReaderResourceEvent.zXReaderResourceConnectErr(false);
						break;
					}
				} 
			}
		};
		/**
		 * Hands every result to mHandler as a message, so the listener is only called from
		 * handleMessage.
		 */
		@Override
		protected void OnCallBack(int PackageID, int ErrId) 
		{
			if(ErrId != ZPackageDef.zOK)
			{
				Log.e("zStation", "ErrId="+ErrId);
				mHandler.sendEmptyMessageDelayed(zCONNECT_ERR, 1000L);
			}
			else
			{
				zResource_V1.zResourceData[] r = mPack.zGetClientResource();
				if(r == null)
				{
					mHandler.sendEmptyMessage(zCONNECT_NODATA);
				}
				else
				{
					zResourceData d = null;
					ArrayList<zResourceData> items = new ArrayList<zResourceData>();
					// Merges entries with equal names: A(url1), B(url2), A(url3) give two items, A
					// with url1 and url3, B with url2.
					for(zResource_V1.zResourceData it : r)
					{
						d = null;
						for(zResourceData td : items)
						{
							if(it.name.equals(td.name)){
								d = td;
								break;
							}
						}
						if(d == null)
						{
							d = new zResourceData(it);
							items.add(d);
						}
						else
						{
							d.mUrls.add(it.url);
						}
					}
					
					// An empty array from the server leaves no items and is reported like no data.
					if(items.size() <= 0)
					{
						mItems = null;
						mHandler.sendEmptyMessage(zCONNECT_NODATA);
					}
					else
					{
						mItems = items;
						mHandler.sendEmptyMessage(zCONNECT_OK);
					}
				}
			}
		}
	}

}
