/*
 * Runs the startup, login, account, messaging, payment and app-update work of a background module,
 * and exposes it to other processes through the inner remote service. zOnLoginStart creates the
 * payment, login and advertisement helpers, and login callbacks then create the user-info and
 * message helpers. The service reads those helper fields, so most of its methods fall back to
 * static calls, null or no-op until login has run. State changes go to the UI through zUpdateUI,
 * and zOnClose closes and clears every helper.
 */
package com.evsalio.background.module.init;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.dravono.ZLog;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.module.init.ZNewAppDown.ZNewAppDownEvent;
import com.evsalio.background.state.localbrower.ZStateLocalBrower;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.ZDeclare.ZEnumModule;
import com.evsalio.common.module.ZRemoteCloudChannel;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.common.module.ZRemoteInit.ZStateLabel;
import com.evsalio.common.module.ZRemoteInit.ZStateLabelSet;
import com.evsalio.common.module.ZRemoteInitForPlug;
import com.evsalio.common.zSystemRemote;
import com.zz.plug.model.ZManagerModelController;
import com.zz.plug.model.ZManagerModelController.ZEvent;
import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zIO;
import com.caldara.zpackage.advertisement.v2.ZAdv;
import com.caldara.zpackage.advertisement.v2.ZAdvV1;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.exit.ZExit;
import com.caldara.zpackage.login.zLogin;
import com.caldara.zpackage.login.zLogin.ZInfoActivity;
import com.caldara.zpackage.login.zLogin.zLoginEvent;
import com.caldara.zpackage.message.ZMessageAction;
import com.caldara.zpackage.message.ZMessageAction.ZMessageActionEvent;
import com.caldara.zpackage.message.zMessage_V1.zMessage;
import com.caldara.zpackage.payment.ZPayLog.ZPayActionSuccess;
import com.caldara.zpackage.payment.ZPay_V3.MMInfo;
import com.caldara.zpackage.payment.ZPay_V3.OrderInfo;
import com.caldara.zpackage.payment.ZProductAction;
import com.caldara.zpackage.user.ZMyUserInfo;
import com.caldara.zpackage.user.ZMyUserInfo.zMyUserInfoEvent;
import com.caldara.zpackage.user.ZUserInfo;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import zz.ZNone;
import zz.ZOption;

public class ZModuleInit extends ZModule implements zLoginEvent, zMyUserInfoEvent, ZMessageActionEvent, ZNewAppDownEvent {
	/**
	 * 
	 * @note 后台模块远程接口
	 */
	public class ModuleInitService extends ZUnicastRemoteObject implements ZRemoteInit, ZRemoteInitForPlug {
		private volatile Object mCache = null;
		/**
		 * Starts in the resource-decompress state; zSetState refreshes the UI only when the new
		 * state differs.
		 */
		private volatile ZModuleInitState mState = ZModuleInitState.ZMIS_RESOURCE_DECOMPRESS;
		private volatile ZStateLabel mZStateLabel = new ZRemoteInit.ZStateLabel();
		private volatile ZResDownLoad mZResDownLoad = new ZRemoteInit.ZResDownLoad();
		/**
		 * Time in milliseconds of the last UI refresh caused by download progress; used only to
		 * throttle zSetZResDownLoad.
		 */
		private long mTimeUpdateLast = 0;

		@Override 
		public Serializable zGetCache() {
			// The stored object was set through zSetCache as a Serializable, so the cast holds for
			// any value stored that way.
			return (mCache == null ? null : (Serializable)mCache);
		}
		
		@Override
		public void zSetCache(Serializable _obj) {
			mCache = _obj;
		}
		
		
		@Override 
		public ZModuleInitState zGetState() { 
			return mState; 
		}
		
		@SuppressWarnings("unused")
		public void zSetState(ZModuleInitState state) { 
			if (state != mState) {
				this.mState = state;
				zUpdateUI();
			}
		}

		
		@Override 
		public ZStateLabel zGetZStateLabel() {
			// Returns a clone so callers can change their copy freely; if cloning throws, the
			// shared instance is returned instead.
			ZStateLabel r = null;
			if (mZStateLabel == null) r = null;
			else {
				try { r = mZStateLabel.clone();} 
				catch (Exception e) { 
					e.printStackTrace(); 
					r = mZStateLabel; 
				}
			}
			return r;
		}
		
		public void zSetZStateLabel(ZStateLabel _stateLabel) {
			// The equals check skips redundant UI refreshes when callers write back an unchanged
			// label, such as one rebuilt through ZStateLabelSet.
			if ((mZStateLabel == null) || (!mZStateLabel.equals(_stateLabel))) {
				mZStateLabel = _stateLabel;
				zUpdateUI();
			}
		}
		
		public void zSetZResDownLoad(ZResDownLoad _zResDownLoad) {
			if ((mZResDownLoad == null) || (!mZResDownLoad.equals(_zResDownLoad))) {
				mZResDownLoad = _zResDownLoad;
				// Progress is always stored, but the UI refreshes only when the download is
				// complete or more than 300 ms have passed. Example: last refresh at 1000 and an
				// update at 1200 that is not complete stores silently; an update at 1301 refreshes
				// and sets the mark to 1301.
				if ((_zResDownLoad.getSizeHasDown() >= _zResDownLoad.getSizeTotal()) || (mTimeUpdateLast + 300 < System.currentTimeMillis())) {
					mTimeUpdateLast = System.currentTimeMillis();
					zUpdateUI();
				}
			}
		}
		
		@Override 
		public ZResDownLoad zGetZResDownLoad() {
			ZResDownLoad r = null;
			// Returns a copy; if cloning fails the result is null.
			try { r = (ZResDownLoad) mZResDownLoad.clone();} 
			catch (CloneNotSupportedException e) { 
				e.printStackTrace();
			}
			return r;
		}
		
		@Override
		public ZUserInfo zGetUserInfo() {
			return (mZMyUserInfo == null ? null : mZMyUserInfo.zGetUserInfo());
		}
		
		@Override
		public boolean zSetUpdateUserInfo() {
			// Returns true only when the user-info helper exists, which is after a successful
			// login; it then starts a sync and refreshes the UI.
			boolean r = false;
			if (mZMyUserInfo != null) {
				mZMyUserInfo.zSync();
				zUpdateUI();
				r = true;
			}
			return r;
		}
		
		@Override
		public void zCleanNewMessage() {
			// Before login success or after close there is no message helper, so the static
			// ZMessageAction variants serve the request.
			if (mZMessageAction != null) mZMessageAction.zCleanNewMessage();
			else ZMessageAction.zSaticCleanNewMessage();
			zUpdateUI();
		}
		
		@Override
		public void zDeleteAllUserMessage() {
			if (mZMessageAction != null) mZMessageAction.zDeleteAllUserMessage();
			else ZMessageAction.zSaticDeleteAllUserMessage();
			zUpdateUI();
		}
		
		@Override 
		public zMessage[] zGetUserMessages() {
			return (mZMessageAction != null ? mZMessageAction.zGetUserMessages() :
				ZMessageAction.zSaticGetUserMessages());
		}
		
		@Override 
		public int zNewMessageCount() {
			int r = 0;
			if (mZMessageAction != null) r = mZMessageAction.zNewMessageCount();
			else r = ZMessageAction.zStaticNewMessageCount();
			return r;
		}
		
		@Override 
		public boolean zSendMessageImmediately(zMessage msg) {
			// The message is sent in both branches, but true is returned only when the per-login
			// message helper exists; the static path returns false.
			boolean r = false;
			if (mZMessageAction != null) {
				mZMessageAction.zSendMessage(msg);
				zUpdateUI();
				r = true;
			}
			else {
				ZMessageAction.zSaticSendMessage(msg);
				zUpdateUI();
			}
			return r;
		}
		
		
		@Override
		public OrderInfo[] zGetProducts() {
			// Payment calls need the helper built in zOnLoginStart; before that they return null
			// or do nothing.
			return mZProductAction != null ? mZProductAction.zGetProducts() : null;
		}
		
		@Override
		public MMInfo zGetMMInfo() {
			return (mZProductAction != null ? mZProductAction.zGetMMInfo() : null);
		}

		@Override
		public void zPayStart(OrderInfo oi) {
			if (mZProductAction != null) mZProductAction.zStartPay(oi);
		}

		@Override
		public void zPayCannel() {
			if (mZProductAction != null) mZProductAction.zPayCannel();
		}

		@Override
		public void zPaySucces() {
			if (mZProductAction != null) mZProductAction.zPaySucces();
		}
		
		@Override
		public void zPaySuccesByMM(OrderInfo _orderInfo, String _payCode) {
			if (mZProductAction != null) mZProductAction.zPaySuccesByMM(_orderInfo, _payCode);
		}
		
		@Override public ZPayActionSuccess[] zGetPayActionSuccess() {
			return (mZProductAction != null ? mZProductAction.zGetPayActionSuccess() : null);
		}
		
		@Override
		public Object zGetPayValue(String _key) {
			return (mZProductAction != null ? mZProductAction.zGetPayValue(_key) : null);
		}
		
		@Override
		public void zSetPayValue(String _key, Map<String,Object> _mapValue) { 
			if (mZProductAction != null) mZProductAction.zSetPayValue(_key, _mapValue);
		}
		

		@Override
		public boolean zOnXReaderChannel(int[] ids) {
			return zOnXReaderChannel(ids, false);
		}
		
		@Override
		public boolean zOnXReaderChannel(int[] ids, boolean viewOnlyThisChannel) {
			// Needs user info, a login object and authorization, or it returns false at once.
			boolean r = true;
			if ((mZMyUserInfo == null) || (mLogin == null) || (zLogin.zIsHaveAuthorize() == false)) return false;
			
			// First looks for an already loaded module whose proxy implements ZRemoteCloudChannel;
			// the first match opens the channel, gets focus and ends the call with true.
			ZModule[] mods = ZModuleInit.this.zGetState().zGetModules();
			for (ZModule mod : mods) {
				ZUnicastRemoteObject ro = mod.zGetProxyService();
				if ((ro == null) || (!(ro instanceof ZRemoteCloudChannel))) continue;
				ZRemoteCloudChannel rcc = (ZRemoteCloudChannel) ro;
				rcc.zOpenChannel(new ZChannelItem(ids, null, null));
				try {ZModuleInit.this.zGetState().zSetModuleFocus(mod.getClass());}
				catch (ZBackException e) {e.printStackTrace();}
				return r;
			}
			
			try { 
				// No cloud-channel module is loaded, so the system is switched to the
				// cloud-channel state and the module list is read again; a failed switch returns
				// false.
				if (!ZModuleInit.this.zGetState().zGetSystem().zSetState(ZDeclare.zGetClassState(ZDeclare.ZEnumState.ZSTATE_CLOUD_CHANNEL))) return false; 
				mods = ZModuleInit.this.zGetState().zGetModules();
				for (ZModule mod : mods) {
					ZUnicastRemoteObject ro = mod.zGetProxyService();
					if ((ro == null) || (!(ro instanceof ZRemoteCloudChannel))) continue;
					ZRemoteCloudChannel rcc = (ZRemoteCloudChannel) ro;
					rcc.zOpenChannel(new ZChannelItem(ids, null, null));
					// When only this channel should be shown, the channel type is set to 1 + 2,
					// which is 3.
					if (viewOnlyThisChannel == true) rcc.zSetType(1 + 2);
					return r;
				}
			}
			catch (Exception e) { e.printStackTrace(); }
			// Reached when no cloud-channel module is found after the switch or the switch threw.
			return false;
		}
		
		@Override
		public boolean zOnLocalBook() {
			// Switches to the local browser state only when the current label allows local books;
			// the return value is false either way.
			if (zGetZStateLabel().isEnableLocal()) ZModuleInit.this.zGetState().zGetSystem().zSetState(ZStateLocalBrower.class);
			return false;
		}
		
		@Override public ZInfoActivity zGetZInfoActivity() {
			return (mLogin != null ? mLogin.zGetZInfoActivity() : null);
		}

		@Override public ZOption<byte[]> zManagerModelInterface(String tag, byte[] invoke) {
			ZOption<byte[]> r = null;
			// Routes the byte request to the controller whose tag matches; a null or unknown tag
			// yields an empty ZNone.
			if ((tag != null) && (tag.equals(mZManagerModelController.getTag()))) r = mZManagerModelController.zManagerModelInterface(invoke);
			else if ((tag != null) && (tag.equals(mPlugViewModelController.getTag()))) r = mPlugViewModelController.zManagerModelInterface(invoke);
			else r = new ZNone<byte[]>();
			return r;
		}
	}
	

	@Override
	public ZUnicastRemoteObject zGetProxyService() {
		return mModuleInitService;
	}

	@Override public ZEnumModule zGetType() {
		return ZEnumModule.ZMODULE_INIT;
	}
	
	
	public ZModuleInit(ZState zState) throws ZBackException {
		super(zState);
		// Each controller's UI callback looks up the system remote proxy and asks it to refresh
		// the plug UI for that controller's own tag; lookup or call failures are only printed.
		mZManagerModelController = new ZManagerModelController("tagApp", zState.zGetSystem().zGetPlugSystem(), new ZEvent() {
			@Override
			public void zUpdateUI() {
				try {
					zGetState().zGetSystem().zGetProxy().zLookup(zSystemRemote.class).zPlugUpdateUI(mZManagerModelController.getTag()); 
				}
				catch (Exception e) { e.printStackTrace(); }				
			}
		});
		mPlugViewModelController = new ZManagerModelController("tagView", zState.zGetSystem().zGetPlugSystem(), new ZEvent() {
			@Override
			public void zUpdateUI() {
				try {
					zGetState().zGetSystem().zGetProxy().zLookup(zSystemRemote.class).zPlugUpdateUI(mPlugViewModelController.getTag()); 
				}
				catch (Exception e) { e.printStackTrace(); }				
			}
		});
	}
	
	@Override
	public void zOnStart() throws ZBackException {
		super.zOnStart();
		final ModuleInitService mis = mModuleInitService;
		if (mis != null) {
			// Sets the initial label: local books follow authorization, and the reader entry stays
			// disabled until login completes.
			ZStateLabel sl = mis.zGetZStateLabel();
			ZStateLabelSet sls = new ZStateLabelSet(sl);
			if (zLogin.zIsHaveAuthorize() == false) {
				mis.zSetZStateLabel(sls.setEnableLocal(false).setEnableXreader(false).zGet());
			} else {
				mis.zSetZStateLabel(sls.setEnableLocal(true).setEnableXreader(false).zGet());
			}
		}
		
		ZLog.info("");
	}
	
	@Override
	public void zOnClose() {
		ZLog.info("");
		// Each helper is closed and its field cleared, so later service calls take their null or
		// static fallback; the two controllers are final and always closed.
		if (mLogin != null) {
			mLogin.zClose();
			mLogin = null;
		}
		if (mZProductAction != null) {
			mZProductAction.zClose();
			mZProductAction = null;
		}
		if (mZMyUserInfo != null) {
			mZMyUserInfo.zClose();
			mZMyUserInfo = null;
		}
		if (mZMessageAction != null) {
			mZMessageAction.zClose();
			mZMessageAction = null;
		}
		if (mZAdv != null) {
			mZAdv.zClose();
			mZAdv = null;
		}
		if (mZNewAppDown != null) {
			mZNewAppDown.zClose();
			mZNewAppDown = null;
		}
		mZManagerModelController.zClose();
		mPlugViewModelController.zClose();
		
		// Exit is reported before the base class closes.
		ZExit.zExited(zGetContext());
		super.zOnClose();
	}
	
	/**
	 * Each helper is created only if missing, so repeated calls reuse them; login starts with this
	 * module as its listener.
	 */
	public void zOnLoginStart() {
		if (mZProductAction == null) mZProductAction = new ZProductAction(zGetContext());
		if (mLogin == null) {
			mLogin = new zLogin(zGetContext());
			mLogin.zLoginStart(this);
		}
		if (mZAdv == null) { mZAdv = new ZAdvV1(zGetContext()); }
	}
	/**
	 * Called only after a successful login; creates the user-info and message helpers and starts
	 * advertising if zOnLoginStart created it.
	 */
	private void zOnLoginSucess() {
		if (this.mZMyUserInfo == null) mZMyUserInfo = new ZMyUserInfo(zGetContext(), this);
		if (this.mZMessageAction == null) {
			mZMessageAction = new ZMessageAction(zGetContext());
			mZMessageAction.zSetZMessageActionEvent(this);
		}
		if (mZAdv != null) { mZAdv.zStart(); }
	}
	public ZAdv zGetAdv() {return mZAdv;}
	
	
	@Override
	public void zOnLoginEventEnd(boolean isLogin) {
		// A failed login retries after 1000 ms through a new handler; the retry runs only if the
		// login object still exists, so a retry after close does nothing.
		if ((isLogin == false) && (mLogin != null)) {
			this.mLoginRetryHandler = new ZHandler() {
				@Override
				public void handleMessage(@SuppressWarnings("unused") Message msg) {
					if (mLogin != null) {
						mLogin.zLoginStart(ZModuleInit.this);
					}
				}
			};
			mLoginRetryHandler.handler.sendEmptyMessageDelayed(0, 1*1000);
		} else if (isLogin == true) {
			final ModuleInitService mis = mModuleInitService;
			if (mis != null) {
				ZStateLabel sl = mis.zGetZStateLabel();
				ZStateLabelSet sls = new ZStateLabelSet(sl);
				if (zLogin.zIsHaveAuthorize() == false) {
					mis.zSetZStateLabel(sls.setEnableLocal(false).setEnableXreader(false).zGet());
				} else {
					// Unlike zOnStart, a successful authorized login also enables the reader
					// entry.
					mis.zSetZStateLabel(sls.setEnableLocal(true).setEnableXreader(true).zGet());
				}
			}
			zOnLoginSucess();
		}
	}

	@Override
	public void zOnLoginEventLowerVersion(String vInfo, String vDownURL, boolean isOnlyWifiDown) {
		// Kept so zNewAppDownEventOnDownloadErr can still show the version info later.
		mNewVersionInfo = vInfo;
		
		try {
			URL url = new URL(vDownURL);
			String path = url.getFile();
			File dres = zIO.zGetPathDataResource();
			if ((path != null) && (path.length() > 0) && (dres != null)) {
				// The local file name is the last segment of the URL path. Example: a path of
				// /dir/app.apk gives pos 4 and the name app.apk inside the data resource folder.
				int pos = path.lastIndexOf('/');
				if (pos > 0) path = path.substring(pos+1);
				File filenew = new File(dres.getPath() + "/" + path);
				// A file already downloaded earlier is handed straight to the package installer.
				if (filenew.isFile()) {
	        		Intent intent = new Intent();
	        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		intent.setAction("android.intent.action.VIEW");
	        		intent.setDataAndType(Uri.fromFile(filenew),"application/vnd.android.package-archive");
	        		zGetContext().startActivity(intent);
	        		return;
				}
				mZNewAppDown = ZNewAppDown.zCreate(zGetContext(), filenew, vDownURL, isOnlyWifiDown, ZModuleInit.this);
				// When a download starts, the version label is not set now; the download callbacks
				// handle the result.
				if (mZNewAppDown != null) return;
			}
		} 
		catch (MalformedURLException e) {e.printStackTrace();}
		
		// Reached when the URL is malformed, its path or the resource folder is missing, or no
		// downloader was created; the new version info is then shown through the label.
		final ModuleInitService mis = mModuleInitService;
		if (mis != null) {
			ZStateLabel sl = mis.zGetZStateLabel();
			ZStateLabelSet sls = new ZStateLabelSet(sl);
			mis.zSetZStateLabel(sls.setVersionInfo(vInfo).zGet());
		}
	}

	@Override
	public void zNewAppDownEventOnDownloadErr() {
		final ModuleInitService mis = mModuleInitService;
		if (mis != null) {
			ZStateLabel sl = mis.zGetZStateLabel();
			ZStateLabelSet sls = new ZStateLabelSet(sl);
			mis.zSetZStateLabel(sls.setVersionInfo(mNewVersionInfo).zGet());
			zUpdateUI();
		}
	}
	
	@Override
	public void zNewAppDownEventOnDownloadComplete(File _file) {
		// A missing or non-file result is handled as a download error, which shows the version
		// info instead.
		if ((_file == null) || (!_file.isFile())) {
			this.zNewAppDownEventOnDownloadErr();
		} else {
    		Intent intent = new Intent();
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.setAction("android.intent.action.VIEW");
    		// Opens the downloaded package with the system installer in a new task, since the
    		// module's context may not be an activity.
    		intent.setDataAndType(Uri.fromFile(_file),"application/vnd.android.package-archive");
    		zGetContext().startActivity(intent);
    		return;
		}
	}
	
	@Override
	public void zMyUserInfoEventOnSyncEnd() {
		zUpdateUI();
	}

	@Override 
	public void zMyUserInfoEventOnSyncStart() {
		zUpdateUI();
	}
	
	@Override
	public void zOnReceiveNewMessage(zMessage[] msgs) {
		zUpdateUI();
	}
	
	private final ZManagerModelController mZManagerModelController;
	private final ZManagerModelController mPlugViewModelController;
	/**
	 * Created with the module, so zGetProxyService never returns null.
	 */
	private final ModuleInitService mModuleInitService = new ModuleInitService();
	private zLogin mLogin = null;
	private ZProductAction mZProductAction = null;
	private ZMessageAction mZMessageAction = null;
	private ZAdv mZAdv = null;
	private ZMyUserInfo mZMyUserInfo = null;
	private ZNewAppDown mZNewAppDown = null;
	/**
	 * Replaced on each failed login; only the latest handler is referenced.
	 */
	private ZHandler mLoginRetryHandler = null;
	private String mNewVersionInfo = null;

}
