/*
 * Holds at most one running plug model controller: it opens it by URL or plug-app class, starts
 * and destroys it, and answers serialized method calls from the view side. Calls arrive as bytes
 * through zManagerModelInterface and are tried first against this manager, then against the
 * current model controller, and the result is serialized back. The inner ZModelController is
 * injected into the plug's controller object, which uses it to request UI refreshes, finishing,
 * and foreground service state with a notification. UI refresh events run asynchronously on a
 * thread pool that zClose shuts down.
 */
package com.zz.plug.model;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.home.ui.ZHomeActivity;
import com.evsalio.activity.z6.R;
import com.zz.plug.ZPlugSystem;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zz.ZF;
import zz.ZNone;
import zz.ZOption;
import zz.ZSome;
import zz.collection.ZArray;
import zz.plug.ZPlugApp;
import zz.plug.ZPlugContext;
import zz.plug.module.ZPlugModel;
import zz.plug.module.ZPlugModelController;
import zz.plug.module.ZzInterfaceForPlugModel;

public class ZManagerModelController implements ZManagerModelInterface, ZIModel {

	private final String tag;
	private final ZEvent mEvent;
	private final ZPlugSystem plugSystem;
    /**
     * The one active model. zOpenModel replaces it, zFinish and zClose clear it, and zPlugModelUrl
     * reads it to tell the view side what to show.
     */
    private ZModelController modelC = null;
	/**
	 * This pool is used only by ZEventProxy, so zUpdateUI calls return at once instead of running
	 * the listener on the caller's thread.
	 */
	private final ExecutorService executorUpdate = Executors.newCachedThreadPool();
	
	public static interface ZEvent {
		public void zUpdateUI();
	}

	/**
	 * Wraps the caller's listener so that each refresh runs on executorUpdate and any exception it
	 * throws is printed rather than propagated.
	 */
	class ZEventProxy implements ZEvent {
		
		final ZEvent event;
		
		ZEventProxy(final ZEvent event) {
			this.event = event;
		}

		@Override
		public void zUpdateUI() {
			executorUpdate.execute(new Runnable() {
				@Override
				public void run() {
					try {
						event.zUpdateUI();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

    /**
     * Per-model bridge handed to the plug's controller object. It owns the resolved plug model,
     * the instantiated controller, and the foreground notification state for that model.
     */
    class ZModelController implements ZzInterfaceForPlugModel.ZIPlugModelController {
        final ZPlugModelUrl url;
        final ZPlugModel plugModel;
        final ZPlugModelController modelController;

        /**
         * Records the last foreground request, so a repeated call with the same value does nothing
         * and returns false.
         */
        private boolean mIsForeground = false;
        private ZModelServiceRemoteView mZModelServiceRemoteView = null;
        
        /**
         * Resolves the plug model from a non-empty URL through plugSystem.at, or else finds the
         * loaded plug app whose class name equals plugAppClass. It throws when neither yields a
         * model, so zOpenModel can abandon the request.
         */
        private ZModelController(final ZPlugModelUrl url) throws Exception {
            this.url = url;
            ZPlugModel pm = null;
            if(url.url.length() > 0) {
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

            // Instantiates the model's controller class with its no-argument constructor. It then
            // walks the class chain up to Object and, in each class, sets the first field
            // annotated ZPlugModelField to this bridge, so plug code can call back without a
            // constructor argument.
            final Class<? extends ZPlugModelController> controllerClass = plugModel.zGetModelClass()._1;
            modelController = controllerClass.newInstance();
            Class<?> cls = controllerClass;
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
                    f.set(modelController, this);
                }
                cls = cls.getSuperclass();
            }
        }

        @Override
        public void zUpdateUI() {
            try {
                // Goes through the proxied event, so the refresh is queued on the pool; any
                // failure is silently ignored.
                mEvent.zUpdateUI();
            } catch (Exception e) {
            }
        }

        @Override
        public void zFinish() {
            ZManagerModelController.this.zFinish();
        }
        
        /**
         * Acts only when the plug system context is a Service and the requested state differs from
         * the current one. Returns true only when the start or stop call completed without an
         * exception.
         */
        @Override
        public boolean zSetForeground(final boolean isForeground) {
            boolean ret = false;
            Context context = plugSystem.getContext();
            if(context != null && context instanceof Service) {
                Service service = (Service)context;
                if(isForeground != mIsForeground) {
                    mIsForeground = isForeground;
                    if(isForeground) {
                        try {
                            Intent notificationIntent = new Intent(service, ZHomeActivity.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(service, 0,
                                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                            // The bridge's identity hash serves as the notification id, so each
                            // model controller gets its own id, which the remote view also
                            // receives.
                            int id = this.hashCode();
                            // On API 16 and above, the notification with custom content and big
                            // views is used; older devices get the plain builder notification.
                            service.startForeground(id, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? getNotificationApi16(service, pendingIntent, id)
                                    : getNotification(service, pendingIntent));
                            ret = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // Stopping with true also removes the notification, so the remote view
                            // tied to it is closed and dropped.
                            service.stopForeground(true);
                            if(mZModelServiceRemoteView != null) {
                            	mZModelServiceRemoteView.zClose();
                                mZModelServiceRemoteView = null;
                            }
                            ret = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return ret;
        }

        /**
         * Forwards action arguments to the current remote view. The call is ignored when no remote
         * view has been built, for example before a foreground start or below API 16.
         */
        @Override
        public void zSetNotificationArgs(Map<String, Object> args) {
            try {
                if(mZModelServiceRemoteView != null) {
                    mZModelServiceRemoteView.zAddAction(args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }		
        
        /**the low api setting of notification*/
        private Notification getNotification(final Context context, final PendingIntent pendingIntent) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle(context.getText(R.string.Main_menu_title));
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentIntent(pendingIntent);
            return builder.getNotification();
        }

        /**the high api setting of notification, such as remote view*/
        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private Notification getNotificationApi16(final Context context, final PendingIntent pendingIntent, final int notificationId) {
            Notification notification = new NotificationCompat.Builder(context).build();
            notification.icon = R.drawable.icon;
            notification.contentIntent = pendingIntent;
            // Sets the timestamp ten days ahead: 10 * 24 * 60 * 60 * 1000L = 864,000,000 ms,
            // computed in long arithmetic.
            notification.when = System.currentTimeMillis() + 10 * 24 * 60 * 60 * 1000L;
            notification.priority = Notification.PRIORITY_HIGH;
            // FLAG_NO_CLEAR stops the user from dismissing the notification while the service is
            // in the foreground.
            notification.flags = Notification.FLAG_NO_CLEAR;
            ZModelServiceRemoteView remoteView = new ZModelServiceRemoteView(context, notificationId, notification);
            notification.bigContentView = remoteView.bigContentView;
            notification.contentView = remoteView.contentView;
            // Any earlier remote view is closed before the new one replaces it, so each bridge
            // keeps at most one.
            if(mZModelServiceRemoteView != null) {
                mZModelServiceRemoteView.zClose();
                mZModelServiceRemoteView = null;
            }
            mZModelServiceRemoteView = remoteView;
            return notification;
        }
    }
	
	public ZManagerModelController(final String tag, final ZPlugSystem plugSystem, final ZEvent event) {
		this.tag = tag;
		// The listener is always wrapped, so every mEvent.zUpdateUI call in this class runs
		// asynchronously.
		this.mEvent = new ZEventProxy(event);
		this.plugSystem = plugSystem;
	}

	public String getTag() {
		return tag;
	}
	
	/**
	 * Destroys the active controller, leaves foreground, and shuts the update pool down. Unlike
	 * zFinish, it sends no UI refresh, and after this the pool runs no further tasks.
	 */
	public void zClose() {
		if(modelC != null) {
			try {
				modelC.modelController.zOnDestroy();
				modelC.zSetForeground(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			modelC = null;
		}
		executorUpdate.shutdownNow();
	}
	
	/**
	 * Builds the new controller before touching the current one, so a failed lookup or
	 * instantiation leaves the running model intact and returns false. On success, the old
	 * controller is destroyed and taken out of foreground. The new one is started with the plug
	 * context matching its URL or plug-app class, and a refresh is queued. True is returned even
	 * if zOnStart threw.
	 */
	private Boolean zOpenModel(final ZPlugModelUrl modelUrl) {
		Boolean opened = false;
		if(modelUrl == null) {
		} else {
			ZModelController controller = null;
			try {
				controller = new ZModelController(modelUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(controller == null) {
			} else {
				if(this.modelC != null) {
					try {
						this.modelC.modelController.zOnDestroy();
						this.modelC.zSetForeground(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				this.modelC = controller;
				try {
					ZPlugContext context = null;
					if(controller.url.url.length() <= 0) {
						context = plugSystem.zGetPlugContextByPlugAppClass(controller.url.plugAppClass);
					} else {
						context = plugSystem.zGetPlugContext(controller.url.url);
					}
					modelC.modelController.zOnStart(context, controller.url.maps);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mEvent.zUpdateUI();
				opened = true;
			}
		}
		return opened;
	}

	/**
	 * Tries the call against this manager first, with its own class loader. Only when that yields
	 * None (wrong target class, undecodable call or unknown class) is it retried on the current
	 * model controller, with the plug's own class loader.
	 */
	@Override
	public ZOption<byte[]> zManagerModelInterface(final byte[] invoke) {
		ZOption<byte[]> result = null;
		if(invoke == null) {
			result = new ZNone<byte[]>();
		} else {
			result = zInvoke(ZManagerModelController.class.getClassLoader(), this, invoke);
			if(! result.isDefined()) {
				if(modelC != null) {
					result = zInvoke(modelC.modelController.getClass().getClassLoader(), modelC.modelController, invoke);
				} else {
					result = new ZNone<byte[]>();
				}
			}
		}
		return result;
	}
	
	/**
	 * Result convention: None means this target could not handle the call, Some(null) means it was
	 * handled but returned null or threw, and Some(bytes) holds the Java-serialized return value.
	 * The target must be an instance of the class named in the call, and the public method is
	 * looked up by name and parameter types.
	 */
	private ZOption<byte[]> zInvoke(final ClassLoader classLoader, final Object obj, final byte[] invokeData) {
            try {
                final ZPlugModelInvoke pi = ZPlugModelInvoke.createFromBytes(invokeData, classLoader);
                if(pi == null) {
                    return new ZNone<byte[]>();
                }
                final Class<?> cls = classLoader.loadClass(pi.clsName);
                if(cls.isAssignableFrom(obj.getClass())) {
                    try {
                        final Method method = cls.getMethod(pi.method, pi.paramTypes);
                        final Object r = method.invoke(obj, pi.args);
                        if(r == null) {
                            return new ZSome<byte[]>(null);
                        } else {
                            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        					final ObjectOutputStream oos = new ObjectOutputStream(baos);
        					// The return value must be Serializable; a failure here is caught
        					// below and reported as Some(null).
        					oos.writeObject(r);
        					final byte[] bytes = baos.toByteArray();
        					oos.close();
        					baos.close();
                            return new ZSome<byte[]>(bytes);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return new ZSome<byte[]>(null);
                    }
                }
            } catch (ClassNotFoundException e) {
			}
		return new ZNone<byte[]>();
	}
	
	@Override
	public ZPlugModelUrl zPlugModelUrl() {
		return modelC == null ? null : modelC.url;
	}

	/**
	 * If the same URL is already open, returns true without reopening or refreshing; otherwise it
	 * opens a new model in place of the current one.
	 */
	@Override
	public Boolean zOpenModel(final String url, final Map<String, Object> maps) {
		return url != null && modelC != null && url.equals(modelC.url.url) ? true : zOpenModel(new ZPlugModelUrl(url, null, maps));
	}

	/**
	 * Unlike the URL variant, a request for the plug app that is already open still queues a UI
	 * refresh.
	 */
	@Override
	public Boolean zOpenModelByPlugApp(final String plugAppClassName, final Map<String, Object> maps) {
		Boolean opened = false;
		if(plugAppClassName != null && modelC != null && plugAppClassName.equals(modelC.url.plugAppClass)) {
			mEvent.zUpdateUI();
			opened = true;
		} else {
			opened = zOpenModel(new ZPlugModelUrl(null, plugAppClassName, maps));
		}
		return opened;
	}

	/**
	 * Does nothing when no model is open. Otherwise it destroys the controller, leaves foreground,
	 * clears the slot, and queues a refresh, so the view side sees zPlugModelUrl return null.
	 */
	@Override
	public void zFinish() {
		if(modelC != null) {
			try {
				modelC.modelController.zOnDestroy();
				modelC.zSetForeground(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			modelC = null;
			mEvent.zUpdateUI();
		}
	}
}
