/*
 * Runs one speech engine on a worker thread started by the constructor, and passes its audio to a
 * second thread that hands each chunk to the caller's callback. A caller gives text to the worker
 * through mInputText with zSayText and blocks until the worker has synthesized it. Stop, pause,
 * speed and exit are volatile flags that both threads poll in 1 ms steps. The engine delivers
 * audio through callBackProc, which queues a copy and then holds the engine until the output
 * thread has drained the queue, so synthesis never runs ahead of playback.
 */
package com.melritix.ej;

import android.util.Log;

import com.sinovoice.ejtts.ByteBuffer;
import com.sinovoice.ejtts.ITTSOutputVoiceProc;
import com.sinovoice.ejtts.LongInt;
import com.sinovoice.ejtts.TTSEngine;
import com.melritix.zTtsStd;

import java.util.LinkedList;
import java.util.Queue;

public class zTtsEj extends Thread{
	
	
	private static final String tag = "zTtsEj";
	
	
	private zTtsStd.zTtsStdCallBack mTtsStdCallBack = null;
	private volatile LongInt mHandler = null;
	private volatile String mInputText = null;
	private volatile boolean mIsExit = false;
	private volatile boolean mIsPause = false;
	private volatile boolean mIsStop = false;
	private volatile boolean mIsSetSpeed = false;
	private volatile int mSpeedValue = 0;
	
	/**
	 * Created by a field initializer, so the output thread is already running before the
	 * constructor body starts the worker.
	 */
	private TTSOutputVoice mITTSOutputVoiceProc = new TTSOutputVoice();
	

	private final String mCnlib;
	private final String mEnlib;
	private final String mDmlib;
	
	
	public zTtsEj(String cnlib,String enlib,String dmlib,zTtsStd.zTtsStdCallBack cb) 
	{
		mCnlib = cnlib;
		mEnlib = enlib;
		mDmlib = dmlib;
		mTtsStdCallBack = cb;
		
		start();
	}
	

	/**
	 * Repeats join until run has ended the engine and cleared mHandler. If init has not yet stored
	 * a handle, the method returns without waiting.
	 */
	public void zClose() 
	{
		mIsExit = true;
		if (mHandler != null)
		{
			
			while (mHandler != null)
			{
				try {
					join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
	
	}


	/**
	 * Clamps the level to 0..9 and maps it onto a signed 16-bit range for whichever thread next
	 * checks mIsSetSpeed. With scal = 65535 / 9 = 7281, level 0 gives -32768, level 5 gives 3637
	 * and level 9 gives 32761.
	 */
	public void zSetSpeed(int speed) 
	{
		final int minSpeed = 0;
		final int maxSpeed = 9;
		
		if (speed < minSpeed)
			speed = minSpeed;
		else
		if (speed > maxSpeed)
			speed = maxSpeed;

		final int base = -32768;
		final int scal = 0xFFFF / (maxSpeed - minSpeed);
		
		speed = base + speed * scal;
		
		mSpeedValue = speed;
		mIsSetSpeed = true;
	}
	
	/**
	 * Only raises the flag; callBackProc sees it, stops synthesis and drops further audio, and run
	 * clears it before the next text.
	 */
	public void zStop() 
	{
		mIsStop = true;

		return;
	}
	
	
	public void zPause() 
	{
		mIsPause = true;
	}
	

	public void zResume() 
	{
		mIsPause = false;
	}
	

	/**
	 * Synchronized so only one text is pending at a time; it waits until run sets mInputText back
	 * to null after synthesis returns, or until exit is requested, and always returns true.
	 */
	public synchronized boolean zSayText(String text) 
	{
		mInputText = new String(text); 

		while ((mInputText != null) && (mIsExit == false))
			try {
				sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			

		return true;
	}
	

	/**
	 * Each engine call runs only if the previous ones returned 0; on the first nonzero result the
	 * engine is ended and null is returned, so any failed step counts as a failed start.
	 */
	private LongInt init() 
	{
		long nRet = 0;



		LongInt lHandler = new LongInt();

		nRet = TTSEngine.jtTTSInit(mCnlib, mEnlib, mDmlib, lHandler);
		
		
		if (nRet != 0)
		{
			lHandler = null;
		}
		else
		{
			nRet = TTSEngine.jtTTSSetParam(lHandler.nValue,3,65001L);
			
			if (nRet != 0)
			{
				TTSEngine.jtTTSEnd(lHandler.nValue);
				
				lHandler = null;
			}
		}
		
			
		if (lHandler != null)
		{
			nRet = TTSEngine.jtTTSSetParam(lHandler.nValue,9,0L);
			
			if (nRet != 0)
			{
				TTSEngine.jtTTSEnd(lHandler.nValue);
				
				lHandler = null;
			}
		}
		
		if (lHandler != null)
		{
			nRet = TTSEngine.jtTTSSetOutputVoiceCB(lHandler.nValue, mITTSOutputVoiceProc);
			if (nRet != 0)
			{
				TTSEngine.jtTTSEnd(lHandler.nValue);
				
				lHandler = null;
			}
		}

		
		return lHandler;
	}



	public void run()
	{
		
		mHandler = init();
		
		// Setting mIsExit here also releases a waiting zSayText and lets the output thread finish.
		if (mHandler ==null)
		{
			Log.e(tag, "err "+this);
			mIsExit = true;
			return;
		}
		

		
		while (mIsExit == false)
		{
			
			if (mInputText == null)
				try {
					sleep(1);
				} catch (InterruptedException e) {
						e.printStackTrace();
				}
			
			// Speed requested while idle is applied here; during synthesis callBackProc applies it
			// instead.
			if ((mIsSetSpeed == true) && (mHandler != null))
			{
				int err = TTSEngine.jtTTSSetParam(mHandler.nValue,1,mSpeedValue);
				if (err != 0)
				{
					Log.e(tag, "err TTSEngine.jtTTS_PARAM_SPEED");
				}
				mIsSetSpeed = false;
			}
			
			if (mInputText != null)
			{
				String speakText = new String(mInputText);
				
				// Clears any stop issued before this text so it cannot cancel the new synthesis.
				mIsStop = false;
				
				// The length passed is the byte count in the platform default charset, not the
				// char count.
				TTSEngine.jtTTSSynthesizeText(mHandler.nValue, speakText,speakText.getBytes().length);
				
				mInputText = null;
			}
		}
		
		TTSEngine.jtTTSEnd(mHandler.nValue);
		mHandler = null;
		Log.i(tag,"end run "+this);
	}
	
	static class zAudioPacket 
	{
		long iOutputFormat;
		byte[] pVoiceData;
	}


	class TTSOutputVoice extends Thread implements ITTSOutputVoiceProc 
	{
		private volatile Queue<zAudioPacket> mPCMPackets = new LinkedList<zTtsEj.zAudioPacket>();
		private zTtsStd.zTtsStdCallBack.zAudioInfo mAudioInfo = new zTtsStd.zTtsStdCallBack.zAudioInfo();
		
		
		
		public TTSOutputVoice()
		{
			start();
		}
		
		@Override
		public void run() {

			
			// Hands each packet's bytes to the caller's callback; packets still queued when exit
			// is set are cleared below.
			while (mIsExit == false)
			{
				zAudioPacket pack = null;
				
				synchronized (mPCMPackets) 
				{
					pack = mPCMPackets.poll();
				}
				
				if (pack == null)
				{
					try {
						sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				if (mTtsStdCallBack!= null)
					mTtsStdCallBack.zAudioOutPcm(mAudioInfo, pack.pVoiceData, pack.pVoiceData.length);
				
			}

			// The engine thread may still be inside callBackProc, which locks on the queue, so
			// the queue is dropped only once that thread has ended.
			try {
				zTtsEj.this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			synchronized (mPCMPackets) 
			{
				mPCMPackets.clear();
			}
			mPCMPackets = null;
			
			Log.i(tag,"TTSOutputVoice end run "+this.getName());
		}

		@Override
		public int callBackProc(long iOutputFormat, ByteBuffer pVoiceData,
				long iVoiceSize) {
			
			
			
			// Audio delivered after an exit or stop request is dropped, and the synthesis is ended.
			if ((mIsExit == true) || (mIsStop == true))
			{
				if (mHandler != null)
				{
					TTSEngine.jtTTSSynthStop(mHandler.nValue);
				}
				return 0;
			}
			


			
			zAudioPacket pack = new zAudioPacket();
			pack.iOutputFormat = iOutputFormat;
			byte[] data = new byte[(int) iVoiceSize];
			System.arraycopy(pVoiceData.arrBytes, 0, data, 0, (int)iVoiceSize);
			pack.pVoiceData = data;
			
			
			synchronized (mPCMPackets) 
			{
				mPCMPackets.offer(pack);
			}
			
		
			// Block the engine until the queued audio is consumed, unless paused
			while (true)
			{
				
				
				if ((mIsSetSpeed == true) && (mHandler != null))
				{
					int err = TTSEngine.jtTTSSetParam(mHandler.nValue,1,mSpeedValue);
					if (err != 0)
					{
						Log.e(tag, "err");
					}
					mIsSetSpeed = false;
				}
				
				if ((mIsExit == true) || (mIsStop == true))
				{
					if (mHandler != null)
					{
						TTSEngine.jtTTSSynthStop(mHandler.nValue);
					}
					return 0;
				}
				
				
				
				int nCnt = 0;

				synchronized (mPCMPackets) 
				{
					nCnt = mPCMPackets.size();
				}
				
				// Leaves only once the output thread has taken every packet and no pause is set,
				// so a pause holds the engine inside this callback.
				if ((nCnt <= 0) && (mIsPause == false))
					break;
	
				try {
					sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			

				
			return 0;
		}
	}
}
