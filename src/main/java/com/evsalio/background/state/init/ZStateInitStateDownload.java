/*
 * Downloads one resource for the start-up sequence and mirrors its progress in the init module's
 * download record. zOnStart creates the resource client with this object as listener. The list
 * callback starts the download, the progress and completion callbacks rewrite the record, and
 * completion ends the step unless zOnClose has already dropped the client.
 */
package com.evsalio.background.state.init;

import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.module.ZRemoteInit;
import com.caldara.zpackage.resourcedown.ZXReaderResource;

import java.io.File;
import java.util.ArrayList;

public class ZStateInitStateDownload extends ZStateInitState implements ZXReaderResource.zXReaderResourceEvent,ZXReaderResource.zXReaderResourceDownEvent{
	private ZXReaderResource mZXReaderResource=null;
	public ZStateInitStateDownload(ZStateInit parent, ZOnStateInitEndState endfun) {
		super(parent, endfun);
	}
	@Override
	public ZRemoteInit.ZModuleInitState zGetState() {
		return ZRemoteInit.ZModuleInitState.ZMIS_RESOURCE_DOWNLOAD;
	}
	@Override
	public void zOnStart() {
		mZXReaderResource= new ZXReaderResource(mParent.zGetSystem().zGetContext(), this);
	}

	@Override
	public void zOnClose() {
		if(mZXReaderResource!=null){
			mZXReaderResource.zClose();
			mZXReaderResource = null;
		}
	}

	@Override
	public void zXReaderResourceConnectErr(boolean isReConnect) {
		// Only a failure that is not a reconnect marks the record failed, with both sizes reset to
		// zero; a reconnect failure leaves the record unchanged.
		if(!isReConnect){
			ZModuleInit.ModuleInitService service=mParent.zGetModuleService();
			if(service!=null){
				ZRemoteInit.ZResDownLoad zrdl=service.zGetZResDownLoad();
				if(zrdl!=null){
					service.zSetZResDownLoad(new ZRemoteInit.ZResDownLoadSet(zrdl).setState(ZRemoteInit.ZResDownLoad.ZSTATE_ERR)
							.setSizeTotal(0L).setSizeHasDown(0L).zGet());
				}
				return;
			}
		}
	}

	@Override
	public void zXReaderResourceGet(ArrayList<ZXReaderResource.zResourceData>  items) {
		if(mZXReaderResource!=null){
			if(items!=null)
			for(ZXReaderResource.zResourceData res :items){
				// Only the first item whose name ends with this suffix is fetched; the record then
				// shows downloading with zero sizes until progress arrives.
				if(res.name.endsWith("tts_v1.01")){
					mZXReaderResource.zDownLoad(res,this);
					ZModuleInit.ModuleInitService service=mParent.zGetModuleService();
					if(service!=null){
						ZRemoteInit.ZResDownLoad zrdl=service.zGetZResDownLoad();
						if(zrdl!=null){
							service.zSetZResDownLoad(new ZRemoteInit.ZResDownLoadSet(zrdl).setState(ZRemoteInit.ZResDownLoad.ZSTATE_DOWNLOADING)
									.setSizeTotal(0L).setSizeHasDown(0L).zGet());
						}
					}
					break;
				}
			}
		}
		
	}
	@Override
	public void zXReaderResourceDownCompleted(ZXReaderResource.zResourceData res, File file) {
		ZModuleInit.ModuleInitService service=mParent.zGetModuleService();
		if(service!=null){
			ZRemoteInit.ZResDownLoad zrdl=service.zGetZResDownLoad();
			if(zrdl!=null){
				// A null file marks the record failed and any other result complete; unlike the
				// progress path, no sizes are set here.
				service.zSetZResDownLoad(new ZRemoteInit.ZResDownLoadSet(zrdl).setState(file != null ? ZRemoteInit.ZResDownLoad.ZSTATE_COMPLETE : ZRemoteInit.ZResDownLoad.ZSTATE_ERR).zGet());
			}
		}
		// A null client means zOnClose already ran, so a late completion updates the record but
		// does not end the step again.
		if(mZXReaderResource!=null){
			mZOnStateInitEndState.zOnZStateInitEndState(this);
		}
	}
	@Override
	public void zXReaderResourceDownProgress(ZXReaderResource.zResourceData res, long sizeCompleted, long sizeTotal) {
		ZModuleInit.ModuleInitService service=mParent.zGetModuleService();
		if(service!=null){
			ZRemoteInit.ZResDownLoad zrdl=service.zGetZResDownLoad();
			if(zrdl!=null){
				// Example: with 300 of 1000 bytes done, the record holds total 1000 and done 300
				// and stays in the downloading state.
				service.zSetZResDownLoad(new ZRemoteInit.ZResDownLoadSet(zrdl).setState(ZRemoteInit.ZResDownLoad.ZSTATE_DOWNLOADING)
						.setSizeTotal(sizeTotal).setSizeHasDown(sizeCompleted).zGet());
			}
		}
	}
}
