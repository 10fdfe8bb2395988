/*
 * Runs start-up as a chain of ZStateInitState steps: decompress, download, then login. zOnStart
 * picks the first step, and each step reports back through zOnZStateInitEndState, which closes it
 * and starts the next. After each change the current step's code is pushed to the init module's
 * service, and zOnClose closes whatever step is running.
 */
package com.evsalio.background.state.init;

import com.melritix.zRoleInfo;
import com.dravono.ZLog;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.ZSystem;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.ZDeclare;
import com.caldara.terminal.io.zIO;

public class ZStateInit extends ZState implements ZStateInitState.ZOnStateInitEndState{
	private ZStateInitState mZStateInitState=null;
	public ZStateInit(ZSystem zSystem) {
		super(zSystem);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends ZModule>[] zGetTypeModules() {
		return new Class[] {ZModuleInit.class};
	}

	@Override
	public ZDeclare.ZEnumState zGetTypeState() {
		return ZDeclare.ZEnumState.ZSTATE_INIT;
	}

	@Override
	public void zOnClose() {
		ZLog.info("");
		if(mZStateInitState!=null){
			mZStateInitState.zOnClose();
			mZStateInitState=null;
		}
	}
	@Override
	public void zOnStart() {
		ZLog.info("");
		try {
			zSetModuleFocus(ZModuleInit.class);
		} catch (ZBackException e) {
			e.printStackTrace();
		}
		// Without an SD card file no step is started and no step code reaches the service.
		if(zIO.zGetSDFile()==null) {
			return;
		}
		zRoleInfo[] roleInfos=zRoleInfo.zListRoles();
		if(roleInfos==null || roleInfos.length<=0){
			mZStateInitState=new ZStateInitStateDecompress(this,this);
			mZStateInitState.zOnStart();
		}else{//进入登陆
			mZStateInitState=new ZStateInitStateLogining(this,this);
			mZStateInitState.zOnStart();
		}
		
		ZModuleInit.ModuleInitService mis=zGetModuleService();
		if(mis!=null && mZStateInitState!=null){
			mis.zSetState(mZStateInitState.zGetState());
		}
	}
	
	@Override
	public void zOnZStateInitEndState(ZStateInitState state) {
		if(state==null) return;
		ZStateInitState newstate=null;
		// Example: a finished decompress step with still no roles leads to a download step, and
		// with roles listed it leads to login. A finished download is checked the same way, so
		// downloads repeat while the role list stays empty.
		switch(state.zGetState()){
		case ZMIS_RESOURCE_DECOMPRESS:
		case ZMIS_RESOURCE_DOWNLOAD:
			zRoleInfo[] roleInfos=zRoleInfo.zListRoles();
			if(roleInfos==null || roleInfos.length<=0){
				newstate=new ZStateInitStateDownload(this, this);
			}else{
				//进入登陆
				newstate=new ZStateInitStateLogining(this, this);
			}
			break;
		case ZMIS_LOGINING:
			newstate=null; //登陆已经结束
			break;
		default:
			break; //未开始，或者未知,不处理
		}
		// The finished step is closed before its successor starts; when no successor is chosen the
		// field becomes null and the service is not updated.
		state.zOnClose();
		mZStateInitState=newstate;
		if(newstate!=null){
			newstate.zOnStart();
		}
		ZModuleInit.ModuleInitService mis=zGetModuleService();
		if(mis!=null && mZStateInitState!=null){
			mis.zSetState(mZStateInitState.zGetState());
		}
	}
	
	public ZModuleInit.ModuleInitService zGetModuleService(){
		ZModule[] ms=zGetModules();
		if(ms!=null){
			for(ZModule m:ms){
				// Matches the exact class only, so a subclass of ZModuleInit is not found; returns
				// null when there are no modules or none match.
				if(ZModuleInit.class.equals(m.getClass())){
					return (ZModuleInit.ModuleInitService) m.zGetProxyService();
				}
			}
		}
		return null;
	}
	
}
