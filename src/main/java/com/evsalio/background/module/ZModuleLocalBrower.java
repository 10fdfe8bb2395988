/*
 * Holds the local book browser's state: the current directory and a cache object, both exposed
 * through the MyService proxy. The module has no start or close logic of its own. The proxy only
 * stores and returns values: mDir is whatever zSetCurrDir last received (null at first),
 * unchecked.
 */
package com.evsalio.background.module;

import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteLocalBrower;

import java.io.File;
import java.io.Serializable;

/**
 * 本地书籍--浏览
 * 
 */
public class ZModuleLocalBrower extends ZModule {
	/** 本模块的公开服务接口 */
	private final MyService mMyService = new MyService();

	public ZModuleLocalBrower(ZState state) throws ZBackException {
		super(state);
	}

	@Override
	public ZUnicastRemoteObject zGetProxyService() {
		return mMyService;
	}


	@Override
	public ZDeclare.ZEnumModule zGetType() {
		return ZDeclare.ZEnumModule.ZMODULE_LOCAL_BROWER;
	}

	/**
	 * 数据的代理访问类。
	 * 
	 */
	class MyService extends ZUnicastRemoteObject implements ZRemoteLocalBrower{

		@Override
		public Serializable zGetCache() {
			return mCache;
		}

		@Override
		public void zSetCache(Serializable args) {
			mCache = args;
		}
		/** 目录缓冲 */
		private volatile Serializable mCache = null;
		/** 当前目录 */
		private File mDir = null;
		@Override
		public File zGetCurrDir() {
			return mDir;
		}

		@Override
		public void zSetCurrDir(File curr) {
			mDir=curr;
		}
		
	}
}
