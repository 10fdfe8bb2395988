/*
 * Carries a versioned read exchange for the package named zBR_V2. The client fills the request
 * through zClientSetRequest, and the request travels as a path, a client version, a start index, a
 * length and four mode ints; the server reads it back through the zServer getters. The server
 * answers with zServerSetResponse, and the response carries a version, an error text, a total
 * count, a start index and the section strings, which the client reads through the zClient
 * getters. Both inner packets keep their fields private, so other classes reach them through these
 * accessors on the outer object.
 */
package com.caldara.zpackage.book;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 某书的某章节段落起始号和内容
 * 
 */
public class zBooksRead_V2 extends ZPackage {
	// -----------------------------------------------------------------
	public static final String NAME = "zBR_V2";
	private sRequest msRequest = new sRequest();
	private sResponse msResponse = new sResponse();

	// -----------------------------------------------------------------
	public final static int VTM_READ_ALL = 0; //特殊传送模式,读取所有，注释在Section中
	public final static int VTM_READ_EMPH = 1; //聚焦模式,同VTM_READ_ALL，但是只传递关注内容
	public final static int VTM_READ_NONE = 2; //重要模式,同VTM_READ_ALL，但是去掉无用的内容
	public static final int zDEFAULT_REQUEST_CNT = 10;
	// ------------------------------------------------------------------
	public static final String zErr_PERMISSION = "no permission.";
	public static final String zErr_NOSECTION = "no content.";
	public static final String zERR_NOFILE = "no file on server.";

	// -----------------------------------------------------------------
	/**
	 * 请求包
	 */
	public final class sRequest extends ZRequest {
		private String mPath = null; //路径名
		private long mVersion = 0; // 客户端版本号
		private int msection_start = 0; //章节段落的开始索引
		private int msection_length = 0; //请求索要的长度
		/**
		 * Modes default to VTM_READ_ALL (0), so a request whose modes are never set sends that
		 * value for all four.
		 */
		private int mvtm_mode_section = VTM_READ_ALL;
		private int mvtm_mode_author = VTM_READ_ALL;
		private int mvtm_mode_reader = VTM_READ_ALL;
		private int mvtm_mode_trans = VTM_READ_ALL;

		@Override
		public boolean zDeserialize(java.io.ObjectInputStream dis) {
			try {
				mPath = dis.readUTF();
				// The field order must stay identical to zSerialize: UTF path, long version, two
				// ints for the range, then the four modes.
				mVersion = dis.readLong();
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
				// mPath must be non-null, since writeUTF rejects null, and zClientSetRequest
				// stores the path exactly as given.
				dos.writeUTF(mPath);
				dos.writeLong(mVersion);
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
		/**
		 * Starts as an empty list, and both zServerSetResponse and zDeserialize keep it non-null,
		 * so the client getters can call size() on it without a null check.
		 */
		private ArrayList<String> mSections = new ArrayList<String>();
		private int msection_start = 0; //章节段落开始的索引
		private long mVersion = 0;
		/**
		 * An empty string means no error; zClientGetErrInfo turns it into null for callers.
		 */
		private String mErrInfo = "";
		private int mTotalCount = 0;

		@Override
		public boolean zDeserialize(java.io.ObjectInputStream dis) {
			try {
				// The reading order mirrors zSerialize: version, error text, total count, start
				// index, then a count followed by that many strings.
				mVersion = dis.readLong();
				mErrInfo = dis.readUTF();
				mTotalCount = dis.readInt();
				msection_start = dis.readInt();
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
			if (null != mSections) cnt = mSections.size();
			try {
				dos.writeLong(mVersion);
				dos.writeUTF(mErrInfo);
				dos.writeInt(mTotalCount);
				dos.writeInt(msection_start);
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

	// -----------------------------------------------------------------
	@Override
	public String zGetPackageName() {
		return NAME;
	}

	@Override
	public ZRequest zGetRequestPackage() {
		return msRequest;
	}

	@Override
	public ZResponse zGetResponsePackage() {
		return msResponse;
	}

	// -----------------------------------------------------------------
	/** 以下主要是客户端接口函数 */
	public void zClientSetRequest(String path, long version, int secion_start, int section_len, int vtm_mode_section, int vtm_mode_author,
			int vtm_mode_reader, int vtm_mode_trans) {
		msRequest.mPath = path;
		msRequest.mVersion = version;
		msRequest.msection_start = secion_start;
		msRequest.msection_length = section_len;
		msRequest.mvtm_mode_section = vtm_mode_section;
		msRequest.mvtm_mode_author = vtm_mode_author;
		msRequest.mvtm_mode_reader = vtm_mode_reader;
		msRequest.mvtm_mode_trans = vtm_mode_trans;
	}

	/** 返回服务器端的版本号 */
	public long zClientGetVersion() {
		return msResponse.mVersion;
	}

	/** 返回NULL表示无错误，有其它值表示错误信息 */
	public String zClientGetErrInfo() {
		// Null and the empty string both count as no error, so callers only need a null check.
		if ((null != msResponse.mErrInfo) && (msResponse.mErrInfo.length() > 0)) return msResponse.mErrInfo;
		return null;
	}

	/** 返回从section_start开始已获得的章节段落，没有则返回NULL */
	public String[] zClientGetSection(int section_start) {
		// Returns the received sections from section_start to the end of the response. It returns
		// null when section_start is negative, before the response's first index, or past its last
		// one. Example: the response starts at 20 and holds 5 strings (sections 20 to 24). A call
		// with 22 gives bgn 2 and a 3-element array holding sections 22, 23 and 24. A call with 25
		// gives bgn 5, which is not below 5, so the result is null.
		String[] ret = null;
		if ((section_start >= 0) && (section_start >= msResponse.msection_start)) {
			int len = msResponse.mSections.size();
			// bgn turns the absolute section index into a position in mSections by subtracting the
			// response's start index.
			int bgn = section_start - msResponse.msection_start;
			if (bgn < len) {
				ret = new String[len - bgn];
				int idx = 0;
				while (bgn < len)
					ret[idx++] = msResponse.mSections.get(bgn++);
			}
		}
		return ret;
	}

	/** 返回包中章节段落的开始索引 */
	public int zClientGetSectionStart() {
		return msResponse.msection_start;
	}

	/** 返回包中的章节段落数 */
	public int zClientGetResponseCount() {
		return msResponse.mSections.size();
	}

	/** 当前总共有的本书的章节段落数 */
	public int zClientGetTotalCount() {
		return msResponse.mTotalCount;
	}

	// -----------------------------------------------------------------
	/** 以下是服务器接口函数 */
	public void zServerSetResponse(String errInfo, long ver, int total_count, int getsection_start, ArrayList<String> getsections) {
		// Null inputs are replaced by an empty string and an empty list. zSerialize writes
		// mErrInfo with writeUTF, which rejects null, and the client getters call methods on
		// mSections.
		if (null == errInfo) errInfo = "";
		if (null == getsections) getsections = new ArrayList<String>();
		msResponse.mErrInfo = errInfo;
		msResponse.mVersion = ver;
		msResponse.mTotalCount = total_count;
		msResponse.msection_start = getsection_start;
		// The caller's list is stored as is, not copied, so any later changes the caller makes to
		// it are what zSerialize will write.
		msResponse.mSections = getsections;
	}

	public String zServerGetPath() {
		return msRequest.mPath;
	}

	/** 提供给服务器比对版本 */
	public long zServerGetVersion() {
		return msRequest.mVersion;
	}

	/** 提供给服务器端模式用 */
	public int zServerModeSection() {
		return msRequest.mvtm_mode_section;
	}

	public int zServerModeAuthor() {
		return msRequest.mvtm_mode_author;
	}

	public int zServerModeReader() {
		return msRequest.mvtm_mode_reader;
	}

	public int zServerModeTrans() {
		return msRequest.mvtm_mode_trans;
	}

	/** 提供服务器端要求段落内容从那开始 */
	public int zServerSectionRequestStart() {
		return msRequest.msection_start;
	}

	/** 提供服务器端要求段落内容有多少可读 */
	public int zServerSectionRequestLen() {
		return msRequest.msection_length;
	}
}
