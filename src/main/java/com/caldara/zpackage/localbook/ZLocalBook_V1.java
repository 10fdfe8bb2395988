/*
 * Packet for the local-book upload. Its request carries a list of name strings and its response
 * has no body. The client fills the list with zClientSetBook, and the server reads it back with
 * zServerGetBook. SRequest writes the list as an int count followed by one UTF string per name.
 */
package com.caldara.zpackage.localbook;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ZLocalBook_V1 extends ZPackage {
	private final  SRequest mSRequest = new SRequest();
	/**
	 * The response has no body: both methods succeed without touching the stream.
	 */
	private final  ZResponse mzResponse = new ZResponse() {
		@Override
		public boolean zSerialize(ObjectOutputStream dos) {	
			return true;
		}
		
		@Override
		public boolean zDeserialize(ObjectInputStream dis) {
			return true;
		}
	};
	
	@Override
	public ZRequest zGetRequestPackage() {
		return mSRequest;
	}
	
	@Override
	public ZResponse zGetResponsePackage() {
		return mzResponse;
	}

	public ZLocalBook_V1() {

	}
	

	private class SRequest extends ZRequest {
		private final ArrayList<String> mLocalBooks = new ArrayList<String>();

		@Override
		public boolean zSerialize(ObjectOutputStream dos) {
			try{
				// Layout: a count, then each name from writeUTF. A name over 65535 encoded bytes
				// throws UTFDataFormatException, which is an IOException, so the method returns
				// false.
				dos.writeInt(mLocalBooks.size());
				for(String s : mLocalBooks){
					dos.writeUTF(s);
				}
			}catch(IOException e){
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		public boolean zDeserialize(ObjectInputStream dis) {
			try{
				// Cleared first so names from an earlier packet never mix with the new ones.
				mLocalBooks.clear();
				int cnt = dis.readInt();
				// A count of 3 runs the loop with cnt at 2, 1 and 0; a zero or negative count
				// reads nothing.
				while(--cnt >= 0){
					mLocalBooks.add(dis.readUTF());
				}
			}catch(IOException e){
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}
	

	
	public void zClientSetBook(String[] books){
		// Cleared before the null check, so null or empty input sends an empty list.
		mSRequest.mLocalBooks.clear();
		if(null == books || books.length <= 0)return;
		for(String s : books){
			mSRequest.mLocalBooks.add(s);
		}
	}
	
	public String[] zServerGetBook(){
		return mSRequest.mLocalBooks.toArray(new String[mSRequest.mLocalBooks.size()]);
	}

	public final static String NAME = "ZLocalBook_V1";
	@Override
	public String zGetPackageName() {
		return NAME;
	}



}
