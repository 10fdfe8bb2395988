/*
 * Packs a browse exchange for the package named zBB_V3. The request carries three longs and a
 * directory string. The response carries an array of SubResponse records, each with request and
 * result versions, directory strings, an end flag and a list of name and introduction items. The
 * server fills the array with zServerSetResponse, and the client reads it back with
 * zClientGetResponse. sResponse writes a count followed by each SubResponse, and each SubResponse
 * writes a fixed field order that its zDeserialize reads back in the same order.
 */
package com.caldara.zpackage.brower;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.util.ArrayList;

public final class ZBooksBrower_V3 extends ZPackage {

	public static final String NAME = "zBB_V3";

	public static final String zChannelLatest = "/0/0";
	public static final String zChannelRecommend = "/0/1";

	private final sResponse response = new sResponse();
	private final sRequest request = new sRequest();

	public SubResponse[] zClientGetResponse() {
		return this.response.mSubResponse;
	}

	public void zServerSetResponse(SubResponse[] r) {
		this.response.mSubResponse = r;
	}

	@Override
	public String zGetPackageName() { return NAME; }

	@Override
	public ZRequest zGetRequestPackage() { return this.request; }

	@Override
	public ZResponse zGetResponsePackage() { return this.response; }

	public final class sRequest extends ZRequest {
		public long mVersionInfo = 0; // 当前的信息版本号
		public long mVersionChannelLatest = 0;
		public long mVersionChannelRecommend = 0;
		public String mDirBrower = "/";

		@Override
		public boolean zDeserialize(java.io.ObjectInputStream dis) {
			try {
				// Reads the three longs before the directory string, matching the order in
				// zSerialize.
				mVersionInfo = dis.readLong();
				mVersionChannelLatest = dis.readLong();
				mVersionChannelRecommend = dis.readLong();
				mDirBrower = dis.readUTF();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		public boolean zSerialize(java.io.ObjectOutputStream dos) {
			try {
				dos.writeLong(mVersionInfo);
				dos.writeLong(mVersionChannelLatest);
				dos.writeLong(mVersionChannelRecommend);
				dos.writeUTF(mDirBrower);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

	}

	public static class SubResponse {
		public long mVersionInfoRequest = 0;
		public String mDirBrowerRequest = "";
		public long mVersionInfo = 0;
		public String mDirBrower = "/";
		public boolean mIsChannelEnd = false;

		public ArrayList<Item> mItems = new ArrayList<Item>();

		public boolean zDeserialize(java.io.ObjectInputStream dis) {
			try {
				mVersionInfoRequest = dis.readLong();
				mDirBrowerRequest = dis.readUTF();
				mVersionInfo = dis.readLong();
				mDirBrower = dis.readUTF();
				mIsChannelEnd = dis.readBoolean();
				int cnt = dis.readInt();
				// A new list always replaces the old one once the count is read, so a count of 0
				// or less leaves an empty list, not null.
				mItems = new ArrayList<Item>();
				if (cnt > 0) {
					while (cnt-- > 0) {
						Item it = new Item();
						// Each item is read as two UTF strings, Name then Introduction, in the
						// same order zSerialize writes them.
						it.Name = dis.readUTF();
						it.Introduction = dis.readUTF();
						mItems.add(it);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		public boolean zSerialize(java.io.ObjectOutputStream dos) {
			try {
				dos.writeLong(mVersionInfoRequest);
				dos.writeUTF(mDirBrowerRequest);
				dos.writeLong(mVersionInfo);
				dos.writeUTF(mDirBrower);
				dos.writeBoolean(mIsChannelEnd);
				int cnt = 0;
				if (null != mItems) cnt = mItems.size();
				dos.writeInt(cnt);
				if (null != mItems) {
					for (Item it : mItems) {
						// Each item's Name and Introduction must be non-null, since writeUTF
						// rejects null; Item sets both to empty strings by default.
						dos.writeUTF(it.Name);
						dos.writeUTF(it.Introduction);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Item is an inner class of SubResponse, so outside code needs an existing SubResponse to
		 * create one, and this factory provides it.
		 */
		public Item zNewItem() {
			return new Item();
		}

		public final class Item {
			public String Name = "";
			public String Introduction = "";
		}
	}

	public final class sResponse extends ZResponse {
		private SubResponse[] mSubResponse = null;

		@Override
		public boolean zDeserialize(java.io.ObjectInputStream dis) {
			try {
				int count = dis.readInt();
				// A count of zero or less gives a null array, so an empty array set by the server
				// arrives as null on the client.
				if (count <= 0) {
					mSubResponse = null;
				} else {
					this.mSubResponse = new SubResponse[count];
					for (int i = 0; i < mSubResponse.length; i++) {
						mSubResponse[i] = new SubResponse();
						// Stops at the first SubResponse that fails and returns false, which
						// leaves every later slot in the array null.
						if (!mSubResponse[i].zDeserialize(dis))
							return false;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		public boolean zSerialize(java.io.ObjectOutputStream dos) {
			try {
				// Null and zero-length arrays are both written as a bare count of 0.
				if ((mSubResponse != null) && (mSubResponse.length > 0)) {
					dos.writeInt(mSubResponse.length);
					for (SubResponse sub : mSubResponse) {
						sub.zSerialize(dos);
					}
					return true;
				} else {
					dos.writeInt(0);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}
}
