/*
 * Runs a login exchange with a server and records the outcome on the device. zLoginStart stores
 * the listener, creates one LoginCommStation, and calls its zLogin, which fills a ZLogin_V4
 * package with the app version code, a device description, the stored user name, phone identifiers
 * and a label, then sends it. The station's OnCallBack posts the error id to a ZHandler. That
 * handler reads the reply: an optional version notice, the login state, the user name and ids to
 * save, and an optional activity link. Each path that ends the login clears mLoginEvent before
 * calling zOnLoginEventEnd, so that listener is not called again unless zLoginStart sets it anew.
 */
package com.caldara.zpackage.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zDeviceInfoLinux;
import com.caldara.terminal.io.zIO;
import com.caldara.terminal.io.zObject;
import com.caldara.zpackage.base.zCommStation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import zz.auth.ZAuthUtils;

public class zLogin {
	/**
	 * Holds the user name and authorization flag as a zObject record. The constructor calls zLoad,
	 * and zIsHaveAuthorize relies on that by reading a fresh instance without any further call.
	 */
	static class zuserinfodatasss  extends zObject
	{
		String mUsername = "";
		boolean mIsHaveAuthorize = true;
		
		public zuserinfodatasss()
		{
			zLoad();
		}
		
		@Override
		public boolean zDeserialize(DataInputStream in)
				throws IOException {
			// The read order, a UTF string and then a boolean, must match zSerialize; changing one
			// without the other breaks reading records that are already saved.
			mUsername = in.readUTF();
			mIsHaveAuthorize = in.readBoolean();
			return true;
		}

		@Override
		protected String zName() {
			return getClass().getSimpleName();
		}

		@Override
		protected boolean zSerialize(DataOutputStream out) throws IOException {
			out.writeUTF(mUsername);
			out.writeBoolean(mIsHaveAuthorize);
			return true;
		}
	}
	
	class LoginCommStation extends zCommStation
	{
		private final ZHandler mHandler = new ZHandler(){
			@Override
			public void handleMessage(Message msg) {
				// msg.what is the ErrId from OnCallBack; any nonzero value fails the login without
				// reading anything from the reply.
				int ErrId = msg.what;
				if (ErrId != 0)
				{
					Log.e(tag,"connet err : " + ErrId);
					if (mLoginEvent != null)
					{
						zLoginEvent tmp = mLoginEvent;
						mLoginEvent = null;
						tmp.zOnLoginEventEnd(false);
					}
				}
				else
				{
					try {
						// The version notice reaches the listener before zOnLoginEventEnd, while
						// mLoginEvent is still set; an UnLoginxception is only printed, and login
						// handling goes on.
						String updateinfo = mPack.zClientGetVersionLatestInfo();
						if (updateinfo!=null && updateinfo.length() > 0 && mLoginEvent != null)
						{
							mLoginEvent.zOnLoginEventLowerVersion(updateinfo, mPack.zClientGetNewAppUrl(), mPack.zClientIsNewAppDownBOnlyByWifi());
						}
					} catch (ZLogin_V4.UnLoginxception e1) {
						e1.printStackTrace();
					}
					
					// A login state of 0 counts as authorized; any other value is logged and saved
					// as not authorized.
					if (mPack.zClientGetLoginState() == 0)
					{
						//AuthorizeSuccess
						try {
							zSetAuthorize(true);
							String ids = mPack.zClientGetMyIds();
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
							// zSetAuthorize has already saved true, so this new instance loads
							// with the flag set and writing the name here keeps it.
							zuserinfodatasss tt = new zuserinfodatasss();
							tt.mUsername = mPack.zClientGetMyUserName();
							// writeUTF throws on a null string, so a missing name is stored as ""
							// instead.
							if (tt.mUsername == null)
								tt.mUsername = "";
							tt.zSave();
							if (pref != null) {
								// zLogin emptied this key before sending; it is filled here only
								// on a successful login.
								pref.edit().putString("sKeyNetIds", ids).commit();
								
								ZAuthUtils.zSetUserName(mContext, mPack.zClientGetMyUserName());
								pref.edit().putString("sKeyNetUserName", mPack.zClientGetMyUserName()).commit();
							}
						} catch (ZLogin_V4.UnLoginxception e) {
							e.printStackTrace();
						}	
						
						// The listener runs after the name is saved, so it can already read
						// zGetUserName.
						if (mLoginEvent != null)
						{
							zLoginEvent tmp = mLoginEvent;
							mLoginEvent = null;
							tmp.zOnLoginEventEnd(true);
						}
						String url = mPack.zClientGetActivityUrl();
						// An activity link is replaced only when the reply has a non-empty URL;
						// otherwise the earlier one stays.
						if (url!= null && url.length()>0)
						{
							ZInfoActivity act = new ZInfoActivity();
							act.name = mPack.zClientGetActivityName();
							act.url = url;
							mZInfoActivity  = act;
						}
					}
					else
					{
						Log.e(tag,"login err : " + mPack.zClientGetLoginState());
						zSetAuthorize(false);
						if (mLoginEvent != null)
						{
							zLoginEvent tmp = mLoginEvent;
							mLoginEvent = null;
							tmp.zOnLoginEventEnd(false);
						}
					}
				}
				
			}
			
		};
		private final ZLogin_V4 mPack;
		public LoginCommStation(ZLogin_V4 mPack) {
			super(mContext, mPack);
			this.mPack = mPack;
		}
		
		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			// PackageID is not used; only ErrId is passed on to the handler.
			mHandler.handler.sendEmptyMessage(ErrId);
		}
		
		void zLogin()
		{
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi;
			try {
				// If the package lookup fails, the version code stays unset and the login still
				// goes ahead.
				pi = pm.getPackageInfo(mContext.getPackageName(),PackageManager.GET_ACTIVITIES);
				if (pi != null)
				{
					mPack.zClientSetVersionCode(""+pi.versionCode);
				}
			} catch (NameNotFoundException e1) {
				e1.printStackTrace();
			}
			
			TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);//取得相关系统服务；  
			 // The request is built and sent only when TelephonyManager is available; otherwise
			 // nothing is sent and the listener gets no call.
			 if(tel!=null){
			        String lai = "";
			        
					String user = "";
					SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					if (pref != null) {
						user = ZAuthUtils.zGetUserName(mContext);
						pref.edit().putString("sKeyNetIds","").commit();
					}
					
					// With a stored user name the device description is sent as null; with none a
					// full description is built, for example os "Android " plus the release
					// string.
					if (user != null && user.length() > 0) {
						mPack.zClientSetDevInfo2(null);
					} else {
						String os = "Android " + Build.VERSION.RELEASE;
						int os_v = 0;
						try {
							// If Build.VERSION.SDK does not parse, os_v stays 0.
							os_v = Integer.parseInt(Build.VERSION.SDK);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

						String modle = Build.MODEL;

						zDeviceInfoLinux phone_info = new zDeviceInfoLinux();
						String info = "" + phone_info.toString();
						info += ", " + "BOARD: " + Build.BOARD;
						info += ", " + "BRAND: " + Build.BRAND;
						info += ", " + "DEVICE: " + Build.DEVICE;
						info += ", " + "DISPLAY: " + Build.DISPLAY;
						info += ", " + "FINGERPRINT: " + Build.FINGERPRINT;
						info += ", " + "HOST: " + Build.HOST;
						info += ", " + "ID: " + Build.ID;
						info += ", " + "PRODUCT: " + Build.PRODUCT;
						info += ", " + "RADITAGSO: " + Build.TAGS;
						info += ", " + "TIME: " + Build.TIME;
						info += ", " + "TYPE: " + Build.TYPE;
						info += ", " + "USER: " + Build.USER;
						info += ", " + "VERSION.INCREMENTAL: "
								+ Build.VERSION.INCREMENTAL;
						mPack.zClientSetDevInfo2(new ZLogin_V4.zDevInfo2(os, os_v,
								modle, info));
					}
					
					mPack.zClientSetUser(user, "",
							false);
					String imei = null, iccid = null;
					try {
						// newer Android refuses the IMEI and SIM serial to an ordinary app
						imei = tel.getDeviceId();
						iccid = tel.getSimSerialNumber();
					} catch (SecurityException e) {
						e.printStackTrace();
					}
					 mPack.zClientSetPhoneArgs(imei, iccid, lai);
					 
					 mPack.zClientSetLabel(zIO.zGetLabel(mContext));
					zSendPackage();
			 }
		}
	}
	private final String tag = "zLogin";
	private final Context mContext;
	
	/**
	 * Created on the first zLoginStart and reused until zClose releases it.
	 */
	private LoginCommStation mLoginStation = null;
	
	private zLoginEvent mLoginEvent = null;
	
	public interface zLoginEvent{
		void zOnLoginEventEnd(boolean state);
		void zOnLoginEventLowerVersion(String des,String url,boolean autoInstall);
	}
	
	private ZInfoActivity mZInfoActivity = null;
	public zLogin(Context context)
	{
		mContext = context;
	}
	/**
	 * The listener is cleared first, so a reply handled after this call does not reach it.
	 */
	public void zClose()
	{
		mLoginEvent = null;
		if (mLoginStation!= null)
		{
			mLoginStation.zRelease();
			mLoginStation = null;
		}
	}
	/**
	 * Replaces any pending listener and reuses the existing station. An exception from zLogin
	 * ends the login as failed.
	 */
	public void zLoginStart(zLoginEvent event)
	{
		mLoginEvent = event;
		if (mLoginStation == null)
		{
			mLoginStation = new LoginCommStation(new ZLogin_V4());
		}
		
		
		try {
			mLoginStation.zLogin();
		} catch (Exception e) {
			e.printStackTrace();
			if (mLoginEvent != null)
			{
				zLoginEvent tmp = mLoginEvent;
				mLoginEvent = null;
				tmp.zOnLoginEventEnd(false);
			}
		}
	}

	public static class ZInfoActivity implements Serializable
	{
		private static final long serialVersionUID = -7638301727767129786L;
		String name;
		String url;
		
		public String zGetName(){return name;}
		public String zGetUrl() {return url;}
	}
	
	public ZInfoActivity zGetZInfoActivity()
	{
		return mZInfoActivity;
	}
	
	/**
	 * The "sKeyNetUserName" preference comes first; a null context or an empty value falls back to
	 * the saved record.
	 */
	public static final String zGetUserName(Context context)
	{
		String user = "";
		if (context!= null)
		{
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			if (pref != null) {
				user = pref.getString("sKeyNetUserName", "");
			}
		}
		if (user == null || user.length()<=0)
		{
			zuserinfodatasss tt = new zuserinfodatasss();
			tt.zLoad();
			user = tt.mUsername;
		}
		
		return user;
	}
	
	public static boolean zIsHaveAuthorize()
	{
		zuserinfodatasss tt = new zuserinfodatasss();
		return tt.mIsHaveAuthorize;
	}
	
	/**
	 * The new instance starts from what its constructor loaded, so zSave writes the existing user
	 * name back with the new flag.
	 */
	private void zSetAuthorize(boolean Authorize)
	{
		zuserinfodatasss tt = new zuserinfodatasss();
		tt.mIsHaveAuthorize = Authorize;
		tt.zSave();
	}
}
