/*
 * Finds the storage roots a local file browser may show. It scans /proc/mounts for FAT or FUSE
 * mounts that hold matching files, then adds the external storage directory. The list is built
 * once per instance into mListFiles, and the other methods test a browsed directory against it to
 * decide whether going up is allowed.
 */
package com.evsalio.foreground.localbrower;

import android.os.Environment;

import com.dravono.ZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import zz.collection.ZArray;

public class ZRootDisk {

    private static final String PATH = "/proc/mounts";

    /**
     * Filled when the object is built; mounts that appear later are not seen by this instance.
     */
    File[] mListFiles = zGetAllSdDir();

    /**
     * 每一个存储盘的根目录
     */
    public List<File> zGetRoot() {
        List<File> r = new ArrayList<File>();
        if (mListFiles != null) {
            for (File f : mListFiles) {
                r.add(f);
            }
        }

        return r;
    }

    /**
     * 当前的目录，是否能够返回父母目录
     */

    public boolean zCanOpenParent(File f) {
        // False for null input, and false when f is the parent of any root. For example, with root
        // /mnt/sdcard, f = /mnt gives false while f = /mnt/sdcard/books gives true.
        boolean r = false;

        // 判断您是否有父目录可以返回，检查本目录是否为存储卡目录
        if (f != null && mListFiles != null) {
            for (File pf : mListFiles) {
                if (f.equals(pf.getParentFile())) {
                    return r;
                }
            }
            r = true;
        }

        return r;
    }
    
    /**
     * 本目录是否为根目录
     */
	public boolean zIsRootWhenOpenParent(File f) {
		// True for null f, or when f matches a root either by File.equals or by absolute path; any
		// other directory gives false.
		boolean r = true;

		List<File> rlist = zGetRoot();
		if (rlist != null) {
			// 判断您是否有父目录可以返回，检查本目录是否为存储卡目录
			if (f != null) {
					
					for (File pf : rlist) {
						if (pf.equals(f) || (pf.getAbsolutePath().equals(f.getAbsolutePath()))) {
							
							return r;
						}
					}
					r = false;
				
			}

		}

		return r;
	}
	/**
	 * 获取 FAT/FUSE类型的mount点
	 */
	private static String[] zGetDiskPathsFromMounts() throws IOException {
		FileReader fr = new FileReader(PATH);
		BufferedReader br = new BufferedReader(fr);
		
		String line;
		List<String> r = new LinkedList<String>();
		while ((line = br.readLine()) != null) {
			// A /proc/mounts line holds device, mount point, type and options. For example,
			// "/dev/block/sda1 /mnt/sdcard vfat rw 0 0" has "vfat" at index 2, which contains
			// "fat", so /mnt/sdcard is kept.
			String strs[] = line.split(" ");
			if (strs != null && strs.length > 2 && strs[0].startsWith("/dev")) {
				for (int i = 2; i < strs.length; i++) {

					if (strs[i].contains("fuse") || strs[i].contains("fat")) {
						r.add(strs[1]);
						break;
					}
				}
			}

		}
		br.close();
		fr.close();
		// Returns null, not an empty array, when no line matched.
		return r.size() <= 0 ? null : r.toArray(new String[r.size()]);
	}

	/**
	 * 将mounts中的点换成File
	 */
	private static File[] zGetSdFilesFromMounts() throws IOException {
		File rfs[] = null;
		String paths[] = zGetDiskPathsFromMounts();
		if (paths != null && paths.length > 0) {
			List<File> r = new LinkedList<File>();
			for (String str : paths) {
                File f = new File(str); 
                //加上可以读写的判断条件
                if(f.exists() && f.canRead() && f.isDirectory())
                {
                	/*
                	 * 如果这个文件夹下面没有书籍文件，就不显示 
                	 */
                	File[] tfs = f.listFiles(ZUIModuleExSubLocalBrower.mFileFilter);
                	
                    // A readable directory is kept only if the browser's file filter accepts at
                    // least one entry directly inside it.
                    if((tfs != null) && tfs.length > 0)
                    {
                        r.add(f);
                    }
                    else
                    {
                        ZLog.warn("no books in " + f.getAbsolutePath());
                    }
                    
                }
			}
			/**
			 * 如果存储卡不在/proc/mounts，则添加手机默认的根目录
			 */
			File sd = Environment.getExternalStorageDirectory();
			// The external storage directory is added here without the file-filter check, but only
			// when at least one mount path was found.
			if(sd != null && !r.contains(sd) && sd.exists() && sd.canRead() && sd.isDirectory())
			{
				r.add(sd);
			}
			
			if(r.size() >0){
				rfs = r.toArray(new File[r.size()]);
			}
		}

		return rfs;
	}

	/**
	 * 获取所有的SD卡/TF卡目录(对于SDCARD的文件系统，目前只识别FAT和FUSE的分区)
	 */
	private static final File[] zGetAllSdDir() {

		File[] rs = null;
		try {
			rs = zGetSdFilesFromMounts();
			if (rs == null) {

				// A null mount result becomes an empty array, so the external storage directory
				// added below can still be the only root.
				rs = new File[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Added here whether or not it holds matching files, and the combined array passes through
		// distinct() before it is returned.
		File sd = Environment.getExternalStorageDirectory();
		ZArray<File> fs = new ZArray<File>(rs);
		if(sd != null){
			fs = fs._a(sd);
		}
		
		ZArray<File> fs1 = fs.distinct();
		return fs1.toArray(new File[fs1.size()]);
	}
}
