package com.caldara.zpackage.base;

import android.content.Context;

/**
 * 
 * 在处理过程中数据通信站点的抽象类
 * 
 * 
 */
public class zCommStation {
	private Context mContext = null; // Android的框架主程序
	protected ZPackage mPackage = null; // 用于指定请求包+响应包

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            android程序框架
	 * @param pack
	 *            请求包+响应包
	 */
	public zCommStation(final Context context, ZPackage pack) {
		mContext = context;
		mPackage = pack;
		zComm.zAddStation(this);
	}

	/**
	 * android程序框架
	 * 
	 * @return 返回android程序框架
	 */
	public Context zGetContext() {
		return mContext;
	}

	/**
	 * 取消此次通讯
	 */
	public void zRelease() {
		zComm.zDelStation(this);
	}

	public ZPackage zGetPackage() {
		return mPackage;
	}

	/**
	 * 发送命令，命令需要继自事先设定好的请求+响应连接包
	 */
	public int zSendPackage() {
		return zComm.SendMsg(this);
	}

	/**
	 * 返回结果的回调函数，当请求包有返回结束时，一定/最终会调用此函数， 通过响应包的结果更新到UI或其它操作。
	 * 
	 * @param PackageID
	 *            包ID
	 * @param ErrId
	 *            错误ID
	 */
	protected void OnCallBack(final int PackageID, final int ErrId) {
	}

	/**
	 * 回调函数，用于识别其它相同包名的请求包，如果打开了识别，该站点和该相同包名站点
	 * 的请求包会合并为一个，请求包返回时，会回调本站点和合并站点的OnCallBack函数
	 * 
	 * @param PackageID
	 *            包ID
	 * @param PackageName
	 *            请求包的包名
	 * @return 如果合并，返回true；反之false
	 */
	public boolean OnSendMsg(final int PackageID, final String PackageName) {
		return false;
	}
}
