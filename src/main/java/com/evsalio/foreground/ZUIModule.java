/*
 * Base for a screen module tied to a ZUISystem, which supplies the activity and the proxy. The
 * public zOnStart() finds the view with id R.id.zui and passes it to the subclass's
 * zOnStart(View). After that, the subclass receives update, back, configuration, restart and close
 * callbacks. A string-keyed attribute map holds the view-cache flag.
 */
package com.evsalio.foreground;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import com.zallavik.ZProxy;
import com.evsalio.activity.z6.R;

import java.util.HashMap;
import java.util.Map;

public abstract class ZUIModule{
	
	private final ZUISystem mZUISystem;
	private final Map<String, Object> mMapAttr = new HashMap<String, Object>();
	private static final String ZUIMODE_VIEW = "VIEW_MODE";
	
	public ZUIModule(ZUISystem zuiSystem) {
		this.mZUISystem = zuiSystem;
	}
	
	public ZUISystem zGetUISystem(){
		return mZUISystem;
	}
	
	/**
	 * ZUIModule 必须保证拥有一个View
	 */
	protected View zGetView(){
		// The view is looked up in the activity on every call, so the result is null whenever the
		// current layout has no R.id.zui.
		return mZUISystem.zGetActivity().findViewById(R.id.zui);
	}
	
	public Activity zGetActivity(){
		return mZUISystem.zGetActivity();
	}
	
	public ZProxy zProxy(){
		return mZUISystem.zGetProxy();
	}
	
	/**
	 * 一旦调用，ZUIModule 便开始初始化自己，包括调用 zGetView，调用 zOnStart 传入返回结果
	 */
	public void zOnStart(){
		this.zOnStart(zGetView());
	}
	
	/**
	 * @param view zGetView 的返回结果
	 */
	protected abstract void zOnStart(View view);
	
	public abstract void zOnUpdateUI();
	
	/**
	 * 当调用结束时返回true模块认为此事件已经被消费
	 * @return true 只调用父类方法
	 */
	public boolean zOnBackPressed(){
		return false;
	}
	
	public abstract int zGetViewResourceId();
	
	public void zOnConfigurationChanged(Configuration newConfig) {}
	
	/**
	 * 本方法在模块关闭前最后一个调用
	 */
	public abstract void zOnClose();
	
	public void zSetViewCache(boolean mode){
		mMapAttr.put(ZUIMODE_VIEW, mode);
	}

	/**
	 * Returns false when zSetViewCache was never called; otherwise it returns the last flag
	 * stored.
	 */
	boolean zIsViewCache(){
		try {
			if(mMapAttr.containsKey(ZUIMODE_VIEW)){
				return (Boolean)mMapAttr.get(ZUIMODE_VIEW);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 通知Module 重新启动
	 * @param view 
	 */
	public void zOnRestart(View view) {
		
	}
	
}
