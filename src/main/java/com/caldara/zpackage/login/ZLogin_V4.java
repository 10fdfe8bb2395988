/*
 * Login packet shared by client and server. The client fills the request through zClientSet*
 * methods with credentials, phone identifiers, a label, the app version and optional device info.
 * The server reads these with zServerGet*, then fills the response with a login state, the user's
 * name and ids, update details and an activity name and URL. The client reads those back with
 * zClientGet*. Each side writes its fields in a fixed order that its zDeserialize must read in the
 * same order. The four device fields are on the wire only when a flag before them is true.
 */
package com.caldara.zpackage.login;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ZLogin_V4 extends ZPackage {
	/**
	 * One request and one response object are reused; their fields keep their values until
	 * overwritten or deserialized.
	 */
	private sResponse mResponse = new sResponse();
	private sRequest mRequest = new sRequest();
	
	
	public final static String NAME = "LOGIN_V4";
	public final static int VERSION = 103;
	
	//response
	public final static int RLOGIN_OK = 0;
	/**
	 * Codes stored in mLoginState; only RLOGIN_OK lets zClientGetMyUserName and zClientGetMyIds
	 * return a value.
	 */
	public final static int RLOGIN_UNLOGIN = 1;
	public final static int RLOGIN_ERR_LOWER_VERSION = 2;
	public final static int RLOGIN_ERR_NO_USER = 3;
	public final static int RLOGIN_ERR_PASSWORD = 4;
	
	
	public ZLogin_V4() {

	}

	class sRequest extends ZRequest {
		/**
		 * Defaults are empty strings, and the setters turn null into "", because writeUTF throws
		 * NullPointerException on null.
		 */
		String username = "";
		String password = "";
		boolean isCreateNew = false;
		String imei = "";
		String iccid = "";
		String lai = "";
		String label = "";
		String mAppVersionCode = "";
		
		//设备信息
		boolean isHaveDevInfo = false;
		
		/**
		 * 系统标识
		 * */
		String os = "Android";
		int os_version = 1;
		/**
		 * 例如 xiaomi mi 3
		 * */
		String model = "";
		String others = "";

		/**
		 * The order here must match zDeserialize exactly. The device fields follow only when
		 * isHaveDevInfo is true, and the reader decides whether to read them from that same
		 * boolean.
		 */
		@Override
		public boolean zSerialize(ObjectOutputStream dos) {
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
				if(isHaveDevInfo){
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
		public boolean zDeserialize(ObjectInputStream dis) {
			try {
				// Fields are assigned as they are read. An IOException partway leaves the earlier
				// fields new and the rest old, and returns false.
				username = dis.readUTF();
				password = dis.readUTF();
				isCreateNew = dis.readBoolean();
				imei = dis.readUTF();
				iccid = dis.readUTF();
				lai = dis.readUTF();
				label = dis.readUTF();
				mAppVersionCode = dis.readUTF();
				this.isHaveDevInfo = dis.readBoolean();
				// With the flag false, os, os_version, model and others keep older values;
				// zServerGetDevInfo2 returns null instead of exposing them.
				if(isHaveDevInfo){
					os = dis.readUTF();
					os_version = dis.readInt();
					model = dis.readUTF();
					others = dis.readUTF();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}
	}

	class sResponse extends ZResponse {
		/**
		 * Starts as RLOGIN_UNLOGIN, so the guarded getters throw until an RLOGIN_OK state has been
		 * set or deserialized.
		 */
		int mLoginState = RLOGIN_UNLOGIN;
		String mVersionLatestUpdateInfo = "";	//最新版本的客户端的更新提示
		String mNewAppVersionCode = "";			//最新版本号的instalCode
		String mNewAppUrlDown = "";					//新版程序下载地址
		boolean mNewAppDownUnderWifi = true;			//新版程序仅从wifi下载
		String mMyIds = "";
		String mMyName = "";
		String mActivityName = "";		
		String mActivityUrl = "";

		@Override
		public boolean zSerialize(ObjectOutputStream dos) {
			try {
				// Same order as zDeserialize: the state, then update text, version code, URL and
				// wifi flag, then ids, name and activity.
				dos.writeInt(mLoginState);
				dos.writeUTF(mVersionLatestUpdateInfo);
				dos.writeUTF(mNewAppVersionCode);
				dos.writeUTF(mNewAppUrlDown);
				dos.writeBoolean(mNewAppDownUnderWifi);
				dos.writeUTF(mMyIds);
				dos.writeUTF(mMyName);
				dos.writeUTF(mActivityName);
				dos.writeUTF(mActivityUrl);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		public boolean zDeserialize(ObjectInputStream dis) {
			try {
				mLoginState = dis.readInt();
				mVersionLatestUpdateInfo = dis.readUTF();
				mNewAppVersionCode = dis.readUTF();
				mNewAppUrlDown = dis.readUTF();
				mNewAppDownUnderWifi = dis.readBoolean();
				mMyIds = dis.readUTF();
				mMyName = dis.readUTF();
				mActivityName = dis.readUTF();
				mActivityUrl = dis.readUTF();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}
	}
	
	/**
	 * Null user name or password becomes an empty string, so serialization cannot fail on a null.
	 */
	public void zClientSetUser(String username, String password,boolean isCreateNew) {
		if (null == username) {
			username = "";
		}
		if (null == password) {
			password = "";
		}
		mRequest.username = username;
		mRequest.password = password;
		mRequest.isCreateNew = isCreateNew;
	}

	public void zClientSetPhoneArgs(String _imei, String _iccid, String _lai) {
		if (null == _imei) {
			_imei = "";
		}
		if (null == _iccid) {
			_iccid = "";
		}
		if (null == _lai) {
			_lai = "";
		}

		mRequest.imei = _imei;
		mRequest.iccid = _iccid;
		mRequest.lai = _lai;
	}
	
	public void zClientSetLabel(String label) {
		if (null == label) {
			label = "";
		}
		mRequest.label = label;
	}
	
	public void zClientSetVersionCode(String VersionCode) {
		if (null == VersionCode) {
			VersionCode = "";
		}
		mRequest.mAppVersionCode = VersionCode;
	}

	public int zClientGetLoginState(){
		return mResponse.mLoginState;
	}
	
	public final static class zDevInfo2{
		//系统标识
		public final String os;
		public final int os_version;
		//例如三星 Bsul9300
		public final String model;
		public final String others;
		
		
		public zDevInfo2(String os, int os_version, String model, String others) {
			if(null == os){os="";}
			if(null == model){model="";}
			if(null == others){others="";}
			this.os = os;
			this.os_version = os_version;
			this.model = model;
			this.others = others;
		}
	}
	
	/**
	 * Null only clears the flag; the older device values stay in the fields but are no longer
	 * written.
	 */
	public void zClientSetDevInfo2(zDevInfo2 devInfo) {
		if(null == devInfo){
			mRequest.isHaveDevInfo = false;
		}else{
			mRequest.isHaveDevInfo = true;
			mRequest.os = devInfo.os;
			mRequest.os_version = devInfo.os_version;
			mRequest.model = devInfo.model;
			mRequest.others = devInfo.others;
		}
	}

	public zDevInfo2 zServerGetDevInfo2(){
		// Builds a new zDevInfo2 on each call; with no device info sent, the result is null.
		return !mRequest.isHaveDevInfo ? null : 
			new zDevInfo2(mRequest.os, mRequest.os_version, mRequest.model, mRequest.others);
	}
	
	
	
	public static class UnLoginxception extends Exception {
		private static final long serialVersionUID = -4094331230768959481L;
	}

	public String zClientGetMyUserName() throws UnLoginxception {
		// Any state other than RLOGIN_OK throws, including codes not listed above.
		if (mResponse.mLoginState != RLOGIN_OK) {
			throw new UnLoginxception();
		}
		return mResponse.mMyName;
	}
	public String zClientGetMyIds() throws UnLoginxception{
		if (mResponse.mLoginState != RLOGIN_OK) {
			throw new UnLoginxception();
		}
		return mResponse.mMyIds;
	}

	//如果版本需要的提示信息，可能需要换行的项目
	public String zClientGetVersionLatestInfo() throws UnLoginxception {
		// Unlike the name and ids getters, this returns the update text whatever the login state
		// is.
		return mResponse.mVersionLatestUpdateInfo;
	}

	//新版程序下载地址
	public String zClientGetNewAppUrl() {
		return mResponse.mNewAppUrlDown;
	}
	public boolean zClientIsNewAppDownBOnlyByWifi(){
		return mResponse.mNewAppDownUnderWifi;
	}
	
	public String zClientGetActivityName(){
		return mResponse.mActivityName;
	}
	
	public String zClientGetActivityUrl(){
		return mResponse.mActivityUrl;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	public String zServerGetUser() {
		return mRequest.username;
	}

	public String zServerGetPassword() {
		return mRequest.password;
	}
	
	public String zServerGetLabel(){
		return mRequest.label;
	}

	public boolean zServerIsCreateNewUser() {
		return mRequest.isCreateNew;
	}

	public String zServerGetIMEI() {
		return mRequest.imei;
	}

	public String zServerGetICCID() {
		return mRequest.iccid;
	}

	public String zServerGetLAI() {
		return mRequest.lai;
	}
	public String zServerGetAppVersionCode(){
		return mRequest.mAppVersionCode;
	}

	
	public void zServerSetUserName(String MyName) {
		if(null == MyName){MyName = "";}
		mResponse.mMyName = MyName;
	}
	
	public void zServerSetIds(String MyIds){
		if(null == MyIds){MyIds = "";}
		mResponse.mMyIds = MyIds;
	}

	/**
	 * Stored without a range check; clients treat only RLOGIN_OK as logged in.
	 */
	public void zServerSetLoginState(int ErrId) {
		mResponse.mLoginState = ErrId;
	}
	
	public void zServerSetActivity(String ActivityName,String ActivityUrl){
		if(null == ActivityName){ActivityName = "";}
		if(null == ActivityUrl){ActivityUrl = "";}
		mResponse.mActivityName = ActivityName;
		mResponse.mActivityUrl = ActivityUrl;
	}

	public void zServerSetVersionLatest(String newProgramUpdateInfo,
			String appVersionCode,
			String newAppUrlDown,
			//新版程序仅从wifi下载
			boolean newAppDownUnderWifi) {
		// Null strings become empty, so the response can always be written; the wifi flag is
		// stored as given.
		if (null == newProgramUpdateInfo) {
			newProgramUpdateInfo = "";
		}
		if (null == appVersionCode) {
			appVersionCode = "";
		}
		if(null == newAppUrlDown){newAppUrlDown = "";}
		
		mResponse.mVersionLatestUpdateInfo = newProgramUpdateInfo;
		mResponse.mNewAppVersionCode = appVersionCode;
		mResponse.mNewAppUrlDown = newAppUrlDown;
		mResponse.mNewAppDownUnderWifi = newAppDownUnderWifi;
	}

	@Override
	public ZRequest zGetRequestPackage() {
		return mRequest;
	}

	@Override
	public ZResponse zGetResponsePackage() {
		return mResponse;
	}

	@Override
	public String zGetPackageName() {
		return NAME;
	}

}
