/*
 * Keeps downloaded ad packages in the advertisement directory, each stored as a file named by its
 * positive integer idd, and turns them into ZAdvT descriptions. ZAdvM, persisted through zObject2,
 * remembers which idd is the title ad, lists and deletes stored packages, and builds a ZAdvT by
 * unpacking a package with ZAdvUtil.zunzip and reading its intr descriptor. ZAdvDown is a
 * background thread that fetches one package into a temporary file and renames it to its idd only
 * when the byte count matches. ZAdvManager keeps one download at a time and replaces it when a
 * different idd is requested.
 */
package com.caldara.zpackage.advertisement.v2;

import android.net.Uri;

import com.caldara.terminal.io.zIO;
import com.caldara.terminal.io.zObject2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ZAdvManager
{
    public enum ZAdType
    {
        UNKNOWN, VIDEO, IMAGE, GIF
    }

    /**
     * Loaded from storage in the constructor, so the title idd survives restarts.
     */
    public final ZAdvM mZAdvM;
    static class ZAdvM implements Serializable
    {
        private static final long serialVersionUID = -4692459556537907773L;

        /**
         * The only instance state of ZAdvM; a negative value makes zGetAdTitle return null.
         */
        private int mIddTitle = 1;
        
        public void zSetNewIddTitle(int idd)
        {
            // Saved right after the change so the next ZAdvManager constructor loads the new title
            // idd.
            mIddTitle = idd;
            zObject2.zSave(this, ZAdvV1.ZPACKNAME);
        }
        
        /**
         * Removes only the unpacked directories; the package files stay, so they can be unpacked
         * again later.
         */
        public void zClose()
        {
            zDeleteAlltmpfile();
        }

        public ZAdvT zGetAdTitle()
        {
            if (mIddTitle < 0)
                return null;

            return zGetAdvT(mIddTitle);
        }

        public ZAdvT zGetAd(int idd)
        {
            if (idd < 0)
                return null;

            return zGetAdvT(idd);
        }

        /**
         * Returns null, not an empty array, when the directory is missing, empty or holds no
         * package files.
         */
        public int[] zGetMyIdds()
        {
            int[] ret = null;
            String str = zIO.zGetPathAdvertisement();

            if (str != null) {
                File tf = new File(str);
                File[] fs = tf.listFiles();

                if (fs != null && fs.length > 0) {
                    ArrayList<Integer> idds = new ArrayList<>();

                    // Directories such as the unpacked "<idd>.ddd" folders fail isFile, and names
                    // like tmpfile fail parsing, so entries 12, 12.ddd and tmpfile yield {12}.
                    for (File f : fs) {
                        if (f.isFile()) {
                            try {
                                int n = Integer.parseInt(f.getName());
                                // Zero and negative numbers are dropped, so only idds above zero
                                // are reported.
                                if (n > 0)
                                    idds.add(n);
                            }
                            catch (NumberFormatException e) {
                            }
                        }
                    }

                    if (idds.size() > 0) {
                        ret = new int[idds.size()];

                        for (int i = 0; i < ret.length; i++)
                            ret[i] = idds.get(i);
                    }
                }
            }

            return ret;
        }

        /**
         * Deletes only top-level files whose name equals the decimal idd; the matching "<idd>.ddd"
         * unpack directory is left in place.
         */
        public void zDeleteIdds(int[] idds)
        {
            if (idds == null || idds.length <= 0)
                return;

            String str = zIO.zGetPathAdvertisement();

            if (str != null) {
                File tf = new File(str);
                File[] fs = tf.listFiles();

                if (fs != null && fs.length > 0) {
                    ArrayList<String> names = new ArrayList<>();

                    // Names use plain decimal formatting, so a file named "012" does not match idd
                    // 12.
                    for (int id : idds)
                        names.add("" + id);

                    nextFile:
                    for (File f : fs) {
                        if (f.isFile()) {
                            for (String name : names) {
                                if (name.equals(f.getName())) {
                                    f.delete();
                                    // Each name is used up by its first match; removing it inside
                                    // the inner loop is fine because control leaves that loop at
                                    // once through continue nextFile.
                                    names.remove(name);
                                    continue nextFile;
                                }
                            }
                        }
                    }
                }
            }
        }

        private void zDeleteAlltmpfile()
        {
            String str = zIO.zGetPathAdvertisement();

            if (str != null) {
                File advd = new File(str);
                File[] fs = advd.listFiles();
                if (fs != null) {
                    for (File f : fs) {
                        if (f.isDirectory())
                            zDeleteDirOrFile(f);
                    }
                }
            }

        }

        /**
         * Deletes depth-first, since File.delete removes a directory only once it is empty.
         */
        private void zDeleteDirOrFile(File dir)
        {
            if (dir == null)
                return;

            if (dir.isFile()) {
                dir.delete();
                return;
            }

            if (!dir.isDirectory()) {
                dir.delete();
                return;
            }

            File[] fs = dir.listFiles();
            if (fs != null) {
                for (File f : fs) {
                    if (f.isDirectory())
                        zDeleteDirOrFile(f);
                    else
                        f.delete();
                }
            }

            dir.delete();
        }

        /**
         * Unpacks package idd (cached in "<idd>.ddd"), fills fields from the intr descriptor if
         * one is found, then fills still-missing media from file extensions. Returns null when zIO
         * gives no path for the package or unpacking fails.
         */
        private ZAdvT zGetAdvT(int idd)
        {
            String zresource = "" + idd;

            File zipf = zIO.zGetPathAdvertisement(zresource);
            if (zipf == null)
                return null;

            File[] ffs = ZAdvUtil.zunzip(zresource);

            if (ffs == null)
                return null;

            File intr = null;

            // Only the top level of the unpacked folder is searched; an intr inside a subfolder is
            // not found.
            for (File ls : ffs) {
                if (ZAdvUtil.ZADVFILEINTR.equals(ls.getName())) {
                    intr = ls;
                    break;
                }
            }

            ZAdvT advt = new ZAdvT(idd);

            if (intr != null) {
                ZAdvUtil.zIntr zin = ZAdvUtil.zIntr.zGet(intr);
                if (zin != null) {
                    String value;
                    value = zin.zGetType();                                           // 解析类型信息
                    if (value != null) {
                        // A type string other than the three known values leaves mType at UNKNOWN,
                        // so the extension scan below may still set it.
                        if (ZAdvUtil.ZTYPE_IMAGE.equals(value))
                            advt.mType = ZAdType.IMAGE;
                        else if (ZAdvUtil.ZTYPE_GIF.equals(value))
                            advt.mType = ZAdType.GIF;
                        else if (ZAdvUtil.ZTYPE_VIDEO.equals(value)) {
                            advt.mType = ZAdType.VIDEO;
                        }
                    }

                    value = zin.zGetUrl();                                       // 解析uri
                    if (value != null) {
                        advt.mUri = Uri.parse(value);
                    }

                    advt.mTitle = zin.zGetName();                                       // 解析Title
                    value = zin.zGetVideo();                                           // 解析video
                    if (value != null) {
                        // The named file must sit at the top level of the unpacked folder; with no
                        // match mVideo stays null and the extension scan may fill it.
                        for (File ff : ffs) {
                            if (value.equals(ff.getName())) {
                                advt.mVideo = ff;
                                break;
                            }
                        }
                    }

                    value = zin.zGetAudio();                                           // 解析audio
                    if (value != null) {
                        for (File ff : ffs) {
                            if (value.equals(ff.getName())) {
                                advt.mAudio = ff;
                                break;
                            }
                        }
                    }
                }
            }

            // Matching is case-sensitive on the full path and the first hit in listFiles order
            // wins; mVideo may hold a .jpg or .gif because it carries the visual content of any
            // type. A type already set from intr is kept, e.g. type "video" with only a.jpg gives
            // mType VIDEO and mVideo a.jpg.
            for (File ff : ffs) {                                                 // 没有intr的时候需要自己去找需要播放的内容有就赋值
                String str = ff.getPath();

                if (str == null)
                    continue;

                if (advt.mVideo == null) {
                    if (str.endsWith(".mp4")) {
                        advt.mVideo = ff;
                        if (ZAdType.UNKNOWN == advt.mType)
                            advt.mType = ZAdType.VIDEO;
                    }
                    else if (str.endsWith(".jpg") || str.endsWith(".jpeg")) {
                        advt.mVideo = ff;
                        if (ZAdType.UNKNOWN == advt.mType)
                            advt.mType = ZAdType.IMAGE;
                    }
                    else if (str.endsWith(".gif")) {
                        advt.mVideo = ff;
                        if (ZAdType.UNKNOWN == advt.mType)
                            advt.mType = ZAdType.GIF;
                    }
                }

                if (advt.mAudio == null) {
                    str = ff.getPath();
                    if (str != null && str.endsWith(".mp3")) {
                        advt.mAudio = ff;

                    }
                }
            }

            return advt;
        }
    }

    /**
     * Volatile so zGetIddDowning sees the current download from any thread; only the latest
     * started download is kept.
     */
    private volatile ZAdvDown mZAdvDown = null;

    /**
     * Uses a fresh ZAdvM, with title idd 1, when nothing could be loaded.
     */
    public ZAdvManager()
    {
        ZAdvM aps = (ZAdvM) zObject2.zLoad(ZAdvM.class, ZAdvV1.ZPACKNAME);
        if (aps == null) {
            aps = new ZAdvM();
        }

        mZAdvM = aps;
    }

    public void zClose()
    {
        if (mZAdvDown != null) {

        }

        if (mZAdvM != null) {
            mZAdvM.zClose();
        }
    }

    /**
     * A request for the idd of the last started download is ignored even if that thread has
     * already ended; for another idd the old thread is told to stop and waited for before the new
     * one starts.
     */
    public void zStartDownIdd(ZAdv_V1.ZADDOWN ad)
    {
        if (ad == null)
            return;

        if (mZAdvDown != null) {
            if (ad.idd == mZAdvDown.mIdd) {
                return;
            }

            mZAdvDown.zClose();
            mZAdvDown = null;
        }

        mZAdvDown = new ZAdvDown(ad.idd, ad.url);
        mZAdvDown.start();
    }

    /**
     * Returns -1 when no download exists or its thread has ended.
     */
    public int zGetIddDowning()
    {
        if (mZAdvDown != null && mZAdvDown.zIsDowning())
            return mZAdvDown.mIdd;

        return -1;
    }



    class ZAdvDown extends Thread
    {
        /**
         * All downloads write under this one name in the advertisement directory, so only one may
         * run at a time.
         */
        public static final String TMPFILE = "tmpfile";
        public final int mIdd;
        public final String mUrl;

        public ZAdvDown(int idd, String url)
        {
            mIdd = idd;
            mUrl = url;

        }

        /**
         * Checked after each written chunk, so a stop request takes effect within one read.
         */
        public volatile boolean mIsExit = false;

        @Override
        public void run()
        {
            String dir = zIO.zGetPathAdvertisement();
            if (dir == null)
                return;

            // A download needs a missing tmpfile; if an old one cannot be deleted, the download is
            // skipped.
            File tmpFile = new File(dir + "/" + TMPFILE);
            if (tmpFile.exists())
                tmpFile.delete();

            if (tmpFile.exists())
                return;

            try {
                URL url = new URL(mUrl);
                URLConnection con = url.openConnection();
                if (con == null)
                    return;

                con.connect();

                // A length of -1 or 0 ends the download, because completeness is later judged
                // against this number.
                long lengthOfFile = con.getContentLength();
                if (lengthOfFile <= 0)
                    return;

                // openStream opens a second connection; the one from openConnection only supplies
                // the length.
                InputStream netInput = url.openStream();
                if (netInput == null)
                    return;

                InputStream input = new BufferedInputStream(netInput);
                OutputStream output = new FileOutputStream(tmpFile);

                byte data[] = new byte[1024];
                long count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, (int) count);

                    synchronized (ZAdvDown.this) {
                        if (mIsExit)
                            break;
                    }
                }

                output.flush();
                output.close();
                input.close();

                // A break on mIsExit or a short read leaves fewer bytes than announced, e.g. 5000
                // announced and 3072 written, so the partial file is deleted and never gets an idd
                // name.
                if (tmpFile.length() != lengthOfFile) {
                    tmpFile.delete();
                    return;
                }

                // Renaming last means zGetMyIdds and zGetAdvT only see packages whose size
                // matched.
                tmpFile.renameTo(new File(dir + "/" + mIdd));
            }
            catch (Exception e) {
                e.printStackTrace();
                tmpFile.delete();
            }
        }

        public boolean zIsDowning()
        {
            return isAlive();
        }

        /**
         * Blocks the caller until the thread ends; the lock pairs with the one in run.
         */
        public void zClose()
        {
            synchronized (ZAdvDown.this) {
                mIsExit = true;
            }

            if (zIsDowning()) {
                try {
                    join();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
