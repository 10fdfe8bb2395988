/*
 * Base for one step of the start-up sequence: it holds the owning ZStateInit and the callback the
 * step calls when it is done, and it reports its progress code through zGetState.
 */
package com.evsalio.background.state.init;

import com.evsalio.common.module.ZRemoteInit;

public abstract class ZStateInitState {
	protected final ZStateInit mParent;
	protected final ZOnStateInitEndState  mZOnStateInitEndState;
	public ZStateInitState(ZStateInit parent,ZOnStateInitEndState endfun){
		mParent=parent;
		mZOnStateInitEndState=endfun;
	}
	
	public abstract void zOnStart();
	
    public static interface ZOnStateInitEndState{
    	void zOnZStateInitEndState(ZStateInitState state);
    }

	public abstract ZRemoteInit.ZModuleInitState zGetState();

	public abstract void zOnClose();

	
}
