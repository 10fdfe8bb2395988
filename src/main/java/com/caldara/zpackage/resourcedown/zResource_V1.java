/*
 * Defines the resource-list exchange on top of ZPackage. The request carries no fields; the
 * response is a count followed by six fields per entry. After an exchange zGetClientResource
 * returns the decoded array, and zSetData fills the array that zSerialize writes.
 */
package com.caldara.zpackage.resourcedown;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class zResource_V1 extends ZPackage
{
	/**
	 * Values for the type field of an entry.
	 */
	public static final int zTYPE_PACK_TTS = 0;
	public static final int zTYPE_PACK_APK = 1;

	public static final String NAME = "zResource_V1";
	public static final class zResourceData
	{
		public final String name;
		public final String url;
		public final String format;
		public final int type;
		public final String intr;
		public final String remark;
		
		public zResourceData(String name, String url, String format, int type, String intr, String remark)
		{
			// Null fields become empty strings so zSerialize can pass every field to writeUTF,
			// which rejects null.
			if(url == null) url = "";
			if(format == null) format = "";
			if(intr == null) intr = "";
			if(remark == null) remark = "";
			this.name = name != null ? name : "";
			this.format = format;
			this.type = type;
			this.url = url;
			this.intr = intr;
			this.remark = remark;
		}
	}
	private zSRequest mRequest = null;
	private zSResponse mResponse = null;
	
	public zResource_V1()
	{
		super();
		mRequest = new zSRequest();
		mResponse = new zSResponse();
	}
	class zSRequest extends ZRequest
	{
	
		/**
		 * The request writes and reads nothing; sending the package itself is the whole request.
		 */
		@Override
		public boolean zDeserialize(ObjectInputStream dis) {
			return true;
		}

		@Override
		public boolean zSerialize(ObjectOutputStream dos) {
			return true;
		}
		
	}

	class zSResponse extends ZResponse
	{
		public volatile zResourceData[] mItems = null;
		zSResponse(){}
		@Override
		public boolean zDeserialize(ObjectInputStream dis) {

			try 
			{
				int cnt = dis.readInt();
				// A count of zero or less leaves mItems null, so callers see null rather than an
				// empty array.
				if(cnt > 0)
				{
					zResourceData[] items = new zResourceData[cnt];
					String name, url, format, intr, remark;
					int type;
					for(int i=0;i<cnt; i++)
					{
						// Fields are read as name, format, type, url, intr, remark, which must
						// match zSerialize, not the constructor's argument order.
						name = dis.readUTF();
						format = dis.readUTF();
						type = dis.readInt();
						url = dis.readUTF();
						intr = dis.readUTF();
						remark = dis.readUTF();
						items[i] = new zResourceData(name, url, format, type, intr, remark);
					}
					mItems = items;
				}
				else
				{
					mItems = null;
				}
				return true;
			} catch (IOException e) 
			{
				e.printStackTrace();
				// On IOException mItems keeps whatever value it had before.
				return false;
			}
		}

		@Override
		public boolean zSerialize(ObjectOutputStream dos) {
			// Stays false unless every write succeeds.
			boolean r = false;
			int cnt = 0;
			// the null entries are not written, so they are not counted
			if(mItems != null) for(zResourceData it : mItems) if(it != null) cnt++;
			try {
				dos.writeInt(cnt);
				if(mItems != null)
				{
					for(zResourceData it : mItems)
					{
						if(it == null) continue;
						dos.writeUTF(it.name);
						dos.writeUTF(it.format);
						dos.writeInt(it.type);
						dos.writeUTF(it.url);
						dos.writeUTF(it.intr);
						dos.writeUTF(it.remark);
					}
				}
				r = true;
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			return r;
		}
	}
	/**
	 * Replaces the response array that zSerialize writes and zGetClientResource returns.
	 */
	public void zSetData(zResourceData[] data)
	{
		mResponse.mItems = data;
	}
	/**
	 * 获得客户端返回的数据包
	 */
	public zResourceData[] zGetClientResource()
	{
		return mResponse.mItems;
	}
	@Override
	public String zGetPackageName() {
		return NAME;
	}

	@Override
	public ZRequest zGetRequestPackage() {
		return mRequest;
	}

	@Override
	public ZResponse zGetResponsePackage() {
		return mResponse;
	}

}
