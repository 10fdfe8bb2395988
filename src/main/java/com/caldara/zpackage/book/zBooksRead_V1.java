/*
 * Carries one read exchange for the package named zBR_V1. The request holds a path, a start index,
 * a length and four mode ints; the response returns a start index, a total section count and a
 * list of section strings. Each package object owns one sRequest and one sResponse, and the
 * getters hand out those same instances, so deserializing into one overwrites its earlier fields.
 * Each zSerialize writes its fields in the same order that the matching zDeserialize reads them.
 */
package com.caldara.zpackage.book;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 某本书的某个起始段落和内容
 * 
 */
public final class zBooksRead_V1 extends ZPackage {
	// -----------------------------------------------------------------
	public static final String NAME = "zBR_V1";

	// -----------------------------------------------------------------
	public final static int VTM_READ_ALL = 0; //特殊传送模式,读取所有，注释在Section中
	public final static int VTM_READ_EMPH = 1; //聚焦模式,同VTM_READ_ALL，但是只传递关注内容
	public final static int VTM_READ_NONE = 2; //重要模式,同VTM_READ_ALL，但是去掉无用的内容

	// -----------------------------------------------------------------
	@Override
	public String zGetPackageName() {
		return NAME;
	}

	// -----------------------------------------------------------------
	private sRequest msRequest = new sRequest();

	@Override
	public ZRequest zGetRequestPackage() {
		return msRequest;
	}
	private sResponse msResponse = new sResponse();

	@Override
	public ZResponse zGetResponsePackage() {
		return msResponse;
	}

	// -----------------------------------------------------------------
	/**
	 * 请求包
	 */
	public final class sRequest extends ZRequest {
		public String mPath = null; //路径名
		public int msection_start = 0; //章节段落的开始索引
		public int msection_length = 0; //请求索要的长度
		/**
		 * The four mode fields start at 0, which equals VTM_READ_ALL, so a request whose modes are
		 * never set sends that value for all four.
		 */
		public int mvtm_mode_section = 0;
		public int mvtm_mode_author = 0;
		public int mvtm_mode_reader = 0;
		public int mvtm_mode_trans = 0;

		@Override
		public boolean zDeserialize(java.io.ObjectInputStream dis) {
			try {
				// Reads the layout zSerialize writes: a UTF path, then six ints. Any IOException,
				// including a stream that ends early, returns false and can leave the fields
				// partly overwritten.
				mPath = dis.readUTF();
				msection_start = dis.readInt();
				msection_length = dis.readInt();
				mvtm_mode_section = dis.readInt();
				mvtm_mode_author = dis.readInt();
				mvtm_mode_reader = dis.readInt();
				mvtm_mode_trans = dis.readInt();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		public boolean zSerialize(java.io.ObjectOutputStream dos) {
			try {
				// mPath must be set first, because writeUTF throws NullPointerException for a null
				// string and only IOException is caught here.
				dos.writeUTF(mPath);
				dos.writeInt(msection_start);
				dos.writeInt(msection_length);
				dos.writeInt(mvtm_mode_section);
				dos.writeInt(mvtm_mode_author);
				dos.writeInt(mvtm_mode_reader);
				dos.writeInt(mvtm_mode_trans);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	 * 发回包
	 */
	public final class sResponse extends ZResponse {
		public ArrayList<String> mSections = null;
		public int msection_start = 0; //章节段落开始的索引
		public int mfile_sections = 0; //整本书总共的章节段落数目

		@Override
		public boolean zDeserialize(java.io.ObjectInputStream dis) {
			try {
				msection_start = dis.readInt();
				mfile_sections = dis.readInt();
				// The count comes before the strings, and a fresh list always replaces the old
				// one, so a count of 0 or less gives an empty list rather than null.
				int cnt = dis.readInt();
				mSections = new ArrayList<String>();
				while (cnt-- > 0) {
					mSections.add(dis.readUTF());
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		public boolean zSerialize(java.io.ObjectOutputStream dos) {
			int cnt = 0;
			// A null list is written as count 0, so it comes back from zDeserialize as an empty
			// list, not null.
			if (null != mSections) cnt = mSections.size();
			try {
				dos.writeInt(msection_start);
				dos.writeInt(mfile_sections);
				dos.writeInt(cnt);
				if (null != mSections) {
					for (String str : mSections)
						dos.writeUTF(str);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}
}
