/*
 * Launcher activity that starts the background service and then asks ZProxyActivity to open the
 * main UI through it. When the proxy reports ready, it builds and runs a ZUISystem. zIsStopService
 * decides whether onDestroy also stops the service. Back press, zStopApp and a failed UI start
 * each set it, so finishing for any other reason leaves the service running.
 */
package com.evsalio.activity.z6;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dravono.ZLog;
import com.zallavik.ZProxy;
import com.zallavik.android.ZProxyActivity;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.service.ZXReaderService_z6;
import com.evsalio.zview.ZActivity;

import java.lang.reflect.UndeclaredThrowableException;

public class ZActivityMainMenu_z6 extends ZActivity implements ZProxyActivity.ZOnProxyActivityReady
{
	/**
	 * The same action string goes on the service intent and to zCreate.
	 */
	public static final String ACTION_SERVICE="com.caldara.xreader.z8";
	private Intent mIntentService=null;
	private ZUISystem mZUISystem=null;
	
	/**
	 * Read and cleared in onDestroy; it is set to true only just before a finish.
	 */
	private volatile boolean zIsStopService=false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        Intent mainIntent = new Intent(this, ZActivityMainMenu_z6.class);
        PendingIntent contentIntent = PendingIntent.getActivity(ZActivityMainMenu_z6.this,
        		0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification();
        notification.icon = R.drawable.icon;
        notification.setLatestEventInfo(this, getText(R.string.app_name), null, contentIntent);        
        
        // Started explicitly, so the service outlives this activity until stopService in
        // onDestroy.
        mIntentService=new Intent(this, ZXReaderService_z6.class);
        mIntentService.setAction(ACTION_SERVICE);
        startService(mIntentService);
        
        //通过service来启动主界面	
        ZProxyActivity.zCreate("ui_main",this,ACTION_SERVICE, this);
			
	}
	
	/**
	 * Finishes any activity, but only this class gets its stop flag, so other activities just
	 * close.
	 */
	public static void zStopApp(Activity activity)
	{
		if (activity!=null) {
			activity.finish();
			if (activity instanceof ZActivityMainMenu_z6) {
				ZActivityMainMenu_z6 act=(ZActivityMainMenu_z6)activity;
				act.zIsStopService=true;
			}
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Null before the proxy is ready, after a failed start, and after destroy.
		if(mZUISystem!=null)
			mZUISystem.zOnConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() 
	{		
		// The UI closes before the proxy, and the service stops last.
		if(mZUISystem!=null){
			mZUISystem.zClose();
			mZUISystem=null;
		}
		
		ZProxyActivity.zClose();
		
		if (zIsStopService) {
			stopService(mIntentService);
			zIsStopService=false;
		}		
		
		
		ZLog.info(" exit.");
		
		super.onDestroy();
	}	
	@Override
	public void onBackPressed()
	{
		// The UI gets the back press first; a true result means it was handled and the app stays
		// open.
		if(mZUISystem!=null && mZUISystem.zOnBackPressed())
			return;		
		zIsStopService=true;
		finish();
	}
	

	@Override
	public void zOnProxyActivityReady(ZProxy proxy) {
		
			try {
				// On ZUIException the start is abandoned. On UndeclaredThrowableException it is
				// retried once after a 100 ms pause, and a second failure of either kind is
				// abandoned the same way.
				mZUISystem=new ZUISystem(this,proxy);
				mZUISystem.zRunStart();
			} catch (ZUIException e) {
				e.printStackTrace();
				mZUISystem=null;
				zIsStopService=true;
				finish();
			}catch(UndeclaredThrowableException e1){
				e1.printStackTrace();
				// the first system's server stays bound otherwise, and the proxy refuses the retry's
				if(mZUISystem!=null)
					mZUISystem.zClose();
				try {
					// An interrupt is only printed, and the retry goes ahead regardless.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
				try {
					mZUISystem=new ZUISystem(this,proxy);
					mZUISystem.zRunStart();
				} catch (ZUIException | UndeclaredThrowableException e) {
					e.printStackTrace();
					mZUISystem=null;
					zIsStopService=true;
					finish();
				}
			}		
	}
	
	

}
