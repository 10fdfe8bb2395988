/*
 * Login step of the start-up sequence: starting it tells the init module that login has begun, it
 * reports the login code, and closing it has nothing to release.
 */
package com.evsalio.background.state.init;

import android.content.Intent;

import com.evsalio.activity.z6.ZActivityLauncher;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.module.ZRemoteInit;

public class ZStateInitStateLogining extends ZStateInitState{
	public ZStateInitStateLogining(ZStateInit parent,ZOnStateInitEndState endfun) {
		super(parent,endfun);
	}

	@Override
	public ZRemoteInit.ZModuleInitState zGetState() {
		return ZRemoteInit.ZModuleInitState.ZMIS_LOGINING;
	}
	@Override
	public void zOnClose() {
		
	}

	@Override
	public void zOnStart() {
		//进入登陆界面
		Intent intent=new Intent();
		intent.setClass(mParent.zGetSystem().zGetContext(), ZActivityLauncher.class);
		intent.setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK|
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The module lookup can return null, and then starting the step notifies no one.
		ZModuleInit module=mParent.zGetModule(ZModuleInit.class);
		if(module!=null){
			module.zOnLoginStart();
		}
	}
}
