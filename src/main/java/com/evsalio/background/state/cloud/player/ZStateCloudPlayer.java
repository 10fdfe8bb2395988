/*
 * Plays a title ad before cloud playback. zReStart ends any running sub-state and starts a
 * ZStateSubCloudTitles, whose end calls zOnStateSubEnd; that tells the player module the titles
 * are over and moves focus to it. zOnClose ends a running sub-state without that hand-over, and
 * zOnStart does nothing, so playback begins only through zReStart.
 */
package com.evsalio.background.state.cloud.player;

import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.ZStateSub;
import com.evsalio.background.ZSystem;
import com.evsalio.background.module.ZModuleCloudChannel;
import com.evsalio.background.module.ZModulePlayerCloud;
import com.evsalio.background.module.ZModuleTitles;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.ZDeclare;

public class ZStateCloudPlayer extends ZState implements ZStateSub.ZStateSubEnd{
	/**
	 * Modules this state needs; the titles sub-state looks up the init and channel modules among
	 * them.
	 */
	private static final Class<?>[] mMyModule={ZModuleTitles.class,
		ZModulePlayerCloud.class,
		ZModuleCloudChannel.class,
		ZModuleInit.class};
	private ZStateSub mZStateSub=null;
	public ZStateCloudPlayer(ZSystem zSystem) {
		super(zSystem);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends ZModule>[] zGetTypeModules() {
		return (Class[]) mMyModule;
	}

	@Override
	public ZDeclare.ZEnumState zGetTypeState() {
		return ZDeclare.ZEnumState.ZSTATE_CLOUD_PLAYER;
	}

	@Override
	public void zOnStart() {
	}
	
	/**
	 * Ends any running sub-state first so its player and stream are released, then plays the
	 * title ad; its end (at once when there is nothing to play) hands on to the player.
	 */
	public void zReStart(){
		if(mZStateSub!=null){
			mZStateSub.zOnEnd();
			mZStateSub=null;
		}
		try {
			zSetModuleFocus(ZModuleTitles.class);
		} catch (ZBackException e) {
			e.printStackTrace();
		}
		// If the sub-state ends inside its constructor, zOnStateSubEnd has already run before this
		// assignment, so the field keeps an ended sub-state whose later zOnEnd has nothing left to
		// release.
		mZStateSub=new ZStateSubCloudTitles(this,this);
	}

	@Override
	public void zOnClose() {
		if(mZStateSub!=null){
			mZStateSub.zOnEnd();
			mZStateSub=null;
		}
	}

	@Override
	public void zOnStateSubEnd(ZStateSub stateSub) {
		mZStateSub=null;
		ZModulePlayerCloud playerModule=zGetModule(ZModulePlayerCloud.class);
		if(playerModule!=null){
			playerModule.zOnTitlesEnd();
		}
		
		try {
			zSetModuleFocus(ZModulePlayerCloud.class);
		} catch (ZBackException e) {
			e.printStackTrace();
		}
	}

}
