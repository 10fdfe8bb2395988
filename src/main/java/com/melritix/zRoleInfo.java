/*
 * Builds role descriptions by scanning each subdirectory of the path from zIO.zGetPathRole() and
 * reading its "intr" file. zListRoles checks that the file's first line carries the version
 * marker, then reads the blocks between start and end markers. Each block holds key="value" lines,
 * and a finished block becomes one zRoleInfo instance. Instances are only filled by the
 * constructor and read back through the getters.
 */
package com.melritix;

import com.caldara.terminal.io.zIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class zRoleInfo {
	private static final String tag = "zRoleInfo";

	
	/**
	 * Start and end markers match when a line begins or ends with them. The version marker must
	 * end the file's first line.
	 */
	private static final String cStart = "<vinfo>";
	private static final String cEnd = "</vinfo>";
	private static final String cVersion = "<v1.01>";
	
	// intr file flag
	private static final String cIds = "ids";
	/**
	 * Keys are matched against the suffix of the text before '=', so a key such as "rolename" also
	 * counts as a name.
	 */
	private static final String cName = "name";
	private static final String cDescription = "description";
	private static final String cProvider = "provider";
	private static final String cArgi = "argi";
	private static final String cArgs = "args";
	private static final String cIntr = "intr";
	
	private String mPath = null;
	private String mIds = null;
	private String mName = null;
	private String mDescr = null;
	private String mProvider = null;
	/**
	 * The constructor stores these array references as given, and the getters hand back the same
	 * references.
	 */
	private int[] mArgi = null;
	private String[] mArgs = null;
	
	public zRoleInfo(String path, String ids, String name, String descr,
					String provider, int[] argi, String[] args) {
		this.mPath = path;
		this.mIds = ids;
		this.mName = name;
		this.mDescr = descr;
		this.mProvider = provider;
		this.mArgi = argi;
		this.mArgs = args;
	}
	
	public String zGetPath() { return this.mPath; }
	
	public String zGetIds() { return this.mIds; }
	
	public String zGetName() { return this.mName; }
	
	public String zGetDescription() { return this.mDescr; }
	
	public String zGetProvider() { return this.mProvider; }
	
	public int[] zGetArgi() { return this.mArgi; }

	public String[] zGetArgs() { return this.mArgs; }
	
	/**
	 * Returns null, not an empty array, when the role path is null, cannot be listed, or yields no
	 * complete role.
	 */
	public static zRoleInfo[] zListRoles() {
		String rolesPath = zIO.zGetPathRole();
		
		ArrayList<zRoleInfo> roles = new ArrayList<zRoleInfo>();
		
		if (rolesPath == null) return null;
		
		android.util.Log.i(tag, rolesPath);
		
		File file = new File(rolesPath);
		File[] items = file.listFiles();
		if (items == null) return null;
		
		// Plain files in the role directory are ignored; only subdirectories can hold a role.
		for (File rolefile : items) {
			if (rolefile.isDirectory()) {
				File infofile = null;
				BufferedReader reader = null;

				String ids = null;
				String name = null;
				String descr = null;
				String provider = null;
				ArrayList<Integer> argi = new ArrayList<Integer>();
				ArrayList<String> args = new ArrayList<String>();
				
				int pos = 0;
				int posEnd = 0;
				
				String firstLine = null;
				String line = null;
				
				boolean isEnd = false;
				
				try {
					infofile = new File(rolefile.getPath() + "/" + zRoleInfo.cIntr);
					reader = new BufferedReader(new FileReader(infofile));
					
					firstLine = reader.readLine();
					// If the first line is missing or lacks the version marker, no block in that
					// file is read.
					if ((firstLine != null) && (firstLine.endsWith(zRoleInfo.cVersion))) {
						while (null != (line = reader.readLine())) {
							
							// find start
							if (!line.startsWith(zRoleInfo.cStart) && !line.endsWith(zRoleInfo.cStart)) {
								// Lines outside a block are skipped until a start marker appears.
								continue;
							}

							// reset var
							ids = null;
							// Without this reset, values from the previous block would carry over
							// into this one.
							name = null;
							descr = null;
							provider = null;
							argi.clear();
							args.clear();
							isEnd = false;
							
							// read fields up to the end flag
							while (null != (line = reader.readLine())) {
								
								// find end
								if (line.startsWith(zRoleInfo.cEnd) || line.endsWith(zRoleInfo.cEnd)) {
									isEnd = true;
									break;
								}

								// = -> field content
								if (0 > (pos = line.indexOf('='))) {
									continue;
								}
								
								// The key is everything before the first '=', so name="a=b" gives
								// the key "name".
								String id = line.substring(0, pos);
								
								// "xxxx"
								if (0 > (pos = line.indexOf('"'))) {
									continue;
								}
								// The content runs from the first quote to the last. For
								// name="abc", pos=5 and posEnd=9, so content is "abc". A lone quote
								// leaves posEnd < pos+1, and the line is skipped.
								if ((0 > (posEnd = line.lastIndexOf('"'))) || (posEnd < (pos + 1))) {
									continue;
								}
								
								String content = line.substring(pos + 1, posEnd);
								
								// The first matching suffix wins. A repeated scalar key overwrites
								// the earlier value, while argi and args values accumulate in
								// order.
								if (id.endsWith(zRoleInfo.cIds)) {
									ids = content;
								} else if (id.endsWith(zRoleInfo.cName)) {
									name = content;
								} else if (id.endsWith(zRoleInfo.cDescription)) {
									descr = content;
								} else if (id.endsWith(zRoleInfo.cProvider)) {
									provider = content;
								} else if (id.endsWith(zRoleInfo.cArgi)) {
									try {
										// An argi value that is not an integer is logged and
										// dropped, and the block is still kept.
										argi.add(Integer.parseInt(content));
									} catch (NumberFormatException e) {
										android.util.Log.e(tag, "NumberFormatException : " + content + infofile.getPath());
									}
								} else if (id.endsWith(zRoleInfo.cArgs)) {
									args.add(content);
								} else {
									android.util.Log.e(tag, "Err flag :" + id);
								}
							}
							
							// A block that reaches end of file without an end marker is dropped.
							// The inner loop has then consumed the rest of the file, so the outer
							// loop ends too.
							if (!isEnd) {
								android.util.Log.e(tag, "lose end flag " + infofile.getPath());
								continue;
							}

							int[] zargi = new int[argi.size()];
							for (int i = 0; i < zargi.length; ++i) zargi[i] = argi.get(i);
							
							String[] zargs = new String[args.size()];
							for (int i = 0; i < zargs.length; ++i) zargs[i] = args.get(i);
							
							// add a info
							if ((ids != null) && (provider != null)) {
								roles.add(new zRoleInfo(rolefile.getPath(), ids, name, descr, provider, zargi, zargs));
							}
						}
						
					} else {
						android.util.Log.e(tag, "file err line 1:" + infofile.getPath());
					}
					
					reader.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					continue;
				} catch (IOException e) {
					e.printStackTrace();
					try {
						reader.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					continue;
				}
			}
		}
		
		// The list is copied into an array in the order the roles were collected.
		if (roles.size() > 0) {
			zRoleInfo[] rolesArray = new zRoleInfo[roles.size()];
			
			for (int i = 0; i < rolesArray.length; ++i) {
				rolesArray[i] = roles.get(i);
			}
			
			return rolesArray;
		} else {
			return null;
		}
	}
}
