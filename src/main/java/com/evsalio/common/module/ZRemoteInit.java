/*
 * Declares the init and login module's remote contract: payment calls, user info and messages, the
 * init state, and two snapshot types. ZStateLabel and ZResDownLoad keep package-private fields, so
 * code outside this package changes them only through ZStateLabelSet and ZResDownLoadSet, which
 * edit the wrapped object in place. Both snapshots are Cloneable and Serializable and compare by
 * field values.
 */
package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;
import com.caldara.zpackage.login.zLogin;
import com.caldara.zpackage.message.zMessage_V1;
import com.caldara.zpackage.payment.ZPayLog;
import com.caldara.zpackage.payment.ZPay_V3;
import com.caldara.zpackage.user.ZUserInfo;

import java.io.Serializable;
import java.util.Map;

/**
 * <p>
 * 初始化模块，同时兼具登录模块
 * 提供资源下载状态：ZResDownLoad
 * 提供系统特征通知：ZStateLabel
 * 提供系统用户信息{@link #zGetUserInfo()}
 * 提供系统消息管理{@link #zGetUserMessages()}
 * 提供系统发送消息{@link #zSendMessageImmediately(zMessage_V1.zMessage)}
 * 提供系统登录更新{@link #zSetUpdateUserInfo()}
 * 提供状态机指示{@link #zGetState()}
 * 提供系统参数配置{@link #zGetPayValue(String)}
 * 提供系统登录信息{@link #zGetZInfoActivity()}
 * </p>
 *
 */
public interface ZRemoteInit extends ZModuleRemote {

	/**
	 * Its flags default to false and versionInfo to null until set through ZStateLabelSet.
	 */
	public class ZStateLabel implements Cloneable,Serializable {
		private static final long		serialVersionUID	= -6123053144716471621L;
		/**
		 * X 2.0阅读器是否可以使用
		 */
		boolean enableXreader = false;
		/**
		 * 本地屏幕阅读器是否可以使用
		 */
		boolean enableLocal = false;
		/**
		 * 网站版本信息（自解释）
		 */
		String versionInfo = null;
		
		public boolean isEnableXreader() {
			return enableXreader;
		}
		public boolean isEnableLocal() {
			return enableLocal;
		}
		public String getVersionInfo() {
			return versionInfo;
		}
		@Override
		public ZStateLabel clone() throws CloneNotSupportedException {
			// Object.clone makes a shallow copy, so the clone shares the same versionInfo String,
			// which cannot change.
			return (ZStateLabel)super.clone();
		}
		@Override
		public boolean equals(Object o) {
			boolean ret = false;
			if(o != null && o instanceof ZStateLabel){
				ZStateLabel oo = (ZStateLabel)o;
				if(oo == this){
					ret = true;
				}else{
					// versionInfo matches when both references are the same, including both null,
					// or when the other's string equals this one. For example, "a" against null is
					// unequal either way round, because the check needs the other side to be
					// non-null.
					ret = 
					enableXreader==oo.enableXreader && 
					oo.enableLocal==enableLocal &&
					(oo.versionInfo==versionInfo || (oo.versionInfo!=null && oo.versionInfo.equals(versionInfo)));
				}
			}
			return ret;
		}
	}
	
	/**
	 * Each setter writes into the wrapped label itself, not a copy, and returns this for chaining.
	 * With a null label every setter does nothing, and zGet returns null.
	 */
	public class ZStateLabelSet{
		private final ZStateLabel mLabel;
		public ZStateLabelSet(ZStateLabel mLabel) {
			this.mLabel = mLabel;
		}
		public ZStateLabelSet setEnableXreader(boolean enableXreader) {
			if(mLabel != null){
				this.mLabel.enableXreader = enableXreader;
			}
			return this;
		}
		public ZStateLabelSet setEnableLocal(boolean enableLocal) {
			if(mLabel != null){
				this.mLabel.enableLocal = enableLocal;
			}
			return this;
		}
		public ZStateLabelSet setVersionInfo(String versionInfo) {
			if(mLabel != null){
				this.mLabel.versionInfo = versionInfo;
			}
			return this;
		}
		public ZStateLabel zGet() {
			return mLabel;
		}
	}
	
	/**
	 * zGetState reports one of these three phases.
	 */
	public static enum ZModuleInitState {
		
		ZMIS_RESOURCE_DECOMPRESS,
		
		ZMIS_RESOURCE_DOWNLOAD,
		
		ZMIS_LOGINING
		
	}
	
	void zSetPayValue(String json, Map<String, Object> obj);
	
	Object zGetPayValue(String json);
	
	ZPay_V3.OrderInfo[] zGetProducts();
	
	void zPayStart(ZPay_V3.OrderInfo openInfo);
	
	ZPay_V3.MMInfo zGetMMInfo();
	
	ZPayLog.ZPayActionSuccess[] zGetPayActionSuccess();
	
	void zPaySucces();
	
	void zPayCannel();
	
	public void zPaySuccesByMM(ZPay_V3.OrderInfo openInfo, String string);
	
	/**
	 * Unlike ZStateLabelSet there is no null check: wrapping null makes each setter throw
	 * NullPointerException.
	 */
	public static class ZResDownLoadSet{
		final ZResDownLoad m;
		public ZResDownLoadSet(ZResDownLoad m) {
			this.m = m;
		}
		public ZResDownLoad zGet() { return m; }
		public ZResDownLoadSet setState(int state) {
			m.state = state;
			return this;
		}
		public ZResDownLoadSet setSizeHasDown(long sizeHasDown) {
			m.sizeHasDown = sizeHasDown;
			return this;
		}
		public ZResDownLoadSet setSizeTotal(long sizeTotal) {
			m.sizeTotal = sizeTotal;
			return this;
		}
	}
	
	/**
	 * 资源下载信息
	 *
	 */
	public static class ZResDownLoad implements Cloneable,Serializable{
		private static final long serialVersionUID = -4906611826463983817L;
		/**
		 * The state codes start at 1, so a state of 0 is never one of them.
		 */
		public static final int ZSTATE_CONNECT = 1;
		public static final int ZSTATE_DOWNLOADING = 2;
		public static final int ZSTATE_ERR = 3;
		public static final int ZSTATE_COMPLETE = 4;
		
		/**
		 * A new instance starts connecting with both sizes 0. sizeTotal stays 0 until set, so a
		 * progress ratio must guard against dividing by zero; for example, 512 of 2048 bytes gives
		 * 25%.
		 */
		int 			state 		= ZSTATE_CONNECT;
		long 			sizeHasDown = 0;
		long			sizeTotal 	= 0;
		/**
		 * 获取当前状态:ZSTATE_CONNECT\ZSTATE_ERR\ZSTATE_DOWNLOADING\ZSTATE_COMPLETE
		 */
		public int getState() {
			return state;
		}
		/**
		 * 获取当前下载的字节数
		 */
		public long getSizeHasDown() {
			return sizeHasDown;
		}
		/**
		 * 获取需要总下载的字节数
		 */
		public long getSizeTotal() {
			return sizeTotal;
		}
		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
		@Override
		public boolean equals(Object o) {
			boolean ret = false;
			if(o!=null && o instanceof ZResDownLoad){
				ZResDownLoad oo = (ZResDownLoad)o;
				// All three fields must match, so two snapshots taken at different byte counts are
				// unequal.
				ret = oo.sizeHasDown == sizeHasDown && oo.sizeTotal == sizeTotal && oo.state == state;
			}
			return ret;
		}
	}
	
	/**
	 * 系统特征通知
	 */
	ZStateLabel zGetZStateLabel() ;
	
	/**
	 * 返回资源下载信息
	 * 	ZResDownLoad.getState() 获取当前状态ZResDownLoad.ZSTATE_ERR 、ZResDownLoad.ZSTATE_DOWNLOADING
	 *	 ZResDownLoad.getSizeHasDown()当前下载的字节数
	 *	 ZResDownLoad.getSizeTotal()需要总下载的字节数
	 */
	ZResDownLoad zGetZResDownLoad() ;
	
	/**
	 * 获取用户信息，想要让内部维护的用户对象发生变化，调用 {@link #zSetUpdateUserInfo()}
	 */
	ZUserInfo zGetUserInfo();
	
	/**
	 * 通知用户信息被更新
	 * @return 当且仅当，系统用户信息发生实质变化时，方法返回true。
	 */
	boolean zSetUpdateUserInfo();
	
	/**
	 * 返回用户消息
	 * {@link #zNewMessageCount()}
	 */
	zMessage_V1.zMessage[] zGetUserMessages();
	
	/**
	 * 有多少条消息，需要阅读
	 */
	int zNewMessageCount();
	
	/**
	 * 清空消息已阅读
	 */
	void zCleanNewMessage();
	
	/**
	 * 清空消息
	 */
	void zDeleteAllUserMessage();
	
	/**
	 * 立即发送消息
	 * @param message
	 */
	boolean zSendMessageImmediately(zMessage_V1.zMessage message);
	
	/**
	 * 获取当前系统运行状态
	 */
	ZModuleInitState zGetState();
	
	/**
	 * 登录信息
	 */
	zLogin.ZInfoActivity zGetZInfoActivity();
	
	/**
	 * 图书在本地
	 */
	boolean zOnLocalBook();

	/**
	 * The second overload adds an enable-or-disable flag for the same channel array.
	 */
	boolean zOnXReaderChannel(int[] channels);

	boolean zOnXReaderChannel(int[] channels, boolean enableOrDisable);
	
}
