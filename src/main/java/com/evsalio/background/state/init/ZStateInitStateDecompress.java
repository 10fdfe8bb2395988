/*
 * Unpacks resources on a worker thread and then reports the step's end. zOnClose sets the exit
 * flag and waits for the worker, so a close that lands before the posted message is handled keeps
 * the callback from firing.
 */
package com.evsalio.background.state.init;

import android.os.Handler;
import android.os.Message;

import com.evsalio.common.module.ZRemoteInit;
import com.caldara.terminal.io.zIO;

public class ZStateInitStateDecompress extends ZStateInitState{
	private boolean mIsExit=false;
	private DecompressThread mDecompressThread=null;
	public ZStateInitStateDecompress(ZStateInit parent,ZOnStateInitEndState endfun) {
		super(parent,endfun);
	}

	@Override
	public void zOnStart() {
		mDecompressThread=new DecompressThread();
		mDecompressThread.start();
	}

	@Override
	public ZRemoteInit.ZModuleInitState zGetState() {
		return ZRemoteInit.ZModuleInitState.ZMIS_RESOURCE_DECOMPRESS;
	}

	@Override
	public void zOnClose() {
		mIsExit=true;
		if(mDecompressThread!=null){
			try {
				mDecompressThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mDecompressThread=null;
		}
	}

	class DecompressThread extends Thread{
		@Override
		public void run() {
			zIO.zFileDirXReader(mParent.zGetSystem().zGetContext());
			mHander.sendEmptyMessage(0);
		}
		/**
		 * Created along with the thread object inside zOnStart, so it is tied to that calling
		 * thread's looper and the end callback runs there rather than on the worker.
		 */
		private final Handler mHander=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(!mIsExit)
					mZOnStateInitEndState.zOnZStateInitEndState(ZStateInitStateDecompress.this);
			}
		};
	}
}
