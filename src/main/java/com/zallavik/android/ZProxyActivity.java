/*
 * Holds one process-wide ZProxy for the activity side, built only after ZCommFromActivity reports
 * the service connection. zCreate starts the binding and stores the ready callback. ZONConnected
 * then creates the proxy, connects it using ZXReaderService_z6's simple class name, and hands it
 * to the callback. zClose disconnects that name, releases the binding and clears all static state
 * so zCreate can start again.
 */
package com.zallavik.android;

import android.content.Context;

import com.zallavik.ZComm;
import com.zallavik.ZProxy;
import com.evsalio.service.ZXReaderService_z6;

/**
 * 此类的创建，和P0的状态有关系
 * 此类将P1 通信方式做了一些定制，当成配置文件。只支持一个对象。
 * 需要把通信接口放在Service 里。如果有多个通信，需要重新写一个 ZProxyActivity
 * 
 *
 */
public class ZProxyActivity extends ZProxy {

	public interface ZOnProxyActivityReady {
		public void  zOnProxyActivityReady(ZProxy proxy);
	}
	
	private static volatile ZProxy mZProxy = null;
	private static volatile ZCommFromActivity mZCommFromActivity = null;
	private static volatile ZOnProxyActivityReady mZOnProxyActivityReady = null;

	public ZProxyActivity(final String myname, final ZComm comm) {
		super(myname,comm);
	}

	/**
	 * 首先获取ZCommFromActivity. 再获取  ZProxyActivity
	 * @param mySpecificName 应用程序单独写的，一般用于Communication 创建的时候
	 * @param context 应用程序的上下文
	 * @param action <action android:name="com.Demo" /> 
	 * @param onReady 代理获取准备完成时
	 * @return 可能返回空
	 */
	public static ZProxy zCreate(final String mySpecificName, final Context context,
			final String action, ZOnProxyActivityReady onReady) {
		if (mZCommFromActivity == null) {
			if (mySpecificName != null && context != null && action != null) {
				//如果不同名还是可以的
				mZCommFromActivity = new ZCommFromActivity(mySpecificName, context, action, new ZONConnected());
				mZOnProxyActivityReady = onReady;
			}
		}
		// Usually null on the first call, since the proxy appears only after the binding
		// completes; while the communication object exists, later calls return the current proxy
		// and ignore their arguments.
		return mZProxy;
	}
	
	public static ZProxy zGet() {
		return mZProxy;
	}
	
	public static void zClose() {
		if (mZProxy != null) {
			mZProxy.zUnConnet(ZXReaderService_z6.class.getSimpleName());
		}
		if (mZCommFromActivity != null) {
			mZCommFromActivity.ZBindServiceRelease();
			mZCommFromActivity = null;
		}
		mZOnProxyActivityReady = null;
		mZProxy = null;
	}
	
	static class ZONConnected implements ZCommFromActivity.ZCommFromActivityOnConnected {

		@Override
		public void zCommOnConnected() {
			if (mZCommFromActivity != null) {
				mZProxy = new ZProxyActivity(mZCommFromActivity.zGetName(),mZCommFromActivity);
				mZProxy.zConnet(ZXReaderService_z6.class.getSimpleName());
				
				if (mZOnProxyActivityReady != null) {
					mZOnProxyActivityReady.zOnProxyActivityReady(mZProxy);
					// Cleared so the ready callback fires at most once per zCreate.
					mZOnProxyActivityReady = null;
				}
			}
		}
		
	}
	



}
