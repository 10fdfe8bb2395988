/*
 * Hosts the local file browser screen: a title bar and a two-tab host switch between the directory
 * browser and the history sub-modules. The active tab tag and whether the exit confirmation is
 * pending live in a cached MYSTATE, so zOnUpdateUI can restore both after the module is rebuilt. A
 * back press from the key or the bar first returns to the directory tab, then climbs directories,
 * and only then opens the exit dialog. The dialog's confirm button moves the UI system to its init
 * state.
 */
package com.evsalio.foreground.localbrower;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.evsalio.activity.z6.R;
import com.evsalio.activity.z6.ZActivitySettings_z6;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.ZModuleRemote;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.common.module.ZRemoteLocalBrower;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZConfirmDialog;
import com.evsalio.zview.ZTabHost;
import com.evsalio.zview.ZViewBar;

import java.io.Serializable;

public class ZUIModuleExLocalBrower extends ZUIModuleEx implements ZViewBar.zBarViewBackButtonClick, ZViewBar.zBarViewSetButtonClick, ZTabHost.ZOnTabChangeListener {
	
	/**
	 * Kept through zGetCache and zSetCache, and zOnClose leaves it in place, so a rebuilt module
	 * reopens the exit dialog and the last tab.
	 */
	public static class MYSTATE implements Serializable {

		private static final long serialVersionUID = -8823483672848175577L;
		
		/**
		 * 是否显示模式退出确认理窗
		 */
		boolean isExitDialogShow = false;
		
		/**
		 * 活动的标签
		 */
		String mTab = DTAB_MAIN_DIR;
	}

	@Override
	protected Class<? extends Serializable> zGetClassCacheType() {
		return MYSTATE.class;
	}
	
	@Override
	protected Class<? extends ZModuleRemote> zGetClassModuleRemote() {
		return ZRemoteLocalBrower.class;
	}
	
	private static final Class<?> mSubClass[] = { ZUIModuleExSubLocalBrower.class, ZUIModuleExSubLocalHistory.class };
	
	@Override
	protected Class<? extends ZUIModuleExSub>[] zGetClassSubs() {
		return (Class<? extends ZUIModuleExSub>[]) mSubClass;
	}
	
	public ZUIModuleExLocalBrower(ZUISystem system) {
		super(system);
		
	}
	
	@Override
	public int zGetViewResourceId() {
		return R.layout.zui_local_brower;
	}
	
	/* 退出确定窗 */
	private ZConfirmDialog mZDialogExit = null;
	/* 标题栏 */
	private ZViewBar mZViewBar = null;
	/* 内容选择 */
	private ZTabHost mZTabHost = null;
	/**
	 * Tab tags, which are also the values stored in MYSTATE.mTab and compared in zBackOpt.
	 */
	private static final String DTAB_MAIN_DIR = "dir";
	private static final String DTAB_HISTORY = "history";
	
	@Override
	protected void zOnStart(View view) {
		
		mZViewBar = (ZViewBar) view.findViewById(R.id.zlocal_brower_bar);
		mZViewBar.zSetOnBackAction(this);
		mZViewBar.zSetOnMenuAction(this);
		
		mZTabHost		= new ZTabHost(view);
		mZTabHost.zAddTab(DTAB_MAIN_DIR	, R.id.radio_brower	, R.id.zlocal_brower_tab_dir);
		mZTabHost.zAddTab(DTAB_HISTORY	, R.id.radio_history, R.id.zlocal_brower_tab_history);
		// From here on, tab changes are written to the cache by zOnTabChanged.
		mZTabHost.zSetZOnTabChangeListener(this);
		
		ActionBar actionBar = zGetActivity().getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		
		// The base start runs after the bar and tab host are built; zOnUpdateUI uses mZTabHost
		// without a null check, so it must exist first.
		super.zOnStart(view);
	}

	@Override
	public void zOnClose() {
		if (mZDialogExit != null) {
			mZDialogExit.dismiss();
			mZDialogExit = null;
		}
		
		super.zOnClose();
	}
	
	@Override
	public void zOnTabChanged(String tabstring) {
		// Starts from defaults when the cache is empty, so the first tab change also creates the
		// cached state.
		MYSTATE mystate = (MYSTATE) zGetCache();
		if(mystate == null) {
			mystate = new MYSTATE();
		}
		
		if(mZTabHost != null){
			mystate.mTab = tabstring;
		}
		
		zSetCache(mystate);
	}
	
	@Override
	public void zOnUpdateUI() {
		
		// With no live dialog, a set flag (from zOnBackPressed or from before a rebuild) causes
		// the dialog to be created and shown.
		if (mZDialogExit == null) {
			MYSTATE state = (MYSTATE) zGetCache();
			if (state != null && state.isExitDialogShow) {
				mZDialogExit = zCreateExitDialog();
				mZDialogExit.show();
			}
		}
		
		MYSTATE state = (MYSTATE) zGetCache();
		if(state != null) {
			// Restores the last active tab from the cache.
			mZTabHost.zSetCurrentTabByTag(state.mTab);
		}
		
		zUpdateZViewBar(mZViewBar, zProxy().zLookup(ZRemoteInit.class));
		super.zOnUpdateUI();
	}
	
	private void zUpdateZViewBar(ZViewBar view, ZRemoteInit ri) {
		// Skips the message-count update when the bar or the init remote is missing.
		if(view == null || ri == null) {
			return;
		}
		view.zSetMessageCount(ri.zNewMessageCount());
	}
	
	private boolean zBackOpt() {
		// True when back was handled here, either by leaving a non-directory tab for the directory
		// tab or by the browser sub-module moving to a parent directory. False when the directory
		// tab is active and the sub-module is missing or reports it could not go up.
		boolean consumed = true;
		if (mZTabHost != null && !DTAB_MAIN_DIR.equals(mZTabHost.zGetCurrentTabTag())) {
			mZTabHost.zSetCurrentTabByTag(DTAB_MAIN_DIR);
		}
		else {
			ZUIModuleExSubLocalBrower sub = zGetZUIModuleExSub(ZUIModuleExSubLocalBrower.class);			
			if (sub == null || !sub.zOnOpenParentDir()) {
				consumed = false;
			}
		}
		return consumed;
	}

	@Override
	public void zOnClickBarViewBackButton() {
		if (!zBackOpt()) {
			// zOnBackPressed runs zBackOpt a second time before asking.
			zOnBackPressed();
		}
	}
	
	@Override
	public void zOnClickBarViewSetButton() {
		// Opens settings in local mode; CLEAR_TOP closes any activities above an existing settings
		// instance instead of stacking another one.
		Intent intent = new Intent();
		intent.setClass(zGetActivity(), ZActivitySettings_z6.class);
		intent.putExtra(ZActivitySettings_z6.EXTRA_MODE, ZActivitySettings_z6.ZMODE_LOCAL);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		zGetActivity().startActivity(intent);
	}

	@Override
	public boolean zOnBackPressed() {
		// Always returns true. When nothing was consumed, the exit dialog asks before leaving.
		if (!zBackOpt()) {
			MYSTATE state = (MYSTATE) zGetCache();
			if (state != null) {
				// Sets the flag and lets zOnUpdateUI create and show the dialog; with no cached
				// state nothing is shown.
				state.isExitDialogShow = true;
				zOnUpdateUI();
			}
		}
		
		return true;
	}

	private ZConfirmDialog zCreateExitDialog(){

		 ZConfirmDialog dlg = new ZConfirmDialog(zGetActivity());
		 dlg.setTitle(zGetActivity().getText(R.string.ztishi_exit_title));
		 dlg.setMessage(R.string.ztishi_exit_local);
		 
		
		 // Confirm clears the flag before the UI system switches to ZSTATE_INIT, so the dialog is
		 // not restored later; a failed switch is only printed.
		 dlg.setPositiveButton(zGetActivity().getText(R.string.ztishi_exit_yes), new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
		
		  	mZDialogExit = null;
		  	MYSTATE state = (MYSTATE) zGetCache();
		  	if (state == null) {
		  		state = new MYSTATE();
		  	}
		  	state.isExitDialogShow = false;
		  	zSetCache(state);
		  	try {
				zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_INIT);
			} catch (ZUIException e) {
				e.printStackTrace();
			}
		  }
		 });
		 // Cancel only clears the flag; both buttons null mZDialogExit, so the next back press
		 // builds a new dialog.
		 dlg.setNegativeButton(zGetActivity().getText(R.string.ztishi_exit_cancel), new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
		
			mZDialogExit = null;
			MYSTATE state = (MYSTATE) zGetCache();
			if (state == null) {
			  	state = new MYSTATE();
			}
			state.isExitDialogShow = false;
			zSetCache(state);

		  }
		 });
		 return dlg;
	}
	  
	  
	
}
