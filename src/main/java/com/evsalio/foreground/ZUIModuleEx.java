/*
 * Adds sub-modules, each bound to a view id, and a cache of Serializable values keyed by view id;
 * key -1 holds the module's own value. On start or restart, the cache map is taken from the
 * ZModuleRemote found through the proxy, or created empty, and each class from zGetClassSubs is
 * instantiated and bound to the view with its id. Update, back, configuration and close events go
 * to the subs. On close, the map is handed back to the remote module so a later start can recover
 * it, and then both fields are cleared.
 */
package com.evsalio.foreground;

import android.content.res.Configuration;
import android.view.View;

import com.evsalio.common.ZModuleRemote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class ZUIModuleEx extends ZUIModule {

	private ZUIModuleExSub[] mSubs = null;
	private HashMap<Integer, Serializable> mCache = null;
	
	public ZUIModuleEx(ZUISystem zuiSystem) {
		super(zuiSystem);
	}
	
	/**
	 * Creates values lazily. A missing or null entry is built with the no-arg constructor that the
	 * first sub with a matching view id names, then stored and returned. The result is null before
	 * start, after close, when no sub matches, when the sub names no class, or when construction
	 * fails.
	 */
	public Serializable zGetCache(int viewID){
		Serializable ret = null;
		if(mCache!=null && mSubs!=null){
			synchronized (mCache) {
				ret = mCache.get(viewID);
				if(ret == null){
					for(ZUIModuleExSub sub:mSubs){
						if(viewID == sub.zGetViewId()){
							Class<? extends Serializable> classCache = sub.zGetClassCacheType();
							if(classCache!=null){
								try {
									ret = classCache.newInstance();
									mCache.put(viewID, ret);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							break;
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Does nothing when no map exists, which is before start and after close, so values set then
	 * are lost.
	 */
	public void zSetCache(int viewID,Serializable cache){
		if(mCache!=null){
			synchronized (mCache) {
				mCache.put(viewID, cache);
			}
		}
	}
	
	/**
	 * 该缓存仅仅对于 模块 ZUIModuleEx 有效
	 * @param cache
	 */
	protected void zSetCache(Serializable cache){
		zSetCache(-1, cache);
	}
	
	/**
	 * Same lazy creation under key -1, but it uses this module's own zGetClassCacheType and does
	 * not need any subs.
	 */
	protected Serializable zGetCache(){
		if(mCache == null){
			return null;
		}else{
			synchronized (mCache) {
				Serializable ret = mCache.get(-1);
				if(ret == null){
					Class<? extends Serializable> classCache = zGetClassCacheType();
					if(classCache!=null){
						try {
							ret = classCache.newInstance();
							mCache.put(-1, ret);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return ret;
			}
		}
	}
	
	protected abstract Class<? extends ZUIModuleExSub>[] zGetClassSubs() ;

	protected abstract Class<? extends ZModuleRemote> zGetClassModuleRemote();
	
	protected abstract Class<? extends Serializable> zGetClassCacheType();
	
	@Override
	protected void zOnStart(View view) {
		//获取缓存
		Class<? extends ZModuleRemote> klass = zGetClassModuleRemote();
		if(klass != null){
			ZModuleRemote module = zProxy().zLookup(klass);
			if(module!=null){
				// The remote module's cache must be a HashMap, or this cast throws
				// ClassCastException.
				mCache = (HashMap<Integer,Serializable>)module.zGetCache();
			}
		}
		if(mCache == null){
			mCache = new HashMap<Integer, Serializable>();
		}
		
		Class<? extends ZUIModuleExSub>[] klasses = zGetClassSubs();
		if(klasses!=null && klasses.length>0){
			ArrayList<ZUIModuleExSub> subs = new ArrayList<ZUIModuleExSub>();
			for(Class<? extends ZUIModuleExSub> klazz:klasses){
				try {
					// Each sub class needs an accessible no-arg constructor. A class that fails to
					// instantiate is printed and skipped, so mSubs can be shorter than the class
					// array.
					ZUIModuleExSub sub = klazz.newInstance();
					subs.add(sub);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mSubs = subs.toArray(new ZUIModuleExSub[subs.size()]);
			if(mSubs!=null){
				for(ZUIModuleExSub sub:mSubs){
					int id = sub.zGetViewId();
					// If the id is not in the current layout, the sub starts with a null view, so
					// its zGetView and zGetSubView return null.
					View v = zGetActivity().findViewById(id);
					sub.zOnStart(this,v);
				}
			}
		}
	}
	
	@Override
	public void zOnRestart(View view) {
		super.zOnRestart(view);
		//获取缓存
		Class<? extends ZModuleRemote> klass = zGetClassModuleRemote();
		if(klass != null){
			ZModuleRemote module = zProxy().zLookup(klass);
			if(module!=null){
				mCache = (HashMap<Integer,Serializable>)module.zGetCache();
			}
		}
		if(mCache == null){
			mCache = new HashMap<Integer, Serializable>();
		}
		
		Class<? extends ZUIModuleExSub>[] klasses = zGetClassSubs();
		if(klasses!=null && klasses.length>0){
			ArrayList<ZUIModuleExSub> subs = new ArrayList<ZUIModuleExSub>();
			for(Class<? extends ZUIModuleExSub> klazz:klasses){
				try {
					ZUIModuleExSub sub = klazz.newInstance();
					subs.add(sub);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mSubs = subs.toArray(new ZUIModuleExSub[subs.size()]);
			if(mSubs!=null){
				for(ZUIModuleExSub sub:mSubs){
					int id = sub.zGetViewId();
					View v = zGetActivity().findViewById(id);
					sub.zOnReStart(this,v);
				}
			}
		}
	}
	@Override
	public void zOnUpdateUI() {
		if(mSubs!=null){
			for(ZUIModuleExSub sub:mSubs){
				sub.zOnUpdateUI();
			}
		}
	}
	@Override
	public boolean zOnBackPressed() {
		if(mSubs!=null){
			for(ZUIModuleExSub sub:mSubs){
				View view = sub.zGetView();
				// Only subs whose view is VISIBLE get the back event, in array order, and the
				// first one that returns true ends the walk.
				if(view!=null && view.getVisibility()==View.VISIBLE){
					boolean consume = sub.zOnBackPressed();
					if(consume){return true;}
				}
			}
		}
		return super.zOnBackPressed();
	}
	@Override
	public void zOnClose() {
		if(mSubs!=null){
			for(ZUIModuleExSub sub:mSubs){
				// Subs close before the cache is saved, so a value a sub stores while closing is
				// still in the handed-back map.
				sub.zOnClose();
			}
		}
		
		if(mCache!= null){
			Class<? extends ZModuleRemote> klass = zGetClassModuleRemote();
			if(klass!=null){
				ZModuleRemote module = zProxy().zLookup(klass);
				if(module!=null){
					synchronized (mCache) {
						try {
							// The same map object is passed to the remote module, and this
							// instance then drops its own reference.
							module.zSetCache(mCache);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		// After this, cache, sub and sub-view lookups return null until the next start.
		mSubs = null;
		mCache = null;
	}
	
	public <T extends ZUIModuleExSub> T zGetZUIModuleExSub(Class<T> klass){
		if(mSubs != null){
			for(ZUIModuleExSub sub:mSubs){
				// The class must match exactly, so a subclass of klass is not found.
				if(sub.getClass().equals(klass)){
					return (T)sub;
				}
			}
		}
		return null;
	}
	
	
	protected View zGetSubView(Class<? extends ZUIModuleExSub> klass){
		View ret = null;
		if(klass == null){
			
		}else if(mSubs==null||mSubs.length<=0){
			
		}else{
			for(ZUIModuleExSub sub:mSubs){
				if(klass.equals(sub.getClass())){
					ret = sub.zGetView();
					break;
				}
			}
		}
		return ret;
	}
	
	@Override
	public void zOnConfigurationChanged(Configuration newConfig) {
		super.zOnConfigurationChanged(newConfig);
		if(mSubs != null){
			for(ZUIModuleExSub sub : mSubs){
				sub.zOnConfigurationChanged(newConfig);
			}
		}
	}
	
	
}
