/*
 * Runs the view half of a plug model and keeps it in step with the controller side, which it
 * reaches only through serialized calls. zCreateInterface builds a dynamic proxy that packs each
 * call into ZPlugModelInvoke bytes and hands them to the event's zInvokeFromController. Serialized
 * replies are read back with the plug's class loader. zUpdateUI asks the controller which model
 * URL is current, destroys a view that no longer matches, creates and starts a new one, and
 * reports view changes through zOnNewPlugView.
 */
package com.zz.plug.model;

import android.view.View;

import com.dravono.ZLog;
import com.zz.plug.ZPlugSystem;
import com.caldara.terminal.io.ZHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import zz.ZF;
import zz.ZNone;
import zz.ZOption;
import zz.ZSome;
import zz.collection.ZArray;
import zz.plug.ZPlugApp;
import zz.plug.ZPlugContext;
import zz.plug.module.ZPlugModel;
import zz.plug.module.ZPlugModelView;
import zz.plug.module.ZzInterfaceForPlugModel;

public class ZManagerModelView {

	private final String tag;
	private final ZEvent mEvent;
	private final ZPlugSystem plugSystem;
	private final ZHandler handler;
	/**
	 * The view currently shown; each refresh compares its url with the controller's current URL.
	 */
	private ZModelView modelV = null;
	
	public static interface ZEvent {
		public void zOnNewPlugView(final View view);
		
		public ZOption<byte[]> zInvokeFromController(final byte[] invoke);
	}
	

	public ZManagerModelView(final String tag, final ZPlugSystem plugSystem, final ZEvent event) {
		this.tag = tag;
		this.mEvent = event;
		this.plugSystem = plugSystem;
		this.handler = new ZHandler();
	}
	
	public String getTag() {
		return tag;
	}
	
	/**
	 * Wraps one plug view instance and is injected into it, giving the plug a way to reach
	 * controller-side interfaces and to finish itself.
	 */
	class ZModelView implements ZzInterfaceForPlugModel.ZIPlugModelView {
		final ZPlugModelUrl url;
		final ZPlugModel plugModel;
		final ZPlugModelView modelView;
		
		/**
		 * Uses the same lookup as the controller side but also accepts a null URL before falling
		 * back to the plug-app class. The view class comes from the second element of the model's
		 * class pair, and the first ZPlugModelField field in each class of its chain receives this
		 * wrapper.
		 */
		ZModelView(final ZPlugModelUrl url) throws Exception {
			this.url = url;
			ZPlugModel pm = null;
			if(url.url != null && url.url.length() > 0) {
				pm = (ZPlugModel) plugSystem.at(url.url, url.maps).get();
			} else {
				final ZPlugApp plugApp = plugSystem.zGetPlugApps().find(new ZF<ZPlugApp, Boolean>() {
					@Override
					public Boolean f(final ZPlugApp v) {
						return v.getClass().getName().equals(url.plugAppClass);
					}
				}).getOrElse(null);
				if(plugApp != null) {
					pm = plugApp.getModel();
				}
			}
			
            if(pm == null) throw new Exception();
            
            plugModel = pm;

            final Class<? extends ZPlugModelView> viewClass = plugModel.zGetModelClass()._2;
            modelView = viewClass.newInstance();
            Class<?> cls = viewClass;
            while(! cls.equals(Object.class)) {
                final Field[] fs = cls.getDeclaredFields();
                final Field f = new ZArray<Field>(fs).find(new ZF<Field, Boolean>() {
                    @Override
                    public Boolean f(Field o) {
                        return o.getAnnotation(ZzInterfaceForPlugModel.ZPlugModelField.class) != null;
                    }
                }).getOrElse(null);
                if(f != null) {
                    f.setAccessible(true);
                    f.set(modelView, this);
                }
                cls = cls.getSuperclass();
            }
		}
		
		/**
		 * Any interface the plug requests is served by a proxy that forwards its calls to the
		 * controller side.
		 */
		@Override
		public <T> T zGetInterface(Class<T> cls) {
			return zCreateInterface(cls);
		}
		
		/**
		 * The finish call is posted through the handler rather than run inline, so it runs after
		 * the current callback returns.
		 */
		@Override
		public void zFinish() {
			handler.handler.post(new Runnable() {

				@Override
				public void run() {
					zCreateInterface(ZIModel.class).zFinish();
				}
			});
		}
	}

	/**
	 * Returns true for any non-null plug app, even if the forwarded open call failed.
	 */
	public boolean zOnPlugModelRequest(final ZPlugApp plugApp, final Map<String, Object> maps) {
		boolean b = false;
		if(plugApp == null) {
		} else {
			try {
				zCreateInterface(ZIModel.class).zOpenModelByPlugApp(plugApp.getClass().getName(), maps);
			} catch (Exception e) {
				e.printStackTrace();
			}
			b = true;
		}
		return b;
	}

	/**
	 * Parses the query into string pairs before asking the controller to open the URL. For
	 * example, "p?a=1&b=&c=2=3" yields a=1 and c=2: a pair with no value is skipped, and only the
	 * first two parts of a split are kept. Always returns true.
	 */
	public boolean zOnPlugModelRequest(final String url) {
		try {
			final Map<String, Object> maps = new HashMap<String, Object>();
			if(url.contains("?")) {
				try {
					final String query = url.substring(url.indexOf('?') + 1);
					final String[] pairs = query.split("&");
					for(final String s : pairs) {
						final String[] kv = s.split("=");
						if(kv.length > 1) {
							maps.put(kv[0], kv[1]);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			zCreateInterface(ZIModel.class).zOpenModel(url, maps);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Destroys the local view only; the controller side is not told.
	 */
	public void zClose() {
		if(modelV != null) {
			try {
				modelV.modelView.zOnDestroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
			modelV = null;
		}
	}

	/**
	 * Finishes the controller-side model, then refreshes so the null URL tears the view down.
	 */
	public void zFinishView() {
		zCreateInterface(ZIModel.class).zFinish();
		zUpdateUI();
	}
	
	public void zUpdateUI() {
		final ZIModel iModel = zCreateInterface(ZIModel.class);
		final ZPlugModelUrl url = iModel.zPlugModelUrl();
		
		ZOption<View> newView = new ZNone<View>();
		
		// A Some holding null tells the listener to remove the old view; None means the shown view
		// did not change.
		if(url == null && modelV != null) {
			modelV.modelView.zOnDestroy();
			modelV = null;
			newView = new ZSome<View>(null);
		} else if(url != null && modelV != null && ! url.equals(modelV.url)) {
			// This branch runs when ZPlugModelUrl.equals says the controller has switched models.
			modelV.modelView.zOnDestroy();
			modelV = null;
			newView = new ZSome<View>(null);
		}
		
		// If construction fails, modelV stays null and any null view set above is what gets
		// reported. If zOnStart or zView throws, modelV is kept but no new view is reported.
		if(url != null && modelV == null) {
			ZModelView mv = null;
			try {
				mv = new ZModelView(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(mv == null) {
			} else {
				modelV = mv;
				try {
					ZPlugContext context = null;
					if(url.url.length() <= 0) {
						context = plugSystem.zGetPlugContextByPlugAppClass(url.plugAppClass);
					} else {
						context = plugSystem.zGetPlugContext(url.url);
					}
					mv.modelView.zOnStart(context, mv.url.maps);
					newView = new ZSome<View>(mv.modelView.zView());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Each refresh ends by calling zOnUpdateUI on whichever view is current, new or old.
		if(modelV != null) {
			try {
				modelV.modelView.zOnUpdateUI();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(newView.isDefined()) {
			mEvent.zOnNewPlugView(newView.get());
		}
	}
	public View zGetView() {
		View view = null;
		if(modelV != null) {
			try {
				view = modelV.modelView.zView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return view;
	}

    public boolean zBackPressed() {
        if(modelV != null) {
			try {
				return modelV.modelView.zOnBackPressed();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return false;
    }
	
	/**
	 * Each proxy call becomes a serialized request. If the reply is missing, empty or holds null
	 * bytes, the method returns null. Replies are read with the current view's class loader when a
	 * view exists, so classes defined by the plug can be resolved.
	 */
	private <T> T zCreateInterface(Class<T> cls) {
		return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class[] { cls }, new InvocationHandler() {
			@Override
			public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
				Object o = null;
				final ZPlugModelInvoke pi = new ZPlugModelInvoke(method.getDeclaringClass().getName(), method.getName(), method.getParameterTypes(), args);
				ZOption<byte[]> r = new ZNone<byte[]>();
				try {
					r = mEvent.zInvokeFromController(pi.asBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(r == null || r.isEmpty()) {
					ZLog.warn("call warn " + pi);
				} else {
					final byte[] bytes = r.get();
					if(bytes != null) {
						try {
							final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
							final ObjectInputStream ois = modelV != null && modelV.modelView != null ? 
									new ZPlugObjectInputStream(modelV.modelView.getClass().getClassLoader(), bis) : new ObjectInputStream(bis);
							try {
								o = ois.readObject();
							} catch (Exception e) {
								e.printStackTrace();
							}
							ois.close();
							bis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return o;
			}
		});
	}
	
	/**
	 * Resolves classes through the given loader without initializing them, and falls back to the
	 * default resolution when that fails.
	 */
	static class ZPlugObjectInputStream extends ObjectInputStream {
	
		private final ClassLoader classLoader;
       
		public ZPlugObjectInputStream(final ClassLoader classLoader, final InputStream input) throws IOException {
			super(input);
			this.classLoader = classLoader;
		}
	   
	   @Override
	   protected Class<?> resolveClass(ObjectStreamClass osClass) throws IOException, ClassNotFoundException
	   {
		   Class c;
		   try {
			   c = Class.forName(osClass.getName(), false, classLoader);
		   } catch (final Exception e) {
		   	c = super.resolveClass(osClass);
		   }
		   return c;
	   }
	}
}
