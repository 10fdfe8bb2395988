/*
 * Puts an Android Service into the foreground with a notification that opens ZHomeActivity when
 * tapped, and takes it out again. zStartForeground is a one-shot call that builds a plain
 * notification. ZNotification starts the foreground state in its constructor and, on API 16 and
 * above, keeps a ZModelServiceRemoteView. zAddArgs then passes actions to that view, and zClose
 * releases it before stopping the foreground state. Exceptions are caught and printed, so callers
 * are not told when a step fails.
 */
package com.evsalio.background.module;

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
import com.zz.plug.model.ZModelServiceRemoteView;

import java.util.HashMap;
import java.util.Map;

import zz.ZCase2;

public class ZModuleUtils { 
	
	/** 启动声明为前台服务 */
	@SuppressWarnings("deprecation")
	public static void zStartForeground(Service service) {
		try {
			// Service 不会自动退出前台状态 , 只能显式设置
			Intent notificationIntent = new Intent(service, ZHomeActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(service, 0,
					notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			Notification.Builder nb = new Notification.Builder(service);
			nb.setContentTitle(service.getText(R.string.Main_menu_title));
			nb.setSmallIcon(R.drawable.icon);
			nb.setContentIntent(pendingIntent);
			// The cast keeps the low 32 bits of the current time in milliseconds, so each call
			// gets a fresh notification id, which may be negative.
			service.startForeground((int) System.currentTimeMillis(),
					nb.getNotification());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static ZNotification zStartForeground2(Service service) {
		return new ZNotification(service);
	}
	public static class ZNotification{
		private ZModelServiceRemoteView mZModelServiceRemoteView = null;
		private final Service service;
		public ZNotification (Service service){
			this.service = service;
			try {
				// Service 不会自动退出前台状态 , 只能显式设置
				Intent notificationIntent = new Intent(service, ZHomeActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(service, 0,
						notificationIntent, PendingIntent.FLAG_IMMUTABLE);
				// ZNotification does not override hashCode, so the id comes from this instance.
				int notificationIdInt = hashCode();
				service.startForeground(
						notificationIdInt,
						
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? this
								.getNotificationApi16(service, pendingIntent,
										notificationIdInt) : this.getNotification(
								service, pendingIntent));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Null entries are skipped and a repeated key keeps the last value; for example, ("a",1),
		 * null, ("a",2) sends the map {a=2}.
		 */
		public ZNotification zAddArgs(ZCase2<String, ?>... args){
			if(null != mZModelServiceRemoteView && null != args && args.length > 0){
				final Map<String, Object> ms = new HashMap<String, Object>();
				for(ZCase2<String, ?> arg : args){
					if(null != arg)
						ms.put(arg._1, arg._2);
				}
				mZModelServiceRemoteView.zAddAction(ms);
			}
			return this;
			
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		private Notification getNotificationApi16(Context context,
				PendingIntent pendingIntent, int notificationIdInt) {
			Notification notification = new NotificationCompat.Builder(context).build();
			
			notification.icon = R.drawable.icon;
			notification.contentIntent = pendingIntent;// 点击意图
			// 1000*60*60*24*10 is 864,000,000 ms, ten days ahead; the product fits in an int
			// before it is added to the long time.
			notification.when = System.currentTimeMillis()+ 1000 * 60 * 60 * 24  * 10;// 通知产生的时间，会在通知信息里显示
			notification.priority = NotificationCompat.PRIORITY_HIGH;
			notification.flags = NotificationCompat.FLAG_NO_CLEAR;
			
			final ZModelServiceRemoteView vr = new ZModelServiceRemoteView(context,notificationIdInt,notification);
			
			notification.bigContentView = vr.bigContentView;
			notification.contentView = vr.contentView;
			// Any earlier remote view is closed before it is replaced.
			if(null != mZModelServiceRemoteView){
				mZModelServiceRemoteView.zClose();
				mZModelServiceRemoteView = null;
			}
			mZModelServiceRemoteView = vr;
			return notification;
		}
		private Notification getNotification(Context context,
				PendingIntent pendingIntent) {
			Notification.Builder nb = new Notification.Builder(context);
			nb.setContentTitle(context.getText(R.string.Main_menu_title));
			nb.setSmallIcon(R.drawable.icon);
			nb.setContentIntent(pendingIntent);
			return nb.getNotification();
		}
		public void zClose(){
			try{
				if(null != mZModelServiceRemoteView){
					mZModelServiceRemoteView.zClose();
					mZModelServiceRemoteView = null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// The foreground state is stopped even if closing the view threw, and
			// stopForeground(true) also removes the notification.
			zStopForeground(service);
		}
		
	} 

	/** 停止前台 */
	public static void zStopForeground(Service service) {
		try {
			service.stopForeground(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
