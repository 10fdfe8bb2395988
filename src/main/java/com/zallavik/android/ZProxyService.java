/*
 * Keeps one process-wide ZProxyService: the first zCreate with a non-null name and ZComm builds
 * it, later calls return that instance whatever they pass, and zClose only drops the reference so
 * the next zCreate builds a new one.
 */
package com.zallavik.android;

import com.zallavik.ZComm;
import com.zallavik.ZProxy;

/**
 * 此类的创建，和P0的状态有关系
 *  此类的Name 的设计，可以使用私有约定方式
 * 
 *
 */
public class ZProxyService extends ZProxy {

	private static volatile ZProxyService mZProxyService = null;

	private ZProxyService(final String mySpecificName, final ZComm comm) {
		super(mySpecificName,comm);
	}

	/**
	 * 
	 * @param mySpecificName 应用程序单独写的。
	 * @return 可能返回空
	 */
	public static ZProxy zCreate(final String mySpecificName, final ZComm comm) {
		if (mZProxyService == null) {
			if (mySpecificName != null && comm != null) {
				//如果不同名还是可以的
				mZProxyService = new ZProxyService(mySpecificName, comm);
			}
		}
		return mZProxyService;
	}
	
	public static ZProxy zGet() {
		return mZProxyService;
	}
	
	public static void zClose() {
		mZProxyService = null;
	}
}
