/*
 * Shows the cloud channel screen as a module with two sub-modules, a tab view and an end view, and
 * switches which of them is visible. Each zOnUpdateUI first restores a pending exit dialog from
 * the module cache. It then fetches the channel from the remote on a single-thread executor and
 * posts the visibility switch through a handler. Back presses and the bar's back button share
 * zBackOpt, which lets the tab handle the back first, then opens the parent channel or, at the
 * root, raises the exit dialog through the cached flag.
 */
package com.evsalio.foreground.cloudchannel;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.dravono.ZLog;
import com.evsalio.activity.z6.R;
import com.evsalio.activity.z6.ZActivitySettings_z6;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.ZModuleRemote;
import com.evsalio.common.module.ZRemoteCloudChannel;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.foreground.ZNoExceptionRunnable;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZConfirmDialog;
import com.evsalio.zview.ZViewBar;
import com.caldara.zpackage.brower.ZAbsChannel;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zz.io.ZHandler;

public class ZUIModuleExCloudChannel extends ZUIModuleEx implements ZViewBar.zBarViewBackButtonClick, ZViewBar.zBarViewSetButtonClick {

	public ZUIModuleExCloudChannel(ZUISystem system) {
		super(system);
	}

	@Override
	public int zGetViewResourceId() {
		return R.layout.zui_channel_cloud;
	}

	@Override
	protected Class<? extends Serializable> zGetClassCacheType() {
		return MYSTATECloudChannel.class;
	}

	@Override
	protected Class<? extends ZModuleRemote> zGetClassModuleRemote() {
		return ZRemoteCloudChannel.class;
	}

	/**
	 * The array's runtime type is Class[], so the unchecked cast in zGetClassSubs holds as long as
	 * every entry extends ZUIModuleExSub.
	 */
	private final static Class<?>[] mClassSub = new Class<?>[] {
		ZUIModuleSubChannelTab.class,
		ZUIModuleSubChannelEnd.class
	};
	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends ZUIModuleExSub>[] zGetClassSubs() {
		return (Class<? extends ZUIModuleExSub>[])mClassSub;
	}
	
	private ZViewBar mZViewBar = null;
	/**
	 * The layout must contain a ZViewBar with id z_cloud_bar; this module receives its back and
	 * settings clicks.
	 */
	@Override
	protected void zOnStart(View view) {
		super.zOnStart(view);
			
		this.mZViewBar = (ZViewBar) zGetActivity().findViewById(R.id.z_cloud_bar);
		this.mZViewBar.zSetOnBackAction(this);
		this.mZViewBar.zSetOnMenuAction(this);
		
	}
	
	/**
	 * Dismissing the dialog keeps it from outliving the module. After shutdownNow, any later
	 * execute in zOnUpdateUI is rejected, and the catch there absorbs the rejection.
	 */
	@Override
	public void zOnClose() {
		if(this.mZDialogExit != null) {
			this.mZDialogExit.dismiss();
			this.mZDialogExit = null;
		}
		try { this.executor.shutdownNow(); } catch(Exception ex) {}
		super.zOnClose();
	}
	
	private void zUpdateZViewBar(ZViewBar view, ZRemoteInit ri) {
		if(view != null && ri != null) {
			view.zSetMessageCount(ri.zNewMessageCount());
		}
	}
	
	/**
	 * A single thread, so remote lookups from repeated updates run one at a time in the order they
	 * were submitted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final ZHandler handler = new ZHandler();
	@Override
	public void zOnUpdateUI() {
		// The dialog is built only when none is open and the cached state says it should show, so
		// a flagged dialog is shown again by an instance that has none open.
		if(this.mZDialogExit == null) {
			MYSTATECloudChannel state = (MYSTATECloudChannel)zGetCache();
			if(state != null && state.isExitDialogShow == true) {
				this.mZDialogExit = this.zCreateExitDialog();
				this.mZDialogExit.show();
			}
		}
		ZLog.info("");
		try {this.executor.execute(new ZNoExceptionRunnable() {
			
			@Override
			public void zRunNoException() {
				// Runs on the executor thread; if the remote is missing, nothing is posted and the
				// sub-view visibility stays as it was.
				ZRemoteCloudChannel inf = zProxy().zLookup(ZRemoteCloudChannel.class);
				if(inf != null) {
					final ZAbsChannel ch = inf.zGetCloudChannel();
					handler.post(new ZNoExceptionRunnable() {
						
						@Override
						public void zRunNoException() {
							// A null channel counts as not ended, so the tab view is shown.
							if(ch != null && ch.zIsEnd()) {
								zGetSubView(ZUIModuleSubChannelEnd.class).setVisibility(View.VISIBLE);
								zGetSubView(ZUIModuleSubChannelTab.class).setVisibility(View.GONE);
							}else {
								zGetSubView(ZUIModuleSubChannelTab.class).setVisibility(View.VISIBLE);
								zGetSubView(ZUIModuleSubChannelEnd.class).setVisibility(View.GONE);
							}							
						}
					});
				}
			}
		});} catch(Exception e) {e.printStackTrace();}
		ZLog.info("");
		super.zOnUpdateUI();
	}

	@Override
	public void zOnClickBarViewSetButton() {
		Intent intent = new Intent();
		intent.setClass(zGetActivity(),ZActivitySettings_z6.class );
		// CLEAR_TOP clears the activities above an existing settings instance rather than stacking
		// another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK );
		zGetActivity().startActivity(intent);
	}

	/**
	 * Returns false only when the remote is missing, so that zOnBackPressed falls back to the
	 * superclass; a null channel still consumes the press.
	 */
	private boolean zBackOpt() {
		ZUIModuleSubChannelTab tab = this.zGetZUIModuleExSub(ZUIModuleSubChannelTab.class);
		if(tab != null && tab.zOnViewBarBack())
			return true;
		ZRemoteCloudChannel inf = zProxy().zLookup(ZRemoteCloudChannel.class);
		if(inf == null) return false;
		final ZAbsChannel ch = inf.zGetCloudChannel();
		if(ch == null) return true;
		final int[] ids = ch.zGetIds();
		// This counts as the root, so the exit dialog asks before the module returns to the init
		// state. For example, ids {} or {0} ask, while {0,5} or {7} open the parent channel.
		if(ids == null || ids.length < 1 || (ids[0] == 0 && ids.length <= 1) || inf.zGetType() == ZRemoteCloudChannel.TYPE_CHANNEL_CURRENT) {
			MYSTATECloudChannel state = (MYSTATECloudChannel)zGetCache();
			if(state == null) {
				state = new MYSTATECloudChannel();
			}
			// Setting the flag and running zOnUpdateUI at once makes the update path create and
			// show the dialog.
			state.isExitDialogShow = true;
			zSetCache(state);
			zOnUpdateUI();
			return true;
		}
		inf.zOpenParentChannel();
		return true;
	}
	
	@Override
	public void zOnClickBarViewBackButton() {
		this.zBackOpt();
	}
	
	@Override
	public boolean zOnBackPressed() {
		if(this.zBackOpt())
			return true;
		else
			return super.zOnBackPressed();
	}
	
	private ZConfirmDialog mZDialogExit = null;
	
	/**
	 * Both buttons clear mZDialogExit and the cached flag so a later update does not reopen the
	 * dialog; only the positive one also sets the UI system to ZSTATE_INIT.
	 */
	private ZConfirmDialog zCreateExitDialog() {
		ZConfirmDialog dlg = new ZConfirmDialog(zGetActivity());
		dlg.setTitle(zGetActivity().getText(R.string.ztishi_exit_title));
		dlg.setMessage(R.string.ztishi_exit_xnet);
		dlg.setPositiveButton(zGetActivity().getText(R.string.ztishi_exit_yes), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				mZDialogExit = null;
				MYSTATECloudChannel state = (MYSTATECloudChannel)zGetCache();
				if(state == null) {
					state = new MYSTATECloudChannel();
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
		dlg.setNegativeButton(zGetActivity().getText(R.string.ztishi_exit_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				mZDialogExit = null;
				MYSTATECloudChannel state = (MYSTATECloudChannel)zGetCache();
				if(state == null) {
					state = new MYSTATECloudChannel();
				}
				state.isExitDialogShow = false;
				zSetCache(state);
			}			
		});
		return dlg;
	}
	
	/**
	 * Serializable module cache entry; isExitDialogShow records that the exit dialog is pending or
	 * open.
	 */
	public static class MYSTATECloudChannel implements Serializable {
		private static final long serialVersionUID = -3079397516013928033L;
		boolean isExitDialogShow = false;
	}
}
