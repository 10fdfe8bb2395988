package com.caldara.terminal.io;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

// =========================================================================
// zObject2
public abstract class zObject2 {

	private static final String tag = "zObject2";

	//=========================================================================
	//public static Serializable zLoad(Context context, Class<?> cls)
	//
	//从应用私有文件装载对象文件
	//
	//参数
	//	context		上下文
	//	cls			对象的类，类名即文件名
	//
	//返回	读取的对象，不强制class为能转换为确定对象类型
	public static Serializable zLoad(Context context, Class<?> cls) {

		//上下文，名字必须非空
		if (null == context)
			return null;
		// The file name is only the simple class name, so classes with the same simple name in
		// different packages share one file.
		String filename = cls.getSimpleName();
		if (null == filename)
			return null;

		//打开装载，读取对象
		Serializable obj = null;
		ObjectInputStream ois = null;
		try {
			FileInputStream fis = context.openFileInput(filename);
			ois = new ObjectInputStream(fis);
			// Nothing checks the object read against cls, so the caller's cast can still fail.
			obj = (Serializable)ois.readObject();
			fis.close();

		} catch (StreamCorruptedException sce) {

			sce.printStackTrace();
			return null;

		} catch (FileNotFoundException fnfe) {

			fnfe.printStackTrace();
			return null;

		} catch (IOException ioe) {

			ioe.printStackTrace();
			return null;

		} catch (ClassNotFoundException cnfe) {

			// There is no return here; obj is still null because readObject threw, so null is
			// returned.
			cnfe.printStackTrace();

		} finally {

			if (null == ois) {

			} else {
				try {
					// Closing the object stream also closes fis when the try left before
					// fis.close().
					ois.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return obj;
	}

	//=========================================================================
	//public static boolean zSave(Context context, Serializable obj)
	//
	//将某些对象转储到文件
	//
	//参数
	//	context		上下文
	//	obj			用于提供对象所属的"那种"文件的名字
	//
	//返回	成功还是失败
	public static boolean  zSave(Context context, Serializable obj) {

		if (null == context)
			return false;
		if (null == obj)
			return false;
		String filename = obj.getClass().getSimpleName();
		if (null == filename)
			return false;

		ObjectOutputStream oos = null;
		try {
			// Without MODE_APPEND the file is truncated on open, so the old object is lost even if
			// writeObject then fails.
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(obj);
			fos.close();

			// True only after writeObject and close finished; a non-serializable object throws
			// NotSerializableException and ends in false.
			return true;

		} catch (FileNotFoundException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();

		} finally {

			if (null == oos) {

			} else {
				try {
					oos.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return false;
	}

	//=========================================================================
	//public static Serializable zLoad(Class<?> cls, String packagename)
	//
	//从package下装载对象文件
	//
	//参数
	//	cls			对象的类
	//	packagename	包名
	//
	//返回	读取的对象
	public static Serializable zLoad(Class<?> cls, String packagename) {

		// Same naming by simple class name, but the file sits under the root from
		// zIO.zGetPathData().
		return zObject2.zLoad(cls.getSimpleName(), packagename);
	}

	//=========================================================================
	//public static boolean zSave(Serializable obj, String packagename)
	//
	//将某些对象转储到package下文件
	//
	//参数
	//	obj			要转储的对象
	//	packagename	包名
	//
	//返回	成功还是失败
	public static boolean zSave(Serializable obj, String packagename) {

		if (null == obj)
			return false;

		return zObject2.zSave(obj.getClass().getSimpleName(), obj, packagename);
	}

	//=========================================================================
	//public static Serializable zLoad(String name, String packagename)
	//
	//从package下装载对象文件
	//
	//参数
	//	name		提供对象所属"那种"文件的名字
	//	packagename	包名
	//
	//返回	读取的对象，不强制class为能转换为确定对象类型
	public static Serializable zLoad(String name, String packagename) {

		//文件API获取失败
		File root = zIO.zGetPathData();
		if (null == root) {

			Log.e(tag, "zIO.zGetPathData err\n");
			return null;
		}

		//拼接完整路径
		String pathname = null;
		// Example: name "Cfg" with packagename "net" gives root + "/net/Cfg"; a null packagename
		// gives root + "/Cfg".
		if (null == packagename)
			pathname = "/"+name;
		else
			pathname = "/"+packagename+"/"+name;
		pathname = root.getPath()+pathname;

		//文件存在否
		File file = new File(pathname);
		// A missing file is a normal empty result, so nothing is logged.
		if (false == file.exists())
			return null;

		//从文件读取的byte数组装载对象
		Serializable obj = null;
		ObjectInputStream ois = null;
		try {
			byte[] filedata = zObject.zReadFile(file);
			if (null == filedata)
				return null;
			ByteArrayInputStream bais = new ByteArrayInputStream(filedata);
			ois = new ObjectInputStream(bais);
			obj = (Serializable)ois.readObject();
			bais.close();

		} catch (StreamCorruptedException sce) {

			// Corrupt data or an unknown class fall through to return obj, which is still null.
			sce.printStackTrace();

		} catch (FileNotFoundException fnfe) {

			fnfe.printStackTrace();

		} catch (IOException ioe) {

			ioe.printStackTrace();
			return null;

		} catch (ClassNotFoundException cnfe) {

			cnfe.printStackTrace();

		} finally {

			if (null == ois) {

			} else {
				try {
					ois.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		//返回读取的对象
		return obj;
	}

	//=========================================================================
	//public static boolean zSave(String name, Serializable obj, String packagename)
	//
	//将某些对象转储到package下文件
	//
	//参数
	//	name		文件名
	//	obj			要转储的对象
	//	packagename	包名
	//
	//返回	成功还是失败
	public static boolean zSave(String name, Serializable obj, String packagename) {

		if (null == obj)
			return false;

		File root = zIO.zGetPathData();
		if (null == root) {

			Log.e(tag, "zIO.zGetPathData err\n");
			return false;
		}

		if (null != packagename) {

			File packagedir = new File(root.getPath() + "/" + packagename);
			if (false == packagedir.exists())
				packagedir.mkdirs();
		}

		String pathname = null;
		if (null == packagename)
			pathname = "/"+name;
		else
			pathname = "/"+packagename+"/"+name;
		pathname = root.getPath()+pathname;

		File file = new File(pathname);
		if (false == file.exists() ) {

			try {
				// A failure here is only logged; the write below still runs.
				file.createNewFile();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		ObjectOutputStream oos = null;
		try {

			//先写入byte数组，然后写入文件
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			// The object is fully serialized before the file is written, so a serialization
			// failure leaves an existing file's content unchanged.
			boolean saved = zObject.zSaveFile(file, baos.toByteArray());
			baos.close();

			// True once zSaveFile has written the file.
			return saved;

		} catch (FileNotFoundException fnfe) {

			fnfe.printStackTrace();

		} catch (IOException ioe) {

			ioe.printStackTrace();

		} finally {

			if (null == oos) {

			} else {
				try {
					oos.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}
}
