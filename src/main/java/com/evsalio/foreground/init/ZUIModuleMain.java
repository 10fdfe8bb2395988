/*
 * Drives the start screen of the init module: it shows a logo on the first start, then checks
 * storage and network, and it switches between a main-menu sub-view and a resource-download
 * sub-view as ZRemoteInit's state changes. A serializable mystate, kept through zGetCache and
 * zSetCache, records whether the first run has passed and which warning dialog is pending, so
 * zOnStart can bring the same dialog back after the module is rebuilt. Control goes from zOnStart
 * to a two-second delayed message on mStartHandler, which hides the logo and raises the no-network
 * dialog. zOnUpdateUI and zOnBackPressed react to the remote init state.
 */
package com.evsalio.foreground.init;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravono.ZLog;
import com.evsalio.activity.z6.R;
import com.evsalio.common.ZModuleRemote;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.common.module.ZRemoteInit.ZModuleInitState;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZConfirmDialog;
import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zIO;
import com.caldara.terminal.ksoap2.zKSoap2;

import java.io.Serializable;

public class ZUIModuleMain extends ZUIModuleEx {
	/**
	 * Sub-module classes handed to the base class through zGetClassSubs; zOnUpdateUI looks up the
	 * views of both classes by class to show or hide them.
	 */
	private final Class<?>[] mClassSub = { ZUIModuleExSubMainMenu.class, ZUIModuleExSubResDown.class };
	
	// logo image view
	private ImageView mViewLogo = null;
	/**
	 * Cached module state; the flags outlive zOnClose and a later zOnStart because they are stored
	 * with zSetCache rather than kept in fields.
	 */
	public static class mystate implements Serializable{
		private static final long serialVersionUID = -8247084791102408186L;
		boolean isAppFistRun = true;
		boolean isDialogNoCardShow = false;
		boolean isDialogUnNetShow = false;
	}
	
	
	@Override
	protected Class<? extends Serializable> zGetClassCacheType() {
		return mystate.class;
	}

	@Override
	protected Class<? extends ZModuleRemote> zGetClassModuleRemote() {
		return ZRemoteInit.class;
	}
	
	@Override
	protected Class<? extends ZUIModuleExSub>[] zGetClassSubs() {
		return (Class<? extends ZUIModuleExSub>[]) mClassSub;
	}
	
	public ZUIModuleMain(ZUISystem system) {
		super(system);
		
	}

	@Override
	public int zGetViewResourceId() {
		return R.layout.zui_main_menu;
	}


	@Override
	protected void zOnStart(View view) {
		super.zOnStart(view);
		mViewLogo = (ImageView) view.findViewById(R.id.minit_image_log);
		
		// A missing cache falls back to defaults, which makes this start count as a first run.
		mystate state = (mystate) this.zGetCache();
		if(state == null){
			 ZLog.error("can't get cache.");
			 state = new mystate();
		}
		
		// The normal path runs only when an SD file is present and no no-card dialog is pending;
		// otherwise the no-card dialog is built and shown.
		if (zIO.zGetSDFile()!=null && !state.isDialogNoCardShow){
			 if (state.isAppFistRun) {
				 mViewLogo.setVisibility(View.VISIBLE);
				 // First run only: the logo stays visible for 2 * 1000 = 2000 ms, then
				 // mStartHandler hides it and checks the network.
				 mStartHandler.handler.sendEmptyMessageDelayed(0, 2 *1000);
			 }
			 else{
				 mViewLogo.setVisibility(View.GONE);
				 // A no-network dialog that was pending before the module was rebuilt is shown
				 // again, reusing the existing instance if there is one.
				 if (state.isDialogUnNetShow){
					 if (mZDialogUnNet == null)
					    mZDialogUnNet = zCreateUnNetDialog();
					 if (mZDialogUnNet != null)
					 mZDialogUnNet.show();
				 }
			 }
			 
			 // Cleared and stored, so every later zOnStart skips the logo and the delayed network
			 // check.
			 state.isAppFistRun = false;
			 this.zSetCache(state);
		}
			 
		
		else{
			 mZDialogNoCard = zCreateNoCardDialog();
			 // Marks the dialog as pending, so the SD-present branch above is skipped until the
			 // dialog's button clears the flag in the cache.
			 state.isDialogNoCardShow =  true;
			 mZDialogNoCard.show();
		}
	}

	private ZConfirmDialog mZDialogNoCard = null;
	private ZConfirmDialog mZDialogUnNet = null;
	
	/**
	 * mViewLogo is cleared so that a delayed start message arriving after close skips the view.
	 */
	@Override
	public void zOnClose() {
		if (mZDialogNoCard != null) {
			mZDialogNoCard.dismiss();
			mZDialogNoCard = null;
		}	
		if (mZDialogUnNet != null) {
			mZDialogUnNet.dismiss();
			mZDialogUnNet = null;
		}
		mViewLogo = null;
		super.zOnClose();
	}
	
	@Override
	public void zOnConfigurationChanged(Configuration newConfig) {
		if (null != newConfig) {
			// On a switch to portrait the logo drawable is set again; other orientations keep the
			// current image.
			if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
				if (null != mViewLogo){
					mViewLogo.setImageResource(R.drawable.ic_log_main);
				}
			}
		}
		super.zOnConfigurationChanged(newConfig);
	}

	
	@Override
	public boolean zOnBackPressed() {
		// Back goes to the base class unless the remote init is decompressing resources; in that
		// case the press is consumed and a toast is shown, which keeps the module open.
		boolean isSuper = true;
		ZRemoteInit ri = zProxy().zLookup(ZRemoteInit.class);
		if (ri == null) {
			
		}
		else {
			ZModuleInitState istate = ri.zGetState();
			if (istate == null) {
				
			}
			else if (ZModuleInitState.ZMIS_RESOURCE_DECOMPRESS == istate) {
				isSuper = false;
				Toast.makeText(zGetActivity(), R.string.zfirst_install, Toast.LENGTH_LONG).show();

			}
		}
		if (isSuper) {

			isSuper = super.zOnBackPressed();
		}
		
		return isSuper;
	}

	@Override
	public void zOnUpdateUI() {
		ZLog.info("");
		ZRemoteInit ri = zProxy().zLookup(ZRemoteInit.class);
		if (ri == null) {
			
		}
		else {
			ZModuleInitState istate = ri.zGetState();
			if (istate == null) {
				
			}
			else {
				// Download shows only the resource-download sub-view and logging in shows only the
				// main menu. Decompressing leaves both views as they are and shows a toast when an
				// SD file exists.
				switch (istate) {
				case ZMIS_RESOURCE_DOWNLOAD:
					zGetSubView(ZUIModuleExSubMainMenu.class).setVisibility(View.GONE);
					zGetSubView(ZUIModuleExSubResDown.class).setVisibility(View.VISIBLE);
					break;
				case ZMIS_RESOURCE_DECOMPRESS:
					if (zIO.zGetSDFile()!=null){
						
					    Toast.makeText(zGetActivity(), R.string.zfirst_install, Toast.LENGTH_LONG).show();
					}
					break;
				case ZMIS_LOGINING:
					zGetSubView(ZUIModuleExSubResDown.class).setVisibility(View.GONE);
					zGetSubView(ZUIModuleExSubMainMenu.class).setVisibility(View.VISIBLE);
					
					
					break;
				default:
					
					break;
				}
				// The base update runs only when a remote and a non-null state were found.
				super.zOnUpdateUI();
			}
		}
		
	}
	
	
	private ZConfirmDialog zCreateNoCardDialog(){

		 ZConfirmDialog dlg = new ZConfirmDialog(zGetActivity());
		 dlg.setTitle(zGetActivity().getText(R.string.ztishi_no_sdcard_title));
		 dlg.setMessage(R.string.ztishi_no_sdcard);
		 
		
		 // Only a negative button is set; it clears the pending no-card flag, so the next zOnStart
		 // takes the normal path.
		 dlg.setNegativeButton(zGetActivity().getText(R.string.ztishi_exit_yes), new DialogInterface.OnClickListener() {
		  
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
		
			  mystate state = (mystate) zGetCache();
			  if (state != null) {
				  
					state.isDialogNoCardShow = false;
					zSetCache(state);
			  }

		
		  }
		 });
		 return dlg;
	}
	
	private ZConfirmDialog zCreateUnNetDialog(){
		ZConfirmDialog dlg = new ZConfirmDialog(zGetActivity());
		dlg.setTitle(zGetActivity().getText(R.string.Main_menu_dialogunnet_title));
		dlg.setMessage(R.string.Main_menu_dialogunnet_message);
		// Both buttons clear isDialogUnNetShow so zOnStart won't reopen the dialog; the positive
		// one also opens the system wireless settings screen.
		dlg.setPositiveButton(zGetActivity().getText(R.string.Main_menu_dialogunnet_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				mystate state = (mystate) zGetCache();
				if (state != null) {

					state.isDialogUnNetShow = false;
					zSetCache(state);
					Intent intent =  new Intent("android.settings.WIRELESS_SETTINGS");
					zGetActivity().startActivity(intent);			
				}


			}
		});
		dlg.setNegativeButton(zGetActivity().getText(R.string.Main_menu_dialogunnet_no), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				mystate state = (mystate) zGetCache();
				if (state != null) {

					state.isDialogUnNetShow = false;
					zSetCache(state);
				}	
				
			}
		});
		return dlg;
	}
	
	private final ZHandler mStartHandler = new ZHandler() {
		
         @Override
         public void handleMessage(Message msg) {
        	 
        
        	 
        	 if(mViewLogo != null){
        		 mViewLogo.setVisibility(View.GONE);
        	 }
        	 // A null NetworkInfo counts as no connection, which records isDialogUnNetShow in the
        	 // cache and shows the no-network dialog; with a connection the handler only hides the
        	 // logo.
        	 NetworkInfo nif = zKSoap2.zGetNetworkInfo(zGetActivity());
      		 if (nif  == null ) {
      			if (mZDialogUnNet == null){
      				mZDialogUnNet = zCreateUnNetDialog();
      			}

      			mystate state = (mystate) zGetCache();
      			if (state != null) {

      				// Recorded before showing, so zOnStart can restore the dialog if the module is
      				// rebuilt while it is open.
      				state.isDialogUnNetShow = true;
      				zSetCache(state);
          		}
      			
      			if(mZDialogUnNet != null)
      			{
      				// Any exception from show is printed and otherwise ignored.
      				try {
						mZDialogUnNet.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
      			}

      		}
         }

    };
      

   
}
