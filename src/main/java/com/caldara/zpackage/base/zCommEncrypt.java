/*
 * Scrambles and restores communication bytes by adding, then subtracting, a repeating byte key,
 * changing and returning the caller's own array.
 */
package com.caldara.zpackage.base;

/**
 * 通讯数据的简单加解密
 */
public final class zCommEncrypt {

	private static final byte[] zBytesKey = "COMM_KEY_PLACEHOLDER"
			.getBytes();

	/**
	 * 简单的加密函数
	 * 
	 * @param data
	 *            需要加密的数据
	 * @return 加密好之后的数据
	 */
	public final static byte[] zEncryptV1(byte[] data) {
		if (data == null)
			return null;

		if (zBytesKey != null && zBytesKey.length > 0 && data.length > 0) {
			// kt wraps to 0 at the key length, so a 4-byte key adds key bytes 0,1,2,3,0,1 to data
			// positions 0..5; byte overflow wraps modulo 256, which the matching subtraction
			// undoes.
			for (int i = 0, kt = 0; i < data.length; i++) {
				if (kt >= zBytesKey.length)
					kt = 0;
				data[i] += zBytesKey[kt++];
			}
		}
		return data;
	}

	/**
	 * 简单的解密函数
	 * 
	 * @param data
	 *            需要解密的数据
	 * @return 解密之后的数据
	 */
	public final static byte[] zDecryptV1(byte[] data) {
		if (data == null)
			return null;

		if (zBytesKey != null && zBytesKey.length > 0 && data.length > 0) {
			for (int i = 0, kt = 0; i < data.length; i++) {
				if (kt >= zBytesKey.length)
					kt = 0;
				data[i] -= zBytesKey[kt++];
			}
		}
		return data;
	}
}
