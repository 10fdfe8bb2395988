/*
 * Shows the cloud channel list as a state built from the cloud channel and init modules; starting
 * it gives focus to the channel module, and closing it has nothing to release.
 */
package com.evsalio.background.state.cloudchannel;

import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.ZSystem;
import com.evsalio.background.module.ZModuleCloudChannel;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.ZDeclare;

public class ZStateCloudChannel extends ZState{
	private static final Class<?>[] mMyModule={ZModuleCloudChannel.class,ZModuleInit.class};
	public ZStateCloudChannel(ZSystem zSystem) {
		super(zSystem);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends ZModule>[] zGetTypeModules() {
		// Cast through a raw array because a generic array type cannot be created directly; the
		// unchecked warning is suppressed on the method.
		return (Class[]) mMyModule;
	}

	@Override
	public ZDeclare.ZEnumState zGetTypeState() {
		return ZDeclare.ZEnumState.ZSTATE_CLOUD_CHANNEL;
	}

	@Override
	public void zOnStart() {
		try {
			zSetModuleFocus(ZModuleCloudChannel.class);
		} catch (ZBackException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void zOnClose() {
	}

}
