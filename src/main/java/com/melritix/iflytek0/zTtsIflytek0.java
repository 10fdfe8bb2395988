/*
 * Runs a speech engine on its own thread and turns the engine's synthesized audio into small PCM
 * packets for a callback. The constructor starts the engine thread and blocks until native init
 * finishes, then starts a sender thread. Callers hand text to zSayText, which waits while the
 * engine thread speaks it. The native engine calls callBackProc with audio, which splits it into
 * packets and pushes them through a two-slot queue that the sender thread drains into
 * zAudioOutPcm. Both threads and the callback treat a non-null mHandler as "still open", and only
 * zClose or a failed init clears it.
 */
package com.melritix.iflytek0;

import android.util.Log;

import com.iflytek.tts.TtsService.Tts;
import com.melritix.zTtsStd;
import com.dravono.ZLog;

import java.util.LinkedList;
import java.util.Queue;

public class zTtsIflytek0 extends Thread {
	private static final String	 tag				  = "zTtsIflytek0";
	private static final int	 ZPACK_SIZE			  = 1024;
	/**
	 * Text waiting to be spoken: zSayText sets it, and the engine thread clears it only after
	 * zJniSpeak returns, so null means idle.
	 */
	private volatile String      mInputText 		  = null;
	
	private volatile boolean     mIsPause           = false; 
	/**
	 * Set by zStop and reset at the top of each engine-loop pass; while it is true,
	 * zCheckParamAndReturnIsExit calls Tts.JniStop and callBackProc drops its data.
	 */
	private volatile boolean     mIsStop            = false;
	
	/**
	 * Pending-change flags: zCheckParamAndReturnIsExit sends the stored value to the engine once
	 * and then clears the flag.
	 */
	private volatile boolean     mIsSetSpeed        = false;
	private volatile int         mSpeedValue        = 0;

	private volatile boolean     mIsSetRole         = false;
	private volatile int         mRoleValue         = 0;
	
	/**
	 * Serializes zSayText callers so a second text cannot overwrite mInputText before the first
	 * has been spoken.
	 */
	private final  Object        mLockSay           = new Object();
	
	private final  zTtsStd.zTtsStdCallBack.zAudioInfo    mAudioInfo		  = new zTtsStd.zTtsStdCallBack.zAudioInfo();
	private final  zTtsStd.zTtsStdCallBack mTtsStdCallBack;
	private final  ZSendPack2Audio mZSendPack2Audio;
	
	/**
	 * Non-null from a successful init until zClose; every loop here stops once it is null.
	 */
	private volatile TtsHandler mHandler = null;

	private final String mResPath;
	
	/**
	 * Lets the static callBackProc reach the running instance; run sets it before init and clears
	 * it when its loop ends.
	 */
	private static volatile zTtsIflytek0 mCurTtsIflytek = null;
	
	/**
	 * Holds no state; it exists only so that mHandler can be non-null.
	 */
	class TtsHandler {}
	
	static class zAudioPacket {
		long          iOutputFormat;
		byte[]        pVoiceData;
	}
	
	// Worker thread that hands queued PCM packets to the audio callback
	class ZSendPack2Audio extends Thread {
		/**
		 * Holds at most MAX_SIZE (2) packets; zSend refuses more, so the callback retries rather
		 * than buffering without limit.
		 */
		private final Queue<byte[]> mBuffer = new LinkedList<byte[]>();
		private final int     MAX_SIZE = 2;

		/**
		 * Returns false without queuing when the queue is full; notifyAll wakes run if it is
		 * waiting on an empty queue.
		 */
		private synchronized boolean zSend(byte[] pcm) {
			if( mBuffer.size() >= MAX_SIZE ) {
				return false;
			}
			mBuffer.add(pcm);
			this.notifyAll();
			return true;
		}
		
		/**
		 * Relies on mHandler already being null, as the outer zClose sets it, so the woken run
		 * loop returns and join can finish.
		 */
		void zClose() {
			synchronized (this) {
				this.notifyAll();
			}
			
			try {
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {
			this.setName( this.getClass().getName() );
			
			for( ;; ) {
				// Locks the outer object because mHandler is written under that lock.
				synchronized (zTtsIflytek0.this ) {
					if( zTtsIflytek0.this.mHandler == null ) {
						ZLog.info( this.getName() + "run end." );
						return;
					}
				}
				
				byte[] pcm = null;				
				synchronized (this) {
					pcm = mBuffer.poll();
					if( pcm == null ) {
						try {
			                // The 10 ms timeout lets the loop recheck mHandler even when no notify
			                // arrives.
			                this.wait( 10 ) ;
			            } catch(InterruptedException e) {
			                e.printStackTrace();
			            }
						continue;
					}
				}
				
				// Called outside the queue lock, so a slow callback does not block zSend.
				mTtsStdCallBack.zAudioOutPcm( mAudioInfo, pcm, pcm.length );
			}
	
		}
		
	}
	

	public zTtsIflytek0(final String resPath, zTtsStd.zTtsStdCallBack cb) {
		mResPath        = resPath;
		mTtsStdCallBack = cb;
		mZSendPack2Audio = new ZSendPack2Audio();
		// Wait until the engine thread has finished initializing
		synchronized (this) {
			// Starting inside synchronized(this) keeps run's synchronized block, and so its
			// notifyAll, waiting until wait releases the monitor; the wakeup cannot be missed. If
			// init fails, wait still returns, and the sender thread started below exits at once
			// because mHandler is null.
			zTtsIflytek0.this.start();
			try {
                wait() ;
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
		}
		mZSendPack2Audio.start();
		
	  	return;
	}
	
	/**
	 * A second call returns at once. The sender thread is joined first, then the engine thread,
	 * which destroys the native engine after its loop ends.
	 */
	public void zClose() { 
		synchronized (this) {
			if( mHandler == null ) {
				return;
			}
			mHandler = null;
			this.mIsPause = false;
		}
		
		mZSendPack2Audio.zClose();
		
		try {
			zTtsIflytek0.this.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return;
	}
	
	public synchronized void zSetSpeed(int speed) {

		if( speed < 0 ) {
			speed = 0;
		} else if( speed > 9 ) {
			speed = 9;
		}
		
		// Map speed 0..9 onto the engine's -32768..32767 range
		int tmp = 65535 / 9;
		tmp = -32768 + speed * tmp;
		
		mSpeedValue = tmp;
		mIsSetSpeed = true;
		
		return;
	}
	
	/**
	 * Stored unchecked and sent to the engine on the next parameter check or utterance start.
	 */
	public synchronized void zSetRole(int role) {
		mRoleValue = role;
		mIsSetRole = true;
		return;
	}
	
	
	public void zStop() { 
		
		synchronized (this) {
			this.mIsStop = true;
		}
		
		// The engine thread clears mIsStop once the stop has been handled
		for( ;; ) {
			synchronized (this) {
				if( this.mIsStop == false || mHandler == null ) {
					return;
				}
			}
			
			try {
				Thread.sleep( 1 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * While paused, callBackProc sleeps in its retry loop instead of queuing, so audio delivery
	 * halts until zResume.
	 */
	public synchronized void zPause() { 
		mIsPause = true;
		return;
	}
	
	public synchronized void zResume() { 
		mIsPause = false;
		return;
	}

	
	public boolean zSayText( String text ) { 
		
		
		// Rewrites pause markers for the engine, e.g. "[vpause=500]" becomes "[p500]".
		if( text != null ) {
			if( text.indexOf("[vpause=") >= 0 ) {
				text = text.replace("[vpause=", "[p");
			}
		}
		
		
		// Blocks until the engine thread has spoken the text
		synchronized (mLockSay) {
			synchronized (this) {
				this.mInputText = text;
			}
			// Polls every 1 ms; the method also returns true when the engine closes before
			// speaking.
			for( ;; ) {
				synchronized (this) {
					if( this.mInputText == null || mHandler == null ) {
						break;
					}
				}
				
				try {
					Thread.sleep( 1 );
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
	
	
	/**
	 * A non-zero JniCreate result gives null, which run treats as a failed start.
	 */
	private TtsHandler init() {
		int       ret = 0;
		if( (ret = Tts.JniCreate( mResPath )) !=0 ) {
			Log.e(tag, "err Tts.JniCreate " + ret + mResPath );
			return null;
		}
		
		Tts.JniSetParam( 256, 0 );
		return new TtsHandler();
	}

	/**
	 * Called by both the engine loop and callBackProc. Each flag is read and cleared under the
	 * lock in one step, so a value written in between is picked up on the next call.
	 */
	private boolean zCheckParamAndReturnIsExit() {
		
		
		int                exitFlag = 0;
		int                tmpValue = 0;
		boolean            isUpdate = false;
		 
		
		synchronized (this) {
			if( mHandler == null || this.mIsStop ) {
				exitFlag =  1;
			}
		}
		
		
		if( exitFlag == 1 ) {
			Tts.JniStop();
			return true;
		} else {
			synchronized (this) {
				tmpValue = this.mSpeedValue;
				isUpdate = mIsSetSpeed && mHandler != null;
				this.mIsSetSpeed  = false;
			}
			if( isUpdate ) {
				int ret = Tts.JniSetParam( 1282, tmpValue );  
				if( ret != 0 ) {  
					Log.e(tag, "err SPEED");  
				} 
			}

			synchronized (this) {
				tmpValue = this.mRoleValue;
				isUpdate = mIsSetRole && mHandler != null;
				this.mIsSetRole = false;  
			}
			if( isUpdate ) {
				int ret = Tts.JniSetParam( 1280, tmpValue );  
				if( ret != 0 ) {  
					Log.e(tag, "err Role");  
				} 
			}
			
			return false;
		}


	}

	/**
	 * Resends the current speed and role with fixed parameters before every utterance, so values
	 * set while idle apply even if their flags were already cleared.
	 */
	private void zSetTtsParamOnStartSpeak() {
		int role = 0;
		int speed = 0;
		
		synchronized (this) {
			role  = this.mRoleValue;
			speed = this.mSpeedValue;
		}
		Tts.JniSetParam( 1282, speed );  
		Tts.JniSetParam( 1280, role );  
		Tts.JniSetParam( 256, 0 );
		Tts.JniSetParam( 1536, 0 );
		Tts.JniSetParam( 1281, 1 );  
		Tts.JniSetParam( 774, 0 );
		Tts.JniSetParam( 770, 0 );
		
		return;
	}

	@Override
	public void run() {
		zTtsIflytek0.mCurTtsIflytek = this;
		String text = null;
		this.setName( this.getClass().getName() );
		synchronized (this) {
			mHandler = init();
			this.notifyAll();
			if( mHandler == null ) {
				Log.e( tag , "err " + this.getClass() );
				return;
			}
		}
		

		for( ;; ) {
			
			synchronized (this) {
				if( mHandler == null ) {
					break;
				}
				// Resetting here limits a stop request to the utterance in progress.
				this.mIsStop = false;
				text = this.mInputText;
			}
			// The result is ignored; the call applies pending speed and role changes while idle.
			zCheckParamAndReturnIsExit();

			if( text == null ) {
				try {
					Thread.sleep( 1 );
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			zSetTtsParamOnStartSpeak();

			// mInputText is cleared only after this returns, and that is what releases the waiting
			// zSayText.
			Tts.zJniSpeak( text );
			
			synchronized (this) {
				mInputText = null;
			}

		}
		
		zTtsIflytek0.mCurTtsIflytek = null;
		
		Tts.JniDestory( );

		synchronized (this) {
			mHandler = null;
		}
		Log.i( tag , "end run " + this.getClass() );
		return;
	}
	
	
	
	
	private  boolean zSendPcmData( byte[] pcm ) {
		 return mZSendPack2Audio.zSend(pcm);
	}
	
	// Called from the native engine with synthesized PCM data
	public static void callBackProc( byte[] pVoiceData, long iVoiceSize ) {

		
		// Reads the static field once, so a concurrent clear cannot switch instances during this
		// call.
		zTtsIflytek0 curTtsIflytek = mCurTtsIflytek;
		
		if( curTtsIflytek == null || pVoiceData == null ) {
			return;
		}
		if( curTtsIflytek.zCheckParamAndReturnIsExit() ) {
			return;
		}
		
		byte[] pcm = null;
		Queue<byte[]> queue = new LinkedList<byte[]>();
		
		// Split the data into packets of at most ZPACK_SIZE bytes
		if( iVoiceSize <= ZPACK_SIZE ) {
			pcm = new byte[ (int)iVoiceSize ];
			System.arraycopy( pVoiceData, 0, pcm, 0, (int)iVoiceSize );		
			queue.add( pcm );
			pcm = null;
		} else {
			int   len = 0;
			
			// For example, an iVoiceSize of 2500 yields packets of 1024, 1024 and 452 bytes.
			for( int i = 0; i< iVoiceSize ;  ) {
				if( (i + ZPACK_SIZE) <= iVoiceSize ) {
					len = ZPACK_SIZE;
				} else {
					len = (int)(iVoiceSize - i);
				}
				pcm = new byte[len];
				System.arraycopy( pVoiceData, i, pcm, 0, len );
				queue.add(pcm);
				pcm = null;
				i += len;
			}
		}
		
		for( ;; ) {
			if( queue.size() == 0 ) {
				break;
			}
			pcm = queue.poll();

			// Retry until the packet is accepted, unless stopped or closed
			for( ;; ) {
				boolean isPause = false;
				// Drops the remaining packets when stopped or closed; while paused or while the
				// queue is full it retries every 5 ms, holding up the native caller.
				if( curTtsIflytek.zCheckParamAndReturnIsExit() || mCurTtsIflytek == null ) {
					return;
				}
				synchronized (curTtsIflytek) {
					isPause = curTtsIflytek.mIsPause;
				}
				if( isPause == false ) {
					if( curTtsIflytek.zSendPcmData( pcm ) == true ) {
						break;
					}
				}

				try { Thread.sleep( 5 );  } catch (InterruptedException e) { e.printStackTrace(); }
			}
			
		}
		
		return;
		
	}
	
}
