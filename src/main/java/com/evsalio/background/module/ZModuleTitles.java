/*
 * Serves the home page's title advertisement through the MyService proxy, along with a cache
 * object the caller can store there. The module keeps no advertisement data itself. Each call
 * reads it from the init module held by the same state.
 */
package com.evsalio.background.module;

import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteTitles;
import com.caldara.zpackage.advertisement.v2.ZAdv;
import com.caldara.zpackage.advertisement.v2.ZAdvT;

import java.io.Serializable;

/**
 * 主页 标题广告。
 * 
 */
public class ZModuleTitles extends ZModule {
	/** 本模块的公开服务接口 */
	private final MyService mMyService = new MyService();

	public ZModuleTitles(ZState state) throws ZBackException {
		super(state);
	}

	@Override
	public ZUnicastRemoteObject zGetProxyService() {
		return mMyService;
	}

	
	@Override
	public ZDeclare.ZEnumModule zGetType() {
		return ZDeclare.ZEnumModule.ZMODULE_TITLES;
	}

	/**
	 * The start and close overrides only call the base class, so this module opens and releases no
	 * resources of its own.
	 */
	@Override
	public void zOnStart() throws ZBackException {
		super.zOnStart();
	}
	
	@Override
	public void zOnClose() {
		super.zOnClose();
	}
	

	/**
	 * 数据的代理访问类。
	 * 
	 */
	class MyService extends ZUnicastRemoteObject implements ZRemoteTitles {
		/** APP接口访问的缓冲对象 */
		private volatile Serializable mCache = null;

		/**
		 * 获取当前关联对象
		 */
		@Override
		public Serializable zGetCache() {
			return mCache;
		}

		/**
		 * 设置当前关联对象
		 */
		@Override
		public void zSetCache(Serializable args) {
			mCache = args;
		}
		
		@Override
		public ZAdvT zGetTitlesAdvT() {
			// The init module is looked up on every call, so the result follows whatever ZAdv it
			// holds at that moment; a missing module or a missing ad gives null.
			ZModuleInit mi = zGetState().zGetModule(ZModuleInit.class);
			if(null != mi){
				ZAdv adv =mi.zGetAdv();
				if(null !=  adv){
					return adv.zGetTitle();
				}
			}
			return null;
		}
	}

}
