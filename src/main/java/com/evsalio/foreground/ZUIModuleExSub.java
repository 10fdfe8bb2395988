/*
 * A piece of a ZUIModuleEx bound to one view id. The parent calls the public zOnStart or
 * zOnReStart, which record the parent and view and then call the protected hook, printing any
 * Exception it throws. zSetCache and zGetCache use the parent's cache under this sub's view id, so
 * they throw NullPointerException before the sub has been started.
 */
package com.evsalio.foreground;

import android.content.res.Configuration;
import android.view.View;

import java.io.Serializable;

public abstract class ZUIModuleExSub {

	private View mView = null;
	private ZUIModuleEx mZUIModuleEx = null;
	
	protected abstract void zOnStart(View view);
	public abstract int zGetViewId();
	public abstract void zOnUpdateUI();
	public abstract Class<? extends Serializable> zGetClassCacheType();
	
	public View zGetView(){
		return mView;
	}
	public ZUIModuleEx zGetParent(){
		return this.mZUIModuleEx;
	}
	
	public View zGetSubView(int subId) {
		return mView==null?null:mView.findViewById(subId); 
	}
	
	public void zOnStart(ZUIModuleEx parent,View view){
		this.mZUIModuleEx = parent;
		this.mView = view;
		try {
			this.zOnStart(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void zOnReStart(ZUIModuleEx parent,View view){
		this.mZUIModuleEx = parent;
		this.mView = view;
		try {
			this.zOnReStart(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void zOnClose(){
		// Only the view is released; the parent reference stays, so cache calls still reach it.
		this.mView = null;
	}
	
	public boolean zOnBackPressed(){ return false; }
	
	protected void zSetCache(Serializable cache){
		mZUIModuleEx.zSetCache(zGetViewId(), cache);
	}
	
	protected Serializable zGetCache(){
		return mZUIModuleEx.zGetCache(zGetViewId());
	}

	public void zOnConfigurationChanged(Configuration newConfig) {}
	protected void zOnReStart(View view) {}
}
