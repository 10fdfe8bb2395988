/*
 * Carries one login exchange as two wire objects, an sRequest and an sResponse, each owned by this
 * instance for its whole life. The client fills the request through the zClientSet methods.
 * zGetRequestPackage and zGetResponsePackage hand both objects out to be written and read. The
 * server reads the request through zServerGet, fills the response through zServerSet, and the
 * client then reads it back through zClientGet. Each side must write and read the fields in the
 * same order, and every string is turned from null into "" first, because writeUTF cannot write
 * null.
 */
package com.caldara.zpackage.login;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**用户登录
 * */
public class ZLogin_V3 extends ZPackage {
	public static final String NAME="LOGIN_V3";
	public static final int VERSION=102;
	
	/**
	 * Values for mLoginState: a response starts at RLOGIN_UNLOGIN, and only RLOGIN_OK unlocks
	 * zClientGetMyUserName and zClientGetMyIds.
	 */
	public static final int RLOGIN_OK=0;
	public static final int RLOGIN_UNLOGIN=1;
	public static final int RLOGIN_ERR_LOWER_VERSION=2;//版本过期	
	public static final int RLOGIN_ERR_NO_USER=3;
	public static final int RLOGIN_ERR_PASSWORD=4;

	
	/**
	 * Deserializing overwrites these same objects in place, so one instance per side holds the
	 * latest state of both directions.
	 */
	private sResponse mResponse=new sResponse();
	private sRequest mRequest=new sRequest();
	
	/**
	 * Thrown by the getters that need the login state to be RLOGIN_OK.
	 */
	public static class UnLoginxception extends Exception{

		private static final long serialVersionUID = -4094331230768959481L;
		
	}
	public ZLogin_V3() {
	}

//A客户端向服务端发送请求**************************************************************************************	
	//[1]提交用户名密码
	public void zClientSetUser(String userName,String password,boolean isCreateNewUser){
		// Nulls become "" so serialization writes empty strings instead of failing inside
		// writeUTF.
		if(userName==null)
			userName="";
		if(password==null)
			password="";
		
		mRequest.username=userName;
		mRequest.password=password;
		mRequest.isCreateNew=isCreateNewUser;		
	}	

	//[2]提交用户手机参数
	public void zClientSetPhoneArgs(String imei,String iccid,String lai){
		if(imei==null)
			imei="";
		if(iccid==null)
			iccid="";
		if(lai==null)
			lai="";		
		mRequest.imei=imei;
		mRequest.iccid=iccid;
		mRequest.lai=lai;
	}
	
	//[3]提交终端标签
	public void zClientSetLabel(String label){		
		if(label==null)
			label="";
		mRequest.label=label;		
	}
	
	//[4]提交APP版本
	public void zClientSetVersionCode(String versionCode){
		if(versionCode==null)
			versionCode="";
		mRequest.mAppVersionCode=versionCode;			
	}
	
	//被动：客户端接收到服务端数据后，才能得到这个数据
	//如果是客户端设置的用户名无密码错误，可通过此函数查询前台显示
	public int zClientGetLoginState(){
		// Holds RLOGIN_UNLOGIN until a response is read; after that it is whatever int the server
		// sent, which need not be one of the constants.
		return mResponse.mLoginState;
	}
	
	/**
	 * Fixed-at-construction device description; null strings become "", while os_version is taken
	 * as any int.
	 */
	public static final class zDevInfo2{
		public final String os;
		public final int os_version;
		public final String model;
		public final String others;		
		public zDevInfo2(String os,int os_version,String model,String others){
			if (model==null) {
				model="";
			}
			if (others==null) {
				others="";
			}						
			if (os==null) {
				os="";
			}
			
			this.os=os;
			this.os_version=os_version;
			this.model=model;
			this.others=others;
		}
	}
	/**
	 * With null, only the flag is cleared: values copied earlier stay in mRequest but are no
	 * longer written.
	 */
	public void zClientSetDevInfo2(zDevInfo2 info){
		if (info==null) {
			mRequest.isHaveDevInfo=false;
		}else{
			mRequest.isHaveDevInfo=true;
			mRequest.os=info.os;
			mRequest.os_version=info.os_version;
			mRequest.model=info.model;
			mRequest.others=info.others;
		}		
	}
	
	/**
	 * Example: a state of RLOGIN_ERR_PASSWORD (4) throws, while a state of 0 returns the name the
	 * server set.
	 */
	public String zClientGetMyUserName()throws UnLoginxception{
		if (mResponse.mLoginState!=RLOGIN_OK) 
			throw new UnLoginxception();	
		
		return mResponse.mMyName;
	}
	
	public String zClientGetMyIds()throws UnLoginxception{
		if (mResponse.mLoginState!=RLOGIN_OK) 
			throw new UnLoginxception();		
		
		return mResponse.mMyIds;
	}
	
	/**
	 * Returns the update text as received, which is "" before any response has arrived.
	 */
	public String zClientGetVersionLatestInfo()throws UnLoginxception{
		return mResponse.mVersionLatestUpdateInfo;		
	}
	
	public String zClientGetNewAppUrl(){
		return mResponse.mNewAppUrlDown;
	}
	
	/**
	 * Stays true until a response is read.
	 */
	public boolean zClientIsNewAppDownBOnlyByWifi(){		
		return mResponse.mNewAppDownUnderWifi;
	}
	
	
//B服务端收到客户端发来的请求**************************************************************************************	
	//[1]用户名
	public String zServerGetUser(){
		// These return the last request read, or the empty defaults before one arrives.
		return mRequest.username;
	}
	
	public String zServerGetPassword(){
		return mRequest.password;
	}
	
	public String zServerGetLabel(){
		return mRequest.label;
	}
	
	
	//[1.1]是否创建新用户
	public boolean zServerIsCreateNewUser(){
		return mRequest.isCreateNew;
	}
	
	//[2]手机参数
	public String zServerGetIMEI(){
		return mRequest.imei;
	}
	public String zServerGetICCID(){
		return mRequest.iccid;
	}
	public String zServerGetLAI(){
		return mRequest.lai;
	}	
	
	//[3]versionCode
	public String zServerGetAppVersionCode(){
		return mRequest.mAppVersionCode;
	}

//C服务端登录状态设置**************************************************************************************	
	public void zServerSetUserName(String userName){
		if (userName==null) {
			userName="";
		}
		mResponse.mMyName=userName;
	}
	public void zServerSetIds(String ids){
		if (ids==null) {
			ids="";
		}		
		mResponse.mMyIds=ids;
	}
	/**
	 * Stored as given, with no check against the RLOGIN_ constants.
	 */
	public void zServerSetLoginState(int ErrId){
		mResponse.mLoginState=ErrId;
	}
	//要立刻向客户端推送新版本，在这里设置
	public void zServerSetVersionLatest(String versionLatestUpdateInfo,String newAppVersionCode,String newAppUrlDown,boolean newAppDownUnderWifi){
		if (versionLatestUpdateInfo==null) {
			versionLatestUpdateInfo="";
		}
		if (newAppVersionCode==null) {
			newAppVersionCode="";
		}
		if (newAppUrlDown==null) {
			newAppUrlDown="";
		}
		mResponse.mVersionLatestUpdateInfo=versionLatestUpdateInfo;
		mResponse.mNewAppVersionCode=newAppVersionCode;
		mResponse.mNewAppUrlDown=newAppUrlDown;
		mResponse.mNewAppDownUnderWifi=newAppDownUnderWifi;
	}	
	
	//主动：服务端主动获取
	public zDevInfo2 zServerGetDevInfo2(){		
		// Builds a new zDevInfo2 on each call, or returns null when the client sent no device
		// block.
		return mRequest.isHaveDevInfo ?
		 new zDevInfo2(mRequest.os, mRequest.os_version, mRequest.model, mRequest.others)		
		 :null;
	}
//***********************************************************************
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
	
	class sResponse extends ZResponse{		
		int mLoginState=RLOGIN_UNLOGIN;//登录状态，未登录	
		
		String mVersionLatestUpdateInfo="";//当前最新版本介绍
		String mNewAppVersionCode="";
		String mNewAppUrlDown="";
		boolean mNewAppDownUnderWifi=true;
		
		String mMyIds="";
		String mMyName="";
		
		@Override
		public boolean zSerialize(ObjectOutputStream dos){
			try {
				dos.writeInt(mLoginState);
				dos.writeUTF(mVersionLatestUpdateInfo);
				dos.writeUTF(mNewAppVersionCode);
				dos.writeUTF(mNewAppUrlDown);
				dos.writeBoolean(mNewAppDownUnderWifi);
				dos.writeUTF(mMyIds);
				dos.writeUTF(mMyName);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		public boolean zDeserialize(ObjectInputStream dis){
			try {
				// If a read fails, the fields already read keep their new values and the rest keep
				// their old ones; the caller learns of it only through the false result.
				mLoginState=dis.readInt();
				mVersionLatestUpdateInfo=dis.readUTF();
				mNewAppVersionCode=dis.readUTF();
				mNewAppUrlDown=dis.readUTF();
				mNewAppDownUnderWifi=dis.readBoolean();
				mMyIds=dis.readUTF();
				mMyName=dis.readUTF();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}		
		
	}

	
	class sRequest extends ZRequest{
		String username="";
		String password="";
		boolean isCreateNew=false;
		
		String imei="";
		String iccid="";
		String lai="";
		String label="";
		String mAppVersionCode="";
		
		boolean isHaveDevInfo=false;		
		String os="Android";
		int os_version=1;
		String model="";
		String others="";
		
		@Override
		public boolean zSerialize(ObjectOutputStream dos){
			try {
				dos.writeUTF(username);
				dos.writeUTF(password);
				dos.writeBoolean(isCreateNew);				
				dos.writeUTF(imei);				
				dos.writeUTF(iccid);
				dos.writeUTF(lai);				
				dos.writeUTF(label);				
				dos.writeUTF(mAppVersionCode);				
				
				dos.writeBoolean(isHaveDevInfo);				
				if (isHaveDevInfo) {
					dos.writeUTF(os);					
					dos.writeInt(os_version);					
					dos.writeUTF(model);					
					dos.writeUTF(others);
				}

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		public boolean zDeserialize(ObjectInputStream dis){
			try {
				username=dis.readUTF();
				password=dis.readUTF();
				isCreateNew=dis.readBoolean();
				imei=dis.readUTF();
				iccid=dis.readUTF();
				lai=dis.readUTF();
				label=dis.readUTF();
				mAppVersionCode=dis.readUTF();
				
				isHaveDevInfo=dis.readBoolean();
				// Mirrors the writer's optional block; when the flag is false the device fields
				// keep their previous values, but zServerGetDevInfo2 returns null.
				if (isHaveDevInfo) {
					os=dis.readUTF();
					os_version=dis.readInt();
					model=dis.readUTF();
					others=dis.readUTF();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}			
		
	}
}
