/*
 * Carries chat-style message records between client and server, with a length cap and a date
 * carried as text. The client fills the request with zClientSetMessage and reads the reply with
 * zClientGetMessage. The server reads the request with zServerGetMessage and fills the reply with
 * zServerSetMessage. Both inner packages use the same wire layout: an int count, then six fields
 * per message in a fixed order. A count of zero or less reads back as a null array, and a date
 * that fails to parse is replaced by the current time.
 */
package com.caldara.zpackage.message;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class zMessage_V1 extends ZPackage{
	public static final String NAME="Message_V1";
	
	public static class zMessage implements Serializable{
		private static final long serialVersionUID = 7540544370552153660L;
		public final int zId;
		public final String  zReceiver;
		public final String  zSender;
		public final int zReplyId;
		/**
		 * Kept as formatted text so serialization writes it unchanged; zGetSendDate has to parse
		 * it again to get a Date.
		 */
		private final String  zDate;// yyyy-MM-dd HH:mm:ss
		public final String  zMessage;
	
		public zMessage(final int id,final String  zReceiver,final String  zSender,final int zReplyId,final Date date,final String  zMessage){
			this.zId=id;
		    this.zReceiver=zReceiver==null?"":zReceiver;
		    this.zSender=zSender==null?"":zSender;
		    this.zReplyId=zReplyId;
		    
		    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		    // A null date means the current time; the pattern has no milliseconds, so a date that
		    // goes through here loses its sub-second part.
		    this.zDate= format.format(date==null?new Date():date);

		    
		    final String message=(zMessage==null?"":zMessage);
		    // Caps the text at 10240 chars, so an 11000-char message keeps its first 10240. At up
		    // to 3 bytes per char this keeps writeUTF's encoded size at or under 30720 bytes,
		    // below its 65535-byte limit.
		    if(message.length()<1024*10)
		        this.zMessage=message;
		    else
		    	this.zMessage=message.substring(0, 1024*10);
		}
		
		public Date zGetSendDate(){
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
			Date date=null;
			try {
				// Returns null rather than throwing when the stored text cannot be parsed.
				date = format.parse(this.zDate);
			} catch (ParseException e) {
				date=null;
				e.printStackTrace();
			}
			
			return date;
		}
	}
	
	final class sRequest extends ZRequest{
		private volatile zMessage[] mItems=null;

		
		
		@Override
		public boolean zDeserialize(ObjectInputStream dis) {
			try {
				// The count comes first; zero or a negative count leaves mItems null and reads no
				// further.
				int cnt=dis.readInt();
				if(cnt<=0)
					mItems=null;
				else{
					mItems=new zMessage[cnt];
					for(int i=0;i<cnt;++i){
						int id=dis.readInt();
						String  zReceiver=dis.readUTF();
						String  zSender=dis.readUTF();
						int zReid=dis.readInt();
						String date=dis.readUTF();
						Date dat=null;
					    // A date that cannot be parsed does not fail the read; the record gets the
					    // current time instead.
					    try {  
				    		final SimpleDateFormat  sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    		dat=sdf.parse(date);  
					    }catch(ParseException e){
					    	dat=new Date();
					    	e.printStackTrace();
					    }
						String  zMessage=dis.readUTF();
						
						mItems[i]=new zMessage(id, zReceiver, zSender, zReid, dat, zMessage);
					}
				}
				// Also returns true for an empty count; only an IOException makes the read report
				// false.
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return false;
		}

		@Override
		public boolean zSerialize(ObjectOutputStream dos) {
			boolean bRet=false;
			
			int cnt=0;
			// A null array and an empty array both send count 0, which the receiver turns into
			// null.
			if(mItems!=null&&mItems.length>0)
				cnt=mItems.length;
			
			try {
				// Field order must match zDeserialize exactly: id, receiver, sender, reply id,
				// date text, message text.
				dos.writeInt(cnt);
				if(cnt>0){
					for(zMessage it:mItems){
						dos.writeInt(it.zId);
						dos.writeUTF(it.zReceiver);
						dos.writeUTF(it.zSender);
						dos.writeInt(it.zReplyId);
						dos.writeUTF(it.zDate);
						dos.writeUTF(it.zMessage);
					}
				}
				bRet=true;
			} catch (IOException e) {
				bRet=false;
				e.printStackTrace();
			}
			
			return bRet;
		}
		
		
	};
	
	final class sResponse extends ZResponse{
		private volatile zMessage[] mItems=null;
		
		@Override
		public boolean zSerialize(ObjectOutputStream dos) {
			boolean bRet=false;
			
			int cnt=0;
			if(mItems!=null&&mItems.length>0)
				cnt=mItems.length;
			
			try {
				dos.writeInt(cnt);
				if(cnt>0){
					for(zMessage it:mItems){
						dos.writeInt(it.zId);
						dos.writeUTF(it.zReceiver);
						dos.writeUTF(it.zSender);
						dos.writeInt(it.zReplyId);
						dos.writeUTF(it.zDate);
						dos.writeUTF(it.zMessage);
					}
				}
				bRet=true;
			} catch (IOException e) {
				bRet=false;
				e.printStackTrace();
			}
			
			return bRet;
		}

		@Override
		public boolean zDeserialize(ObjectInputStream dis) {
			try {
				int cnt=dis.readInt();
				if(cnt<=0)
					mItems=null;
				else{
					mItems=new zMessage[cnt];
					for(int i=0;i<cnt;++i){
						int id=dis.readInt();
						String  zReceiver=dis.readUTF();
						String  zSender=dis.readUTF();
						int zReid=dis.readInt();
						String date=dis.readUTF();
						Date dat=null;
					    try {  
				    		final SimpleDateFormat  sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    		dat=sdf.parse(date);  
					    }catch(ParseException e){
					    	dat=new Date();
					    	e.printStackTrace();
					    }
						String  zMessage=dis.readUTF();
						
						mItems[i]=new zMessage(id, zReceiver, zSender, zReid, dat, zMessage);
					}
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
	};

	
	/**
	 * One request and one response object per package instance, reused for every exchange; the
	 * setters below only swap the arrays they hold.
	 */
	private final sResponse msResponse=new sResponse();
	private final sRequest msRequest=new sRequest();
	
	
	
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

	/**
	 * Wraps the single item in a one-element array so both overloads share the same path.
	 */
	public void zClientSetMessage(final zMessage item){
		final zMessage[] items=new zMessage[1];
		items[0]=item;
		zClientSetMessage(items);
	}
	public void zClientSetMessage(final zMessage[] items){
		// Stores the caller's array reference as is, so later changes to that array appear in the
		// next serialization.
		msRequest.mItems=items;
	}
	/**
	 * Null until a reply with a positive count has been deserialized.
	 */
	public zMessage[] zClientGetMessage(){
		return msResponse.mItems;
	}
	
	public void zServerSetMessage(final zMessage[] items){
		msResponse.mItems=items;
	}
	public zMessage[] zServerGetMessage(){
		return msRequest.mItems;
	}
	

}
