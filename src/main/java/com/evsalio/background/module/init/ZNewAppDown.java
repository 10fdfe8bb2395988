/*
 * Downloads a file from a URL on a background thread and reports success or failure to a listener
 * on the thread that created the object. zCreate checks the arguments and, when asked, that a
 * Wi-Fi network is connected, then the private constructor starts DownThread at once. DownThread
 * streams the body into a sibling file with a ".down" suffix, checks its size against the reported
 * content length, renames it to the destination and posts COMPLETE or ERR to MyHandler. The
 * listener field is shared between threads under the instance lock, so zClose stops any callback
 * not yet delivered.
 */
package com.evsalio.background.module.init;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.dravono.ZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.nutz.lang.Streams;

public class ZNewAppDown {
    private final File mDestFile;
    private final String mUrlString;
    /**
     * Set by the constructor and cleared by zClose; it is also read under the instance lock, and
     * while it is null no callback is delivered.
     */
    private volatile ZNewAppDownEvent mZNewAppDownEvent;

    /**
     * Built with Handler's no-argument constructor while the instance is created, so it binds to
     * the Looper of the calling thread; zCreate must run on a thread that has a Looper, and both
     * callbacks run on that thread.
     */
    private final MyHandler mMyHandler
            = new MyHandler();

    // ---------------------------------------------------------------------

    public interface ZNewAppDownEvent {
        public abstract void zNewAppDownEventOnDownloadComplete(File destFile);

        public abstract void zNewAppDownEventOnDownloadErr();
    }

    // ---------------------------------------------------------------------

    public void zClose() {
        // This uses the same lock as DownThread and MyHandler, so once it returns no new message
        // is posted, and a message already queued finds a null listener and is dropped.
        synchronized (this) {
            mZNewAppDownEvent = null;
        }
    }

    public static ZNewAppDown zCreate(Context context
            , File fileTOsave
            , String url
            , boolean bWifyOnly
            , ZNewAppDownEvent event) {
        // Returns null, with no download started, when the destination or URL is missing or when
        // Wi-Fi is required and not connected; callers must handle a null result.
        if (fileTOsave == null || url == null) return null;
        if (bWifyOnly) {
            if (!isWiFiWorked(context)) return null;
        }
        return new ZNewAppDown(context
                , fileTOsave
                , url
                , event);
    }

    /**
     * True only when some network from getAllNetworkInfo has the type name "WIFI" and is
     * connected; a null context, service or list gives false.
     */
    private static boolean isWiFiWorked(Context context) {
        boolean bResult = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo info[] = connectivityManager.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
                            bResult = true;
                            break;
                        }//end if
                    }//end for
                }//end if
            }//end if
        }//end if
        return bResult;
    }

    private ZNewAppDown(Context context
            , File fileTOsave
            , String url
            , ZNewAppDownEvent event
    ) {
        mDestFile = fileTOsave;
        mUrlString = url;
        mZNewAppDownEvent = event;

        downThread = new DownThread();
        downThread.start();
    }

    DownThread downThread = null;

    class DownThread extends Thread {
        @Override
        public void run() {
            // The body goes to a temporary file beside the destination, e.g. app.apk.down for
            // app.apk, so the destination is only replaced after a full download.
            File tmpappfile = new File( mDestFile.getPath() + ".down");

            // Removes a temporary file left by an earlier run before a new one is written.
            if (tmpappfile.exists()) {
                try {
                    tmpappfile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (tmpappfile.exists()) {
                // a stale temporary file could not be removed
                synchronized (ZNewAppDown.this) {
                    if (mZNewAppDownEvent != null)
                        mMyHandler.sendEmptyMessage(MyHandler.ERR);
                }
            } else {
                InputStream input = null;
                OutputStream output = null;
                try {
                    URL url = new URL(mUrlString);
                    URLConnection conexion = url.openConnection();
                    if (conexion == null) throw new Exception();

                    conexion.connect();

                    // A missing (-1) or zero content length fails the download, because the
                    // finished file's size is checked against this value.
                    long lenghtOfFile = conexion.getContentLength();
                    if(lenghtOfFile<=0)throw new Exception();
                    InputStream snetinput = url.openStream();
                    if(snetinput==null)throw new Exception();
                    input = new BufferedInputStream(snetinput);
                    output = new FileOutputStream(tmpappfile);

                    int count;
                    byte data[] = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();

                    // A size mismatch, e.g. 4096 bytes written for a reported 5000, is treated as
                    // a failed transfer and goes to the error path before the rename.
                    if(tmpappfile.length()!=lenghtOfFile)throw new Exception();
                    tmpappfile.renameTo(mDestFile);

                    ZNewAppDownEvent event;
                    // The message is posted under the lock, so none is sent once zClose has
                    // cleared the listener; the callback itself runs later on the handler's
                    // thread.
                    synchronized (ZNewAppDown.this) {
                        event = mZNewAppDownEvent;
                        if (event != null) mMyHandler.sendEmptyMessage(MyHandler.COMPLETE);
                    }
                    ZLog.info("down new app complete." + mDestFile.getName());

                } catch (Exception e) {
                    e.printStackTrace();
                    // Closes whichever streams were opened before the failure, then reports ERR
                    // the same way the success path reports COMPLETE.
                    Streams.safeClose(output);
                    Streams.safeClose(input);
                    ZLog.error("down new app err!" + mUrlString);
                    ZNewAppDownEvent event;
                    synchronized (ZNewAppDown.this) {
                        event = mZNewAppDownEvent;
                        if (event != null) mMyHandler.sendEmptyMessage(MyHandler.ERR);
                    }
                }
            }
        }
    }

    /**
     * Dispatches the two message codes to the listener on the handler's thread. It reads the
     * listener again under the lock, so a zClose between posting and delivery suppresses the call.
     */
    class MyHandler extends Handler{
        final static int COMPLETE=1;
        final static int ERR=2;
        @Override
        public void handleMessage(Message msg) {
            ZNewAppDownEvent event;
            synchronized (ZNewAppDown.this) {
                event = mZNewAppDownEvent;
            }
            if(event!=null){
                if(COMPLETE==msg.what){
                    event.zNewAppDownEventOnDownloadComplete(mDestFile);
                }else if(ERR==msg.what){
                    event.zNewAppDownEventOnDownloadErr();
                }
            }
        }
    }

}
