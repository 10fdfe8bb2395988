/*
 * Unpacks an ad package zip into a sibling "<idd>.ddd" folder and parses the intr descriptor
 * inside it. zunzip reuses a non-empty unpacked folder and otherwise extracts afresh through
 * unzip, which refuses entries whose resolved path leaves the target folder. zIntr.zGet reads the
 * first <vinfo> block of an intr file as key="value" lines and returns the values as a zIntr.
 */
package com.caldara.zpackage.advertisement.v2;

import android.util.Log;

import com.caldara.terminal.io.zIO;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZAdvUtil
{
    /**
     * Suffix for unpack folders; such names are not plain numbers, so zGetMyIdds skips them.
     */
    public static final String ZADVDIR = ".ddd";
    public static final String ZADVFILEINTR = "intr";
    
    public static final String ZTYPE_IMAGE = "image";
    public static final String ZTYPE_GIF   = "gif";
    public static final String ZTYPE_VIDEO = "video";
    

    /**
     * Extracts every file entry under destination, creating parent folders as needed and skipping
     * directory entries; existing files of the same name are overwritten.
     */
    @SuppressWarnings("rawtypes")

    public static void unzip(String zipFile, String destination) throws IOException
    {
        ZipFile zip = new ZipFile(zipFile);
        Enumeration en = zip.entries();
        byte[] buffer = new byte[8192];
        int length;
        // The trailing separator makes the prefix test exact: without it "/a/b" would also accept
        // "/a/bc".
        String destPath = new File(destination).getCanonicalPath() + File.separator;

        while (en.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) en.nextElement();

            if (entry.isDirectory()) {
                continue;
            }

            File file = new File(destination, entry.getName());
            // Canonical paths resolve ".." and links, so an entry like "../x" lands outside
            // destPath and aborts extraction with IOException; files written before it remain.
            if (!file.getCanonicalPath().startsWith(destPath)) {
                zip.close();
                throw new IOException("Zip entry outside destination: " + entry.getName());
            }

            InputStream input = zip.getInputStream(entry);

            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            while ((length = input.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }

            bos.close();
            input.close();
        }

        zip.close();
    }

    /**
     * Returns the top-level files of the unpacked folder for package res, or null when no path is
     * available or extraction fails; nested entries appear as their top folder.
     */
    public static File[] zunzip(String res)
    {
        if (res == null)
            return null;

        File resf = zIO.zGetPathAdvertisement(res);

        if (resf == null || resf.getPath() == null)
            return null;

        File dirff = null;
        File[] files = null;

        String rf = zIO.zGetPathAdvertisement();

        if (rf == null)
            return null;

        dirff = new File(rf + "/" + res + ZADVDIR);
        // A non-empty folder is taken as complete and returned without checking it against the
        // zip.
        if (dirff.exists() && dirff.isDirectory()) {
            files = dirff.listFiles();

            if (files != null && files.length > 0) {
                return files;
            }
        }

        // delete succeeds only on a plain file or an empty folder, clearing such a leftover so
        // mkdirs can create the folder.
        dirff.delete();
        dirff.mkdirs();

        try {
            unzip(resf.getPath(), dirff.getPath());
            files = dirff.listFiles();
        }
        catch (IOException e) {
            e.printStackTrace();
            files = null;
        }

        return files;
    }

    /**
     * Values of one descriptor; a key absent from the file leaves its field null, while zGet
     * always passes arrays for argi and args, possibly empty.
     */
    public static class zIntr
    {
        private static final String cType     = "type";
        private static final String cName     = "name";
        private static final String caudio    = "audio";
        private static final String cvideo     = "video";
        private static final String cArgi     = "argi";
        private static final String cArgs     = "args";
        private static final String cUrl      = "uri";
        

        private static final String tag       = "zAdvIntr";
        /**
         * A mismatch on the first line is only logged and parsing goes on.
         */
        private static final String cVersion  = "<v1.0>";
        private static final String cStart    = "<vinfo>";
        private static final String cEnd      = "</vinfo>";
        
        private String  mType  = null;
        private String  mName  = null;
        private String  mVideo = null;
        private String  mAudio = null;
        private int[]   mArgi  = null;
        private String[] mArgs = null;
        private String  mUrl   = null;

        public zIntr(String type, String url, String name, String video, String audio, int[] argi, String[] args)
        {
            mType = type;
            mUrl = url;
            mName = name;
            mVideo = video;
            mAudio = audio;
            mArgi = argi;
            mArgs = args;
        }

        public String   zGetName()    { return mName;  }
        public String   zGetType()    { return mType;  }
        public String   zGetAudio()   { return mAudio; }
        public String   zGetVideo()   { return mVideo; }
        public String   zGetUrl()     { return mUrl;   }
        public int[]    zGetArgi()    { return mArgi;  }
        public String[] zGetArgs()    { return mArgs;  }

        /**
         * Returns null if path is not a file, no <vinfo> line exists or reading fails; only the
         * first block is used.
         */
        public static zIntr zGet(File path)
        {
            if (path == null || !path.isFile())
                return null;

            BufferedReader ffp;

            try {
                ffp = new BufferedReader(new FileReader(path));
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }

            try {
                String strline;
                strline = ffp.readLine();

                if (strline == null || !strline.endsWith(cVersion)) {
                    Log.e(tag, "file err line 1:" + path.getPath());
                }
                
                while ((strline = ffp.readLine()) != null) {

                    // The marker counts if it starts or ends the line, so text on one side is
                    // allowed but " <vinfo> " is skipped.
                    if (!(strline.startsWith(cStart) || strline.endsWith(cStart)))
                        continue;
                    
                    String  type   = null;
                    String  name   = null;
                    String  video  = null;
                    String  audio  = null;
                    int[]   argi   = null;
                    String[] args  = null;
                    String  url    = null;
                    
                    ArrayList<Integer>  aargi = new ArrayList<>();
                    ArrayList<String>   aargs = new ArrayList<>();
                                      
                    // Reaching end of file without </vinfo> still returns the values read so far.
                    while ((strline = ffp.readLine()) != null) {
                        if (strline.startsWith(cEnd) || strline.endsWith(cEnd))
                            break;
                        
                        // The key is everything before the first '=', spaces included, so video
                        // ="a.mp4" gives key "video " and matches nothing.
                        int pos = strline.indexOf('=');
                        if (pos >= 0) {
                            String id = strline.substring(0, pos);
                            // Content is the text between the first and last double quote, e.g.
                            // name="Spring "sale"" gives Spring "sale"; a line with one quote is
                            // ignored.
                            pos = strline.indexOf('\"');
                            if (pos >= 0) {
                                int pose = strline.lastIndexOf('\"');
                                if (pose >= 0 && pose >= pos + 1) {
                                    String content = strline.substring(pos + 1, pose);
                                    // Keys match by suffix in this order, so "mytype" sets type
                                    // and "audiovideo" sets video; a repeated key overwrites,
                                    // while argi and args lines accumulate in file order.
                                    if (id.endsWith(cType)) {
                                        type = content;
                                        continue;
                                    }
                                    
                                    if (id.endsWith(cName)) {
                                        name = content;
                                        continue;
                                    }

                                    if (id.endsWith(cUrl)) {
                                        url = content;
                                        continue;
                                    }
                                    
                                    if (id.endsWith(cvideo)) {
                                        video = content;
                                        continue;
                                    }
                                    
                                    if (id.endsWith(caudio)) {
                                        audio = content;
                                        continue;
                                    }
                                    
                                    if (id.endsWith(cArgi)) {
                                        try {
                                            aargi.add(Integer.parseInt(content));
                                        }
                                        catch (NumberFormatException e) {
                                            // A bad number is logged and dropped; the remaining
                                            // argi values keep their order.
                                            Log.e(tag, "NumberFormatException : " + content + path.getPath());
                                        }

                                        continue;
                                    }
                                    
                                    if (id.endsWith(cArgs)) {
                                        aargs.add(content);
                                        continue;
                                    }
                                    
                                    // Unknown keys are logged and ignored.
                                    Log.e(tag, "Err flag :" + id);
                                }
                            }
                        }
                    }
                    
                    argi = new int[aargi.size()];
                    for (int i = 0; i < argi.length; i++)
                        argi[i] = aargi.get(i);
                    
                    args = new String[aargs.size()];
                    for (int i = 0; i < args.length; i++)
                        args[i] = aargs.get(i);
                    
                    if (ffp != null)
                        ffp.close();
                    
                    return new zIntr(type, url, name, video, audio, argi, args);
                }
                
                if (ffp != null)
                    ffp.close();
            }
            catch (IOException e) {
                e.printStackTrace(); 
            }
            
            return null;
        }
    }

}
