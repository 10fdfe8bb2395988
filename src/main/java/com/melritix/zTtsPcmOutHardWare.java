/*
 * Plays PCM chunks from the TTS engines on its own thread through a streaming AudioTrack fixed at
 * 16 kHz, mono, 16-bit. zAddPackagePcmData is the producer: it queues chunks in mBuffer and waits
 * while the queue is full. run is the consumer: it polls, writes, plays and notifies the
 * producers. The thread starts in the constructor. After zRelease it still plays what is queued,
 * then releases the track once the queue is empty.
 */
package com.melritix;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.dravono.ZLog;

import java.util.LinkedList;
import java.util.Queue;

public class zTtsPcmOutHardWare extends Thread{
	
	private final static String tag="zTtsPcmOutHardWare";
	/**
	 * Shared by producers and the playback thread; every access, wait and notify goes through its
	 * own monitor.
	 */
	private final Queue<PackagePCM> mBuffer = new LinkedList<PackagePCM>();
	private volatile boolean isExit=false;
	
	public zTtsPcmOutHardWare(Context context){
		this.start();
	}
	
	public void zAddPackagePcmData(zTtsManager ztm,
			zTtsStd.zTtsStdCallBack.zAudioInfo ai,
            byte[] pcm,
            long pcmlen){
		
		// Chunks with null info, null data or a length of zero or less are dropped.
		if(ai!=null&&pcm!=null&&pcmlen>0){
			PackagePCM pack=new PackagePCM();
			
			pack.audio=ai;
			pack.size=pcmlen;
			pack.pcm=pcm;
			
			synchronized (zTtsPcmOutHardWare.this) {
				if(isExit){return;}
			}
			synchronized (mBuffer) {
				// With more than five chunks queued the producer waits until run polls one and
				// notifies, or until zRelease wakes it.
				if(mBuffer.size()>5){
					try {
						mBuffer.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mBuffer.offer(pack);
				mBuffer.notify();
			}
		}
	}
	
	public void zRelease(){
		synchronized (zTtsPcmOutHardWare.this) {
			isExit=true;
		}
		synchronized (mBuffer) {
			mBuffer.notifyAll();
		}
	}
	
	
	@Override
	public void run() {
		
		setName(getClass().getName());
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		
		boolean isPause=true;
		boolean isEndPause=false;
		
		// In bytes; at 16000 samples/s × 2 bytes this is 8000/32000 = 0.25 s of audio.
		int buffersize=8000;
		ZLog.info("buffersize="+buffersize);
		AudioTrack audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, 
				16000,
				AudioFormat.CHANNEL_OUT_MONO, 
				AudioFormat.ENCODING_PCM_16BIT,
				buffersize,
				AudioTrack.MODE_STREAM);
		
		// Polls every 1 ms until the track is ready or zRelease is called.
		while(audioTrack.getState()!=AudioTrack.STATE_INITIALIZED){
			synchronized (zTtsPcmOutHardWare.this) {
				if(isExit){			
					break;
				}
			}
			try {
				synchronized(zTtsPcmOutHardWare.this){
					wait(1);
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		
		while(true){
			
			PackagePCM pack=null;
			
			synchronized (mBuffer) {
				pack=mBuffer.poll();
				mBuffer.notify();
			}
			
			if(pack==null){
				synchronized (zTtsPcmOutHardWare.this) {
					if(isExit){
						if(audioTrack!=null){
							try{
								audioTrack.flush();
								audioTrack.stop();
								audioTrack.release();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						synchronized (mBuffer) {
							mBuffer.clear();
							mBuffer.notifyAll();
						}
						Log.i(tag, "run...exit");
						return;
					}
				}
				
				boolean isEmpty=false;
				synchronized (mBuffer) {
					isEmpty=mBuffer.size()<=0;
				}
				// After playback, the first pass that finds the queue empty flushes the track and
				// sets isEndPause; the next one sets isPause, and from then on empty passes wait
				// for data.
				if(isEmpty&&!isPause){
					if(!isEndPause){
						audioTrack.flush();
						isEndPause=true;
						yield();
						continue;
					}else{
						isPause=true;
					}
					yield();
					continue;
				}else{
					synchronized (mBuffer) {
						try {
							// Wakes early on a producer's notify or zRelease's notifyAll;
							// otherwise the loop checks again after 5 s.
							mBuffer.wait(5*1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					continue;
				}
			}else{
				// Writes pack.size bytes from the start of the array; play() runs after every
				// chunk, so the track restarts after an idle pause.
				audioTrack.write(pack.pcm, 0, (int)pack.size);
				try{
					audioTrack.play();			
					isPause=false;				
				}catch(IllegalStateException e){
					e.printStackTrace();
				}	
				isEndPause=false;
				pack=null;
			}
		}		
	}
	
	class PackagePCM{
		zTtsStd.zTtsStdCallBack.zAudioInfo audio=null;
        byte[] pcm=null;
        long size=0;
	}
}
