/*
 * Carries one two-way ad exchange. The client fills a request with its Wi-Fi flag, seconds since
 * the last ad play, installed ad idds, the idd it is downloading and its play records. The server
 * reads those and fills a response with a download target, an idd to play, idds to delete, a title
 * idd, a default value and play records. Each half is serialized as an int command count followed
 * by that many commands, each a tag byte and its payload. Only fields holding a value are written,
 * so absent fields read back as -1, null or false. Request accessors lock mRequest and response
 * accessors lock mResponse, the same monitors the inner classes' synchronized methods use.
 */
package com.caldara.zpackage.advertisement.v2;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class ZAdv_V1 extends ZPackage{
	public static final String NAME = "ZAdv_V1";
	
	
	// request command types
	public static final byte R_UF = 0x01;
	/**
	 * Request tags, R_UF included: R_UF has no payload and its presence alone means Wi-Fi; R_AD
	 * and R_DW carry one int; R_HA and R_AB carry an int count and that many entries.
	 */
	public static final byte R_AD = 0x02;
	public static final byte R_HA = 0x03;
	public static final byte R_DW = 0x04;
	public static final byte R_AB = 0x05;
	
	
	// response command types
	public static final byte Q_DW = 0x01;
	/**
	 * Response tags reuse the values 0x01 to 0x05 of the request tags, so a stream only makes
	 * sense to the parser of the matching half.
	 */
	public static final byte Q_PL = 0x02;
	public static final byte Q_DE = 0x03;
	public static final byte Q_TI = 0x04;
	public static final byte Q_DT = 0x05;
	public static final byte Q_AB= 0x06;
	

	
	/**
	 * Both halves are created once and reset in place, never replaced, so their references stay
	 * valid as lock monitors.
	 */
	private final ZAdvRequest mRequest = new ZAdvRequest ();
	private final ZAdvResponse mResponse = new ZAdvResponse ();
	

	////////////////////////////////////////////////////////////////////
	//Client use to generate the ad-v1 packages
	////////////////////////////////////////////////////////////////////
	
	public void zClientReset () {
		// Clears only the request; the response keeps what it last held.
		mRequest.zReset();
	}
	
	/*
	 * idds: array of current ads installed.
	 * downIdd: the ad downloading.
	 * isOnWifi: is the decive on WifI.
	 */
	public void zClientSetInput (boolean isOnWifi, long timeLastAdPlay, 
			int[] idds, int downIdd, ZADVBack[] playedAdvs){
		// Locking on mRequest uses the same monitor as the synchronized methods of ZAdvRequest,
		// so a concurrent zSerialize sees either the old input or the new one.
		synchronized (mRequest) {
			mRequest.zReset ();
			mRequest.isOnWifi = isOnWifi;
			if (timeLastAdPlay > 0) {
				// Converts an absolute time in milliseconds to elapsed whole seconds, e.g. a play
				// 90500 ms ago gives 90; a time in the future gives a negative value, which
				// zSerialize omits just like -1.
				mRequest.mTimeSAdLastPlay = (int)((System.currentTimeMillis() - timeLastAdPlay)/1000);
			}else{
				// -1 means never played; zSerialize writes R_AD only for values >= 0.
				mRequest.mTimeSAdLastPlay = -1;
			}
			// The caller's arrays are stored by reference, so changing them before serialization
			// changes what is sent.
			mRequest.mIddAdsHas = idds;
			mRequest.mIddAdDowning = downIdd;
			mRequest.mIddAdsPlayed = playedAdvs;
		}	
		
	}
	
	
	////////////////////////////////////////////////////////////////////
	//Server use to decode the ad-v1 packages
	////////////////////////////////////////////////////////////////////
	
	public boolean zServerIsOnWifi () {
		synchronized (mRequest) {
			// True only if the last parsed request held an R_UF tag.
			return mRequest.isOnWifi;
		}
	}
	
	/*
	 * return -1 if no ad has ever been played.
	 */
	public int zServerGetSAfterLastAdvPlay () {
		synchronized (mRequest) {
			return mRequest.mTimeSAdLastPlay;
		}
	}


	/*
	 * return array of idds installed on client.
	 * can be null
	 */
	public int[] zServerGetIdds () {
		synchronized (mRequest) {
			// Null when no R_HA command arrived, which includes a client whose array was empty,
			// because empty arrays are not written.
			return mRequest.mIddAdsHas;
		}
	}
	
	/*
	 * return the idd of ZADV downling on Client.
	 * -1 means there is no ZADV downloadings on client.
	 */
	public int zServerGetIddsDowning () {
		synchronized (mRequest) {
			// -1 unless R_DW arrived; client values below 0 are never written.
			return mRequest.mIddAdDowning;
		}
	}
	public ZADVBack[] zServerGetAdvBack(){
		synchronized (mRequest) {
			return mRequest.mIddAdsPlayed;
		}
	}
	
	/*
	 * Fills the response sent back to the client.
	 */
	public void zServerSetInput ( ZADDOWN addDown,
								int idPlaying,
								int[] delIdds,
								int idTitle,
								int minDefault,
								ZADVBack[] adplayedbackIdds
								){
		synchronized (mResponse) {
			mResponse.zReset();
			mResponse.mZADDOWN = addDown;
			mResponse.mPlayIdd = idPlaying;
			mResponse.mIddsDel = delIdds;
			mResponse.mIddTitle = idTitle;
			// Values below 0 for idPlaying, idTitle and minDefault count as absent and are not
			// written.
			mResponse.mMinDefault = minDefault;
			mResponse.mIddAdsPlayed = adplayedbackIdds;
		}	
	}
	
	////////////////////////////////////////////////////////////////////
	//Client get the result of ad-v1 after sent the request
	////////////////////////////////////////////////////////////////////
	
	
	public ZADVBack[] zClientGetAdsBack () {
		synchronized (mResponse) {
			// Entries read from a response always have an empty remark, since the response format
			// carries only playtime and idd.
			return mResponse.mIddAdsPlayed;
		}
	}
	
	
	/*
	 * return -1 if no value given.
	 */
	public int zClientGetMinAdUnNet () {
		synchronized (mResponse) {
			// -1 unless Q_DT arrived; server values below 0 are never sent.
			return mResponse.mMinDefault;
		}
	}
	
	/*
	 * return -1 if no value given.
	 */
	public int zClientGetTitle () {
		synchronized (mResponse) {
			return mResponse.mIddTitle;
		}
	}
	
	
	
	/*
	 * return the idds to delete, can be null.
	 */
	public int[] zClientGetIddsDel () {
		synchronized (mResponse) {
			// An empty array on the server side is omitted, so it arrives here as null.
			return mResponse.mIddsDel;
		}
	}
	
	
	/*
	 * return The idd of Ad in play or to be play.
	 * -1 if no value given.
	 */
	public int zClientGetIddPlaying () {
		synchronized (mResponse) {
			return mResponse.mPlayIdd;
		}
	}
	
	
	public ZADDOWN zClientGetADDown () {
		synchronized (mResponse) {
			// Null unless Q_DW arrived; a null url set by the server arrives as "".
			return mResponse.mZADDOWN;
		}
	}
	

	
	
	@Override
	public String zGetPackageName() {
		return NAME;
	}
	@Override
	public ZRequest zGetRequestPackage() {
		// Returns the live instance that the accessors lock and fill, not a copy.
		return mRequest;
	}
	@Override
	public ZResponse zGetResponsePackage() {
		return mResponse;
	}
	
	/*
	 * reads n ints, growing the array only as the values arrive.
	 */
	private static int[] zReadInts (ObjectInputStream dis, int n) throws IOException {
		// A count of 0 gives an empty array; if the stream ends early, readInt throws and nothing
		// is returned.
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < n; ++i) {
			list.add(dis.readInt());
		}
		int[] out = new int[list.size()];
		for (int i = 0; i < out.length; ++i) {
			out[i] = list.get(i);
		}
		return out;
	}
	
	
	/////////////////////////inner class
	
	public static class ZADVBack implements java.io.Serializable{
		
		private static final long serialVersionUID = -1025176790450543486L;
		public final long playtime;
		public final int idd;
		public final String remark;
		public ZADVBack (long playtime, int idd, String remark) {
			this.playtime = playtime;
			this.idd = idd;
			// A null remark becomes "" so the writeUTF call in request serialization does not
			// fail.
			this.remark = remark == null ? "" : remark;
		}
		public ZADVBack (int idd) {
			// Uses the current wall-clock time in milliseconds as the play time.
			playtime = System.currentTimeMillis();
			this.idd = idd;
			remark = "";
		}
		@Override
		public boolean equals(Object o) {
			// Null, other types and the same instance fall back to Object.equals; otherwise only
			// idd and playtime are compared and remark is ignored.
			if (o == null || !( o instanceof ZADVBack) || this == o)
				return super.equals(o);
			ZADVBack d = (ZADVBack)o;
			if (idd != d.idd)
				return false;
			if (playtime != d.playtime) {
				return false;
			}
			return true;
		}
		@Override
		public String toString() {
			// Date formats the play time in the default time zone.
			return idd + " " + new Date (playtime).toString() + " " + remark;
		}
		
	}
	
	public static class ZADDOWN implements Serializable{
		
		private static final long serialVersionUID = -5120540753335396964L;
		public final int idd;
		public final String url;
		public ZADDOWN (int idd, String url) {
			this.idd = idd;
			this.url = url;
		}
		@Override
		public boolean equals(Object o) {
			if (o == null || this == o || !(o instanceof ZADDOWN)) {
				return super.equals(o);
			}
			ZADDOWN d = (ZADDOWN)o;
			
			if (d.idd != idd)
				return false;
			// The urls match when both are null or when they are equal strings.
			if ( !(url==null&&d.url==null || url!=null && url.equals(d.url) ) )
				return false;
			
			return true;
		}
		@Override
		public String toString() {
			return idd + ":" + url;
		}
	}
	
	@SuppressWarnings("unused")
	class ZAdvRequest extends ZRequest {
		
		
		/**
		 * These defaults are the "absent" values zSerialize tests for, and zReset restores them.
		 */
		boolean isOnWifi = false;
		int mTimeSAdLastPlay = -1;
		int[] mIddAdsHas = null;
		int mIddAdDowning = -1;
		ZADVBack[] mIddAdsPlayed = null;
	
	
		public synchronized void zReset () {
			isOnWifi = false;
			mTimeSAdLastPlay = -1;
			mIddAdsHas = null;
			mIddAdDowning = -1;
			mIddAdsPlayed = null;
		}
		@Override
		public boolean zDeserialize(ObjectInputStream dis) {
			// Reset first so commands missing from the stream keep their defaults; a parse that
			// fails midway keeps the fields read so far.
			zReset();
			try {
				// A zero or negative count reads no commands and returns true.
				int n = dis.readInt();
				synchronized (this) {
					// A repeated tag overwrites the value read earlier.
					while (n-- >0) {
						byte cmd = dis.readByte();
						switch (cmd ) {
						case R_UF :
							isOnWifi = true;
							break ;
						case R_AD:
							mTimeSAdLastPlay = dis.readInt();
							break;
						case R_HA:
							int iddnum = dis.readInt();
							// A negative count rejects the whole stream.
							if (iddnum < 0) {
								return false;
							}
							mIddAdsHas = zReadInts(dis, iddnum);
							break;
						case R_DW:
							mIddAdDowning = dis.readInt();
							break;
						case R_AB:
							iddnum = dis.readInt();
							if (iddnum < 0) {
								return false;
							}
							ArrayList<ZADVBack> played = new ArrayList<ZADVBack>();
							for (int i  = 0; i < iddnum; ++i) {
								long playtime = dis.readLong();
								int playiddi = dis.readInt();
								String remark = dis.readUTF();
								played.add(new ZADVBack(playtime, playiddi, remark));
							}
							mIddAdsPlayed = played.toArray(new ZADVBack[played.size()]);
							break;
						default:
								// An unknown tag has no known payload length, so parsing cannot go
								// on.
								return false;	
						}
					}
					return true;
				}
				
		} catch (IOException e) {
			// Any read failure, including end of stream, returns false.
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public synchronized boolean zSerialize(ObjectOutputStream dos) {
		// One pass counts the commands and a second writes them, so both must test identical
		// conditions or the header disagrees with the body. Example: Wi-Fi on, last play 90 s ago
		// and nothing else gives count 2, then 0x01, then 0x02 and the int 90.
		int ncmds = 0;
		if (isOnWifi) {
			ncmds ++;
		}
		if (mTimeSAdLastPlay >= 0) {
			ncmds ++;
		}
		if (mIddAdsHas != null && mIddAdsHas.length > 0) {
			ncmds ++;
		}
		if (mIddAdDowning >= 0 ) {
			ncmds ++;
		}
		if (mIddAdsPlayed != null && mIddAdsPlayed.length > 0) {
			ncmds ++;
		}
		try {
			dos.writeInt (ncmds);
			
			if (isOnWifi) {
				dos.writeByte(R_UF);
			}
			if (mTimeSAdLastPlay >= 0) {
				dos.writeByte(R_AD);
				dos.writeInt(mTimeSAdLastPlay);
			}
			// An empty array is skipped entirely, so it reads back as null.
			if (mIddAdsHas != null && mIddAdsHas.length > 0) {
				dos.writeByte(R_HA);
				dos.writeInt( mIddAdsHas.length );
				for (int i : mIddAdsHas) {
					dos.writeInt(i);
				}	
			}
			if (mIddAdDowning >= 0) {
				dos.writeByte(R_DW);
				dos.writeInt(mIddAdDowning);
			}
			if (mIddAdsPlayed != null && mIddAdsPlayed.length > 0) {
				dos.writeByte(R_AB);
				dos.writeInt (mIddAdsPlayed.length);
				for (ZADVBack b : mIddAdsPlayed) {
					dos.writeLong(b.playtime);
					dos.writeInt(b.idd);
					// The request form carries the remark; the response form does not.
					dos.writeUTF(b.remark);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	}
	
	
	class ZAdvResponse extends ZResponse{
		
		public ZADDOWN mZADDOWN = null;
		int mPlayIdd = -1;
		int[] mIddsDel = null;
		int mIddTitle = -1;
		int mMinDefault = -1;
		ZADVBack[] mIddAdsPlayed = null;
		public synchronized void zReset () {
			mZADDOWN = null;
			mPlayIdd = -1;
			mIddsDel = null;
			mIddTitle = -1;
			mMinDefault = -1;
			mIddAdsPlayed = null;
		}
		@Override
		public boolean zDeserialize(ObjectInputStream dis) {
			// Reset before reading so absent commands read as -1 or null.
			zReset();
			try {
				synchronized (this) {
					// Unlike the request parser, this one reads the count inside the lock.
					int ncmds = dis.readInt();
					while (ncmds-- > 0) {
						byte type = dis.readByte();
						switch (type) {
						case Q_DW:
							int idd = dis.readInt();
							// readUTF expects the two-byte length prefix that writeUTF produces.
							String url = dis.readUTF();
							mZADDOWN = new ZADDOWN(idd, url);
							break;
						case Q_PL:
							mPlayIdd = dis.readInt();
							break;
						case Q_DE:
							int len = dis.readInt();
							if (len < 0) {
								return false;
							}
							mIddsDel = zReadInts(dis, len);
							break;
						case Q_TI:
							mIddTitle = dis.readInt();
							break;
						case Q_DT:
							mMinDefault = dis.readInt();
							break;
						case Q_AB:
							int iddplayed = dis.readInt();
							if (iddplayed < 0) {
								return false;
							}
							ArrayList<ZADVBack> played = new ArrayList<ZADVBack>();
							for (int i = 0 ; i < iddplayed; ++i) {
								long playtime = dis.readLong();
								int iddi = dis.readInt();
								// The response form has no remark, so "" is used.
								played.add(new ZADVBack (playtime, iddi, ""));
							}
							mIddAdsPlayed = played.toArray(new ZADVBack[played.size()]);
							break;
						default:
							return false;
						}
					}
				}
				return true;	
			} catch (IOException e) {
				e.printStackTrace();	
			}
			// Reached only after an IOException.
			return false;
			
		}
		@Override
		public synchronized boolean zSerialize(ObjectOutputStream dos) {
			// Same count-then-write scheme as the request, with the same rule that both passes
			// test identical conditions.
			int ncmds = 0;
			if (mZADDOWN != null) {
				ncmds ++;
			}
			// 0 is a valid idd here; only negative values count as absent.
			if (mPlayIdd >= 0) {
				ncmds ++;
			}
			if (mIddsDel != null && mIddsDel.length > 0) {
				ncmds ++;
			}
			if (mIddTitle >= 0) {
				ncmds ++;
			}
			if (mMinDefault >= 0 ) {
				ncmds ++;
			}
			if (mIddAdsPlayed != null && mIddAdsPlayed.length >0){
				ncmds ++;
			}
			try {
				dos.writeInt(ncmds);
				if (mZADDOWN != null) {
					dos.writeByte(Q_DW);
					dos.writeInt(mZADDOWN.idd);
					// writeUTF throws on null, so a missing url goes as ""
					dos.writeUTF(mZADDOWN.url == null ? "" : mZADDOWN.url);
				}
				if (mPlayIdd >= 0) {
					dos.writeByte(Q_PL);
					dos.writeInt(mPlayIdd);
				}
				if (mIddsDel != null && mIddsDel.length > 0) {
					dos.writeByte(Q_DE);
					dos.writeInt(mIddsDel.length);
					for (int idd : mIddsDel) {
						dos.writeInt(idd);
					}
				}
				if (mIddTitle >= 0) {
					dos.writeByte(Q_TI);
					dos.writeInt(mIddTitle);
				}
				if (mMinDefault >= 0) {
					dos.writeByte(Q_DT);
					dos.writeInt(mMinDefault);
				}
				if (mIddAdsPlayed != null && mIddAdsPlayed.length > 0) {
					dos.writeByte(Q_AB);
					dos.writeInt(mIddAdsPlayed.length);
					// Only playtime and idd are written; remarks are dropped on this side.
					for(ZADVBack ll : mIddAdsPlayed) {
						dos.writeLong(ll.playtime);
						dos.writeInt(ll.idd);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();	
				return false;
			}
			return true;
		}
		
	}
	
}
