/*
 * Defines the search package named ZBooksSearch_V1. The request sends a key string and a maximum
 * item count with writeUTF and writeInt, while the response sends its whole ZItem array with Java
 * object serialization. The request and response fields are package-private, so ZBooksSearchAction
 * in the same package sets and reads them directly as well as through the zClient methods.
 */
package com.caldara.zpackage.brower;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <pre>
 * 用于搜索类似调用的函数包
 * </pre>
 * 
 *
 */
public class ZBooksSearch_V1 extends ZPackage {

	public static final String NAME = "ZBooksSearch_V1";

	public static class ZItem implements java.io.Serializable {

		/**
		 * ZItem travels through writeObject and readObject, so the class must stay Serializable
		 * and its serialVersionUID must match on both ends.
		 */
		private static final long serialVersionUID = -2847463802080837875L;
		public final int[] Ids;
		public final String Name;
		public final String Introduction;

		public ZItem(int[] ids, String name, String introduction) {
			Ids = ids;
			Name = name;
			Introduction = introduction;
		}

	}

	final SearchRequest mRequest = new SearchRequest();

	final ZRes mZRes = new ZRes();
	/** 设置查询关键词 */
	public void zClientSetKeyString(String key) {
		mRequest.mKeyString = key;
	}

	/**设置返回内容的最大条目数 */
	public void zClientSetItemMaxCount(int max) {
		mRequest.mMaxCount = max;
	}

	public ZItem[] zClientGetItems() {
		// Returns the received array itself, which is null until a response has been read, or when
		// the server sent null.
		return this.mZRes.mItems;
	}

	@Override
	public String zGetPackageName() { return NAME; }

	@Override
	public ZRequest zGetRequestPackage() { return this.mRequest; }

	@Override
	public ZResponse zGetResponsePackage() { return this.mZRes; }

	class SearchRequest extends ZRequest {
		String mKeyString;
		/**
		 * mKeyString must be set before serializing, because writeUTF rejects null; mMaxCount
		 * stays 50 when the client leaves it unset.
		 */
		int mMaxCount = 50;

		@Override
		public boolean zSerialize(ObjectOutputStream dos) {
			try {
				dos.writeUTF(mKeyString);
				dos.writeInt(mMaxCount);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		public boolean zDeserialize(ObjectInputStream dis) {
			try {
				this.mKeyString = dis.readUTF();
				mMaxCount = dis.readInt();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	class ZRes extends ZResponse {

		ZItem[] mItems = null;

		@Override
		public boolean zSerialize(ObjectOutputStream dos) {
			try {
				// writeObject records the whole array, including a null array or null elements, so
				// zDeserialize can get null back.
				dos.writeObject(mItems);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		public boolean zDeserialize(ObjectInputStream dis) {
			try {
				// readObject can also fail with ClassNotFoundException when the receiving side
				// lacks a class named in the stream, and that case is reported as false like an
				// IOException.
				mItems = (ZItem[]) dis.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

	}

}
