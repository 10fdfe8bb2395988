/*
 * Turns a package body into bytes and back by running the subclass's stream methods over Java
 * object streams built on byte arrays. Both byte-level methods report failure by their return
 * value: null or false, with any IOException printed.
 */
package com.caldara.zpackage.base;

/**
 * 
 * ZPackage基类
 * 
 * 
 */
public abstract class ZPackageBase {

	public abstract boolean zSerialize(final java.io.ObjectOutputStream dos);

	public abstract boolean zDeserialize(final java.io.ObjectInputStream dis);

	/**
	 * 将本类序列化
	 * 
	 * @return byte[] 序列化的存储数据之后的二进制数组
	 */
	public byte[] zSerialize() {
		try {
			java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
			java.io.ObjectOutputStream dos = new java.io.ObjectOutputStream(baos);
			// The stream is closed before toByteArray so buffered block data reaches baos; a false
			// result from the subclass throws those bytes away and yields null.
			boolean ret = zSerialize(dos);
			dos.close();
			baos.close();
			if (ret) {
				return baos.toByteArray();
			} else {
				return null;
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 将二进制数据data 还原成相应的对象
	 * 
	 * @param data
	 *            被还原成对象的二进制数据
	 * @return boolean 反序列成功，返回true；反之flase
	 */
	public boolean zDeserialize(byte data[]) {
		boolean ret = false;
		try {
			java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(data);
			// The ObjectInputStream constructor reads a stream header first, so empty data or
			// bytes not written by zSerialize() end in IOException and false.
			java.io.ObjectInputStream dis = new java.io.ObjectInputStream(bais);
			ret = zDeserialize(dis);
			dis.close();
			bais.close();
			if (ret) {
				return true;
			} else {
				return false;
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		return false;
	}

}
