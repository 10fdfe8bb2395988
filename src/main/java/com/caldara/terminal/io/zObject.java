/*
 * Base for objects stored as one file each under .xreader/data on external storage. Subclasses
 * write and read their fields in zSerialize and zDeserialize and name the file with zName; they
 * may also pick a subfolder through zCreatePackage. zSave, zLoad and zDelete all build the same
 * path. The bytes are passed through zEncodeKey with zIO.zObjectKey, a byte-wise additive cipher
 * that zReadFile reverses.
 */
package com.caldara.terminal.io;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class zObject {
	final private static String tag = "zObject";

	/**
	 * zEncrypt adds the key bytes, cycled, to each body byte, and zDecrypt subtracts them in the
	 * same order, so decrypting restores the input. With key bytes {1,2}, the body {10,20,30}
	 * becomes {11,22,31}. Both methods change body in place and return that same array, and a null
	 * or empty key leaves it unchanged.
	 */
	public static class zEncodeKey {

		private final String mKey;

		public zEncodeKey(String key) {
			super();
			this.mKey = key;
		}

		public byte[] zEncrypt(byte[] body) {
			if (body == null) {
				return null;
			}
			if (this.mKey != null) {
				byte[] keys = this.mKey.getBytes();
				if (keys != null && keys.length > 0 && body.length > 0) {
					int kt = 0;
					for (int i = 0; i < body.length; i++) {
						if (kt >= keys.length) {
							kt = 0;
						}
						// The byte cast wraps, so 127 + 1 becomes -128, and the subtraction in
						// zDecrypt wraps back.
						body[i] = (byte)(body[i] + keys[kt]);
						kt++;
					}
				}
			}
			return body;
		}

		public byte[] zDecrypt(byte[] body) {
			if (body == null) {
				return null;
			}
			if (this.mKey != null) {
				byte[] keys = this.mKey.getBytes();
				if (keys != null && keys.length > 0 && body.length > 0) {
					int kt = 0;
					for (int i = 0; i < body.length; i++) {
						if (kt >= keys.length) {
							kt = 0;
						}						
						body[i] = (byte)(body[i] - keys[kt]);
						kt++;
					}
				}
			}
			return body;
		}

	}

	/** Whether the body was written to the file. */
	public static boolean zSaveFile(File file, byte[] body) {
		if(file == null || file.getPath() == null){
			return false;
		}
		if(body == null){
			return false;
		}
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(file);
			zEncodeKey enc = new zEncodeKey(zIO.zObjectKey);
			body = enc.zEncrypt(body);
			fout.write(body);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Reads the file with a single read call and decodes the bytes. It returns null if the file
	 * cannot be opened or if that call returns fewer bytes than the file length. An empty file
	 * yields an empty array.
	 */
	public static byte[] zReadFile(File file) {
		if(file == null || file.getPath() == null){
			return null;
		}
		byte[] body = null;
		byte[] buffer = new byte[(int) file.length()];
		FileInputStream finput = null;
		try {
			finput = new FileInputStream(file);
			int result = finput.read(buffer);
			if (result == buffer.length) {
				zEncodeKey enc = new zEncodeKey(zIO.zObjectKey);
				body = enc.zDecrypt(buffer);
			} else {
				throw new IOException();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (finput != null) {
				try {
					finput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return body;
	}

	/**
	 * Null puts the file directly in the data folder, while a value such as books gives
	 * data/books/ followed by zName.
	 */
	protected String zCreatePackage() {
		return null;
	}

	protected abstract boolean zSerialize(DataOutputStream out)
			throws IOException;

	protected abstract boolean zDeserialize(DataInputStream in)
			throws IOException;

	protected abstract String zName();

	/**
	 * Does nothing if the file is absent. If zDeserialize throws, the file is deleted so that
	 * later loads do not meet it again.
	 */
	public void zLoad() {
		File file_path = zIO.zGetPathData();
		if (file_path == null) {
			Log.e(tag, "zIO.zGetPathData err\n");
			return;
		}
		String path = zCreatePackage();
		if (path == null) {
			path = "/" + zName();
		} else {
			path = "/" + path + "/" + zName();
		}
		path = file_path.getPath() + path;
		File file = new File(path);
		if (file.exists()) {
			byte[] body = zReadFile(file);
			if (body != null) {
				ByteArrayInputStream bin = null;
				DataInputStream din = null;
				try {
					bin = new ByteArrayInputStream(body);
					din = new DataInputStream(bin);
					zDeserialize(din);
					din.close();
					bin.close();
				} catch (IOException e) {
					e.printStackTrace();
					file.delete();
				}
			}
		}
	}

	public void zDelete() {
		File file_path = zIO.zGetPathData();
		if (file_path == null) {
			Log.e(tag, "zIO.zGetPathData err\n");
			return;
		}
		String path = zCreatePackage();
		if (path == null) {
			path = "/" + zName();
		} else {
			path = "/" + path + "/" + zName();
		}
		path = file_path.getPath() + path;
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Creates the subfolder and an empty file if needed, then serializes into memory and writes
	 * the encoded bytes. An IOException from zSerialize is only printed, and whatever was written
	 * before it is still saved.
	 */
	public void zSave() {
		File file_path = zIO.zGetPathData();
		if (file_path == null) {
			Log.e(tag, "zIO.zGetPathData err\n");
			return;
		}
		String path = zCreatePackage();
		if (path == null) {
			path = "/" + zName();
		} else {
			String dir = file_path.getPath() + "/" + path;
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			path = "/" + path + "/" + zName();
		}
		path = file_path.getPath() + path;
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			zSerialize(dout);
		} catch (IOException e) {
			e.printStackTrace();
		}
		zSaveFile(file, bout.toByteArray());
		try {
			dout.close();
			bout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

};
