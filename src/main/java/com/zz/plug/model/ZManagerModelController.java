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
    private ZModelController modelC = null;
	private final ExecutorService executorUpdate = Executors.newCachedThreadPool();
	
	public static interface ZEvent {
		public void zUpdateUI();
	}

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

    class ZModelController implements ZzInterfaceForPlugModel.ZIPlugModelController {
        final ZPlugModelUrl url;
        final ZPlugModel plugModel;
        final ZPlugModelController modelController;

        private boolean mIsForeground = false;
        private ZModelServiceRemoteView mZModelServiceRemoteView = null;
        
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

            final Class<? extends ZPlugModelController> tNC = plugModel.zGetModelClass()._1;
            modelController = tNC.newInstance();
            Class<?> t = tNC;
            while(! t.equals(Object.class)) {
                final Field[] fs = t.getDeclaredFields();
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
                t = t.getSuperclass();
            }
        }

        @Override
        public void zUpdateUI() {
            try {
                mEvent.zUpdateUI();
            } catch (Exception e) {
            }
        }

        @Override
        public void zFinish() {
            ZManagerModelController.this.zFinish();
        }
        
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
                            int id = this.hashCode();
                            service.startForeground(id, Build.VERSION.SDK_INT >= 16 ? getNotificationApi16(service, pendingIntent, id)
                                    : getNotification(service, pendingIntent));
                            ret = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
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
            Notification.Builder nb = new Notification.Builder(context);
            nb.setContentTitle(context.getText(R.string.Main_menu_title));
            nb.setSmallIcon(R.drawable.icon);
            nb.setContentIntent(pendingIntent);
            return nb.getNotification();
        }

        /**the high api setting of notification, such as remote view*/
        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private Notification getNotificationApi16(final Context context, final PendingIntent pendingIntent, final int notificationId) {
            Notification notification = new NotificationCompat.Builder(context).build();
            notification.icon = R.drawable.icon;
            notification.contentIntent = pendingIntent;
            notification.when = System.currentTimeMillis() + 10 * 24 * 60 * 60 * 1000L;
            notification.priority = Notification.PRIORITY_HIGH;
            notification.flags = Notification.FLAG_NO_CLEAR;
            ZModelServiceRemoteView vr = new ZModelServiceRemoteView(context, notificationId, notification);
            notification.bigContentView = vr.bigContentView;
            notification.contentView = vr.contentView;
            if(mZModelServiceRemoteView != null) {
                mZModelServiceRemoteView.zClose();
                mZModelServiceRemoteView = null;
            }
            mZModelServiceRemoteView = vr;
            return notification;
        }
    }
	
	public ZManagerModelController(final String tag, final ZPlugSystem plugSystem, final ZEvent mEvent) {
		this.tag = tag;
		this.mEvent = new ZEventProxy(mEvent);
		this.plugSystem = plugSystem;
	}

	public String getTag() {
		return tag;
	}
	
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
	
	private Boolean zOpenModel(final ZPlugModelUrl pmu) {
		Boolean b = false;
		if(pmu == null) {
		} else {
			ZModelController mc = null;
			try {
				mc = new ZModelController(pmu);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(mc == null) {
			} else {
				if(this.modelC != null) {
					try {
						this.modelC.modelController.zOnDestroy();
						this.modelC.zSetForeground(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				this.modelC = mc;
				try {
					ZPlugContext context = null;
					if(mc.url.url.length() <= 0) {
						context = plugSystem.zGetPlugContextByPlugAppClass(mc.url.plugAppClass);
					} else {
						context = plugSystem.zGetPlugContext(mc.url.url);
					}
					modelC.modelController.zOnStart(context, mc.url.maps);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mEvent.zUpdateUI();
				b = true;
			}
		}
		return b;
	}

	@Override
	public ZOption<byte[]> zManagerModelInterface(final byte[] invoke) {
		ZOption<byte[]> optI = null;
		if(invoke == null) {
			optI = new ZNone<byte[]>();
		} else {
			optI = zInvoke(ZManagerModelController.class.getClassLoader(), this, invoke);
			if(! optI.isDefined()) {
				if(modelC != null) {
					optI = zInvoke(modelC.modelController.getClass().getClassLoader(), modelC.modelController, invoke);
				} else {
					optI = new ZNone<byte[]>();
				}
			}
		}
		return optI;
	}
	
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
        					oos.writeObject(r);
        					final byte[] rb = baos.toByteArray();
        					oos.close();
        					baos.close();
                            return new ZSome<byte[]>(rb);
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

	@Override
	public Boolean zOpenModel(final String url, final Map<String, Object> maps) {
		return url != null && modelC != null && url.equals(modelC.url.url) ? true : zOpenModel(new ZPlugModelUrl(url, null, maps));
	}

	@Override
	public Boolean zOpenModelByPlugApp(final String plugAppClassName, final Map<String, Object> maps) {
		Boolean b = false;
		if(plugAppClassName != null && modelC != null && plugAppClassName.equals(modelC.url.plugAppClass)) {
			mEvent.zUpdateUI();
			b = true;
		} else {
			b = zOpenModel(new ZPlugModelUrl(null, plugAppClassName, maps));
		}
		return b;
	}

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
