/*
 * Queues local book names in a saved list and uploads them in batches through a communication
 * station. zAddBook appends a name, saves the list through zObject2 and wakes the send handler.
 * The handler takes a snapshot of the list, puts it in the ZLocalBook_V1 request and sends it.
 * While that batch is unanswered, the handler re-checks every second instead of sending again. A
 * zOK result removes the sent names and saves again; any other result triggers a resend, and
 * zClose stops the loop.
 */
package com.caldara.zpackage.localbook;

import android.content.Context;
import android.os.Message;

import com.dravono.ZLog;
import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.base.ZPackageDef;
import com.caldara.zpackage.base.zCommStation;

import java.io.Serializable;
import java.util.ArrayList;

public class ZLocalBookAction {
	private MYStation mMYStation = null;
	private final ZLocalBookClick mZLocalBookClick;
	
	
	public ZLocalBookAction(Context context) {
		// Restores the list that zObject2 saved earlier; a null result falls back to an empty
		// list.
		ZLocalBookClick click = (ZLocalBookClick) zObject2.zLoad(ZLocalBookClick.class, null);
		if(null == click){click = new ZLocalBookClick();}
		mZLocalBookClick = click;
		
		mMYStation = new MYStation(context);
	}
	
	public void zClose(){
		if(null != mMYStation){
			mMYStation.zRelease();
			mMYStation = null;
		}
	}
	
	
	public void zAddBook(String LocalName){
		mZLocalBookClick.zAddBook(LocalName);
		if(null != mMYStation){
			// After zClose this send is skipped, but the name is already saved and stays queued.
			mMYStation.mSendHandler.handler.sendEmptyMessage(0);
		}
	}
	
	class MYStation extends zCommStation{
		/**
		 * Snapshot of the batch in flight; non-null means a send is still waiting for its
		 * callback.
		 */
		private volatile String[] mSentBooks = null;
		private boolean mIsExit = false;
		final ZHandler mSendHandler = new ZHandler() {
			@Override
			public void handleMessage(Message msg) {
				// After zRelease, queued retries are dropped so the loop ends.
				if(mIsExit){
					handler.removeMessages(0);
					return;
				}
				
				if(null != mSentBooks){
					//还在等待上传结果
					handler.sendEmptyMessageDelayed(0, 1000);
					return;
				}
				
				// A snapshot: names added after this point wait for the next round.
				mSentBooks = mZLocalBookClick.zGetBooks();
				if(null == mSentBooks || mSentBooks.length <= 0){
					// Reset to null so the next message is not held back as if a send were
					// pending.
					mSentBooks = null;
					return;
				}
				
				mPack.zClientSetBook(mSentBooks);
				zSendPackage();
				
				//由 zCallBack 在 my handler 处回调 msg 返回处理
			}
		};
		
		private final ZLocalBook_V1 mPack; 
		
		public MYStation(Context context) {
			super(context, new ZLocalBook_V1());
			mPack = (ZLocalBook_V1) mPackage;
			// First send at start-up, so names restored by zLoad are uploaded without a new
			// zAddBook.
			mSendHandler.handler.sendEmptyMessage(0);
		}
		
		@Override
		public void zRelease() {
			mIsExit = true;
			super.zRelease();
		}
		
		
		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			zCallBack(PackageID,ErrId);
			// Cleared after zCallBack as well, so on failure the resend message queued there finds
			// no batch pending.
			mSentBooks = null;
		}

		protected void zCallBack(int PackageID, int ErrId) {
			if(ZPackageDef.zOK != ErrId){
				//未上传成功
				if(!mIsExit)mSendHandler.handler.sendEmptyMessage(0);
				return;
			}
			
			// Removes one occurrence per sent element; names added after the snapshot stay queued.
			mZLocalBookClick.zRemoveBooks(mSentBooks);
			
			if(mSentBooks != null){
				for(String s : mSentBooks){
					ZLog.info("local book:" + s);
				}
			}
			mSentBooks = null;
		}
	};
	
	/**
	 * Every change saves the whole object through zObject2 while holding the lock on mBooks.
	 */
	public static class ZLocalBookClick implements Serializable {
		private static final long serialVersionUID = 7183468591603396842L;
		private final ArrayList<String> mBooks = new ArrayList<String>();
		
		public void zAddBook(String LocalName){
			if(null == LocalName)return;
			synchronized (this.mBooks) {
				mBooks.add(LocalName);
				zObject2.zSave(this, null);
			}
		}
		
		public void zRemoveBooks(String[] books){
			if(null == books || books.length <= 0)return;
			synchronized (this.mBooks) {
				for(String s : books){
					mBooks.remove(s);
				}
				zObject2.zSave(this, null);
			}
		}
		
		public String[] zGetBooks(){
			synchronized (this.mBooks) {
				return mBooks.toArray(new String[mBooks.size()]);
			}
		}
		
		public int zSize(){
			synchronized (this.mBooks) {
				return mBooks.size();
			}
			
		}
	}
	
}
