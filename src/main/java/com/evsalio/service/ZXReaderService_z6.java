/*
 * A bound Android service that builds the background ZSystem shortly after creation and hands
 * clients the ZCommFromService binder. The same binder is passed to ZProxyService when the system
 * is made, and ZSystem starts in ZStateInit. The service also registers ZMediaButtonReceiver for
 * media buttons. On destroy it closes the system and proxy, stops its worker thread and ends the
 * process.
 */
package com.evsalio.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.dravono.ZLog;
import com.zallavik.android.ZCommFromService;
import com.zallavik.android.ZProxyService;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZSystem;
import com.evsalio.background.state.init.ZStateInit;
import com.caldara.terminal.io.ZHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZXReaderService_z6 extends Service implements ZCommFromService.ZEventOnStartConnect{
	private ZSystem mZSystem = null;
	private WifiManager.WifiLock wifiLock = null;

	/**
	 * A single thread runs the wifi lock setup in wifiOn, off the caller's thread.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private ZHandler handler = new ZHandler();
	/**
	 * Returned to every binding client by onBind and also given to ZProxyService when the system
	 * is built.
	 */
	private final ZCommFromService mIBinder =  new ZCommFromService(this);

	@Override
	public synchronized void zOnStartConnect() {
	}
	@Override
	public IBinder onBind(Intent intent) {
		ZLog.info("onBind:" + intent);
		return mIBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		 ZLog.info("onUnbind:" + intent);
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		ZLog.info("onCreate:");
		super.onCreate();		
		
		
		// Posting with a zero delay queues the system setup to run after onCreate instead of
		// inside it; the null check stops a second build.
		handler.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mZSystem == null){
					ZLog.info(":");
					try {
						mZSystem = new ZSystem(ZXReaderService_z6.this, ZProxyService.zCreate(ZXReaderService_z6.class.getSimpleName(), mIBinder));
						ZLog.info(":");
						mZSystem.zSetState(ZStateInit.class);
					} catch (ZBackException e) {
						// If construction or the initial state fails, mZSystem stays null, so
						// onDestroy skips closing it.
						mZSystem = null;
						e.printStackTrace();
					}
					ZLog.info(":");
				}
			}

		}, 0);
		
		try{
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// Routes media button presses to ZMediaButtonReceiver; a failure here is printed and
			// the service still starts.
			audioManager.registerMediaButtonEventReceiver(new ComponentName(ZXReaderService_z6.this,ZMediaButtonReceiver.class));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void wifiOn(){
       try{
    	   executor.execute(new Runnable(){
    		   public void run(){
    				try{
    					WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    					// The lock is stored in wifiLock and acquired on the executor thread.
    					wifiLock = wm.createWifiLock("wifiLock");
    					wifiLock.acquire();
    					}catch(Exception e){
    					e.printStackTrace();
    				}
    			}});
    	   }catch(Exception e){
    		   e.printStackTrace();
    	   }
	}
	@Override
	public void onDestroy() {
		ZLog.info("onDestroy:");
		try{
			// The system is closed and cleared before the proxy and executor are shut down.
			if(mZSystem != null){
				mZSystem.zGetPlugSystem().isHasPlugUpdate();
				mZSystem.zClose();
				mZSystem = null;
				
			}
			ZProxyService.zClose();
			executor.shutdownNow();
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
		ZLog.info("exit process.");
		// Ends the whole process so no thread or static state outlives the service.
		System.exit(0);
		ZLog.info("exit process2.");
	}
}
