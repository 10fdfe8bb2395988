package com.melritix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.dravono.ZLog;
import com.caldara.terminal.settings.data.zSettings;

import java.io.FileDescriptor;

import zz.tts.ZTtsAudioSection;
import zz.tts.ZTtsSplit;

/**
 * Owns one zTtsStd engine, created lazily by zTtsSayText, and keeps its role and speed in step
 * with zSettings broadcasts. Engine PCM goes to the shared zTtsPcmOutHardWare, and audio-file
 * sections play through MediaPlayer.
 */
public class zTtsManager{
	
	private static final String ZDEFAULT_ROLE_IDS = "xiaoyan-ifly00";
	private zTtsStd mTts = null;
	private String mRole = ZDEFAULT_ROLE_IDS;
	private int mSpeed = 5;
	private zTtsPcmOutHardWare mAudioStreamOut=null;
	private zSettingsReceiver mSettingsReceiver=null;
	protected final Context mContext;
	private volatile boolean mReSay=false;
	private final Object mReSayWait=new Object();
	private final ZAudionSection mZAudionSection=new ZAudionSection();
	private volatile boolean mFlageInterrupt=false;
	private final ZTtsSplit mZtsSplit;
	
	public zTtsManager(Context context,zTtsPcmOutHardWare pcmout,int usemediastream){
		this(context,pcmout,usemediastream,null);
	}
	
	/**
	 * A null zspl makes zTtsSayText split text with ZTtsAudioSection.zSplit.
	 */
	public zTtsManager(Context context,zTtsPcmOutHardWare pcmout,int usemediastream,ZTtsSplit zspl){
		mContext=context;
		// Without a context no settings are read and no receiver is registered, so the field
		// defaults stay.
		if(mContext!=null){
			zSettings s=new zSettings(mContext);
			if(s.zGet().zGetRole()!=null){
				mRole=s.zGet().zGetRole().zGetIds();
			}
			mSpeed=s.zGet().zGetSpeed();
			
			mSettingsReceiver = new zSettingsReceiver();
			mContext.registerReceiver(mSettingsReceiver,new IntentFilter("com.caldara.terminal.settings.data.zSettings"),Context.RECEIVER_NOT_EXPORTED);	
		}	
		
		mAudioStreamOut = pcmout;
		
		mZtsSplit = zspl;
	}
	
	/**
	 * The interrupt flag and the media reset come first, so that the speaking loop starts no
	 * further section and a thread blocked in ZAudionSection.run returns. Nulling mTts lets a
	 * later zTtsSayText build a fresh engine.
	 */
	public void zClose(){	
		mFlageInterrupt=true;
		mZAudionSection.reset();
		if(mZtsSplit!=null){
			try {
				mZtsSplit.zRelease();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(mTts!=null){
			mTts.zStop();
			mTts.zRelease();
		}
		mTts=null;
		
		if(mSettingsReceiver!=null&&mContext!=null){
			mContext.unregisterReceiver(mSettingsReceiver); 
			mSettingsReceiver=null;
		}
	}
	
	public void zTtsStop(){
		
		// Set before the reset so the speaking loop does not start the next section once the
		// current one is released.
		mFlageInterrupt=true;
		
		mZAudionSection.reset();
		
		if(mTts!=null){
			mTts.zStop();
		}
	}
	
	public String zGetRole(){
		return mRole;
	}
	
	public int zGetSpeed(){
		return mSpeed;
	}
        
	/**
	 * The speed is kept even if the engine rejects it. With no engine this returns true, and the
	 * speed is applied when the engine is created.
	 */
	public boolean zTtsSetSpeed(int speed){
		boolean ret=false;
		mSpeed=speed;
		if(mTts==null){
			return true;
		}
		if(mTts!=null){
			ret=mTts.zSetSpeed(speed);
			if(ret){
				mSpeed=speed;
			}
		}
		return ret;
	}
        
	/**
	 * Returns false for null, for an id not in zListRoles, or when no engine can be built for it.
	 * In those cases mRole is unchanged.
	 */
	public boolean zTtsSetRole(String Role){
		boolean ret=false;
		if(Role==null){
			return false;
		}
		if(mTts==null){
			mRole=Role;
			ret=true;
		}else{
			zRoleInfo[] roles=zRoleInfo.zListRoles();
			if(roles!=null){
				for (zRoleInfo role : roles) {
					if(!role.zGetIds().equals(Role)){continue;}
					if(role.zGetProvider().equals(mTts.zName())){
						if(mTts.zSetRole(Role)){
							mRole=Role;
							ret=true;
							break;
						}
					}
					// Same lock as the empty block in zTtsSayText, so the speaking thread cannot
					// start a section with a half-swapped engine.
					synchronized (mReSayWait) {
						// Set before the old engine is released, so the section cut off by the
						// release is spoken again by the new one.
						mReSay=true;
						// Released before the new engine is made: both iFlytek engines use the one
						// native engine, which a release destroys.
						mTts.zRelease();
						zTtsStd zTemp=zTtsStd.zCreateByRole(Role, mCallBack);
						// with no engine for this voice, the old voice's is made again
						mTts=(zTemp!=null)?zTemp:zTtsStd.zCreateByRole(mRole, mCallBack);
						// given the speed before the speaking thread can use it
						if(mTts!=null){
							mTts.zSetSpeed(mSpeed);
						}
						if(zTemp==null){
							break;
						}
					}
					mRole=Role;
					ret=true;
					break;
				}
			}
		}
		return ret;
	}
	
	public void zPause()
	{
		mZAudionSection.pause();
		if(mTts!=null){
			mTts.zPause();
		}
	}
	
	public void zResume()
	{
		synchronized(mZAudionSection){
			if(mZAudionSection.mp!=null){
				mZAudionSection.mp.start();
				mZAudionSection.mPaused=false;
			}
		}
		if(mTts!=null){
			mTts.zResume();
		}
	}
	
	/**
	 * Blocks until every section has been spoken. Returns the result of the last text section
	 * only. Audio sections never change it.
	 */
	public boolean zTtsSayText(String text){
		boolean ret=false;
		if(mTts==null){
			mTts=zTtsStd.zCreateByRole(mRole, mCallBack);
			if(mTts!=null)
				mTts.zSetSpeed(mSpeed);
		}
		if(mTts!=null){
			mFlageInterrupt=false;
			Object[] zTasks=null;
			if(mZtsSplit!=null){
				zTasks=mZtsSplit.zSplit(text);
			}else{
				zTasks=ZTtsAudioSection.zSplit(text);
			}
			// A null split result is treated as no sections.
			if(zTasks==null){zTasks=new Object[0];}
			for(Object obj:zTasks){
				if(mFlageInterrupt){
					break;
				}
				// a role switch sets mReSay, so the current text section is spoken again with the new engine
				do{
					// wait until a running role switch has finished
					synchronized(mReSayWait){}
					// Cleared before speaking, so only a role switch during this section causes a
					// repeat.
					mReSay=false;
					if(obj instanceof ZTtsAudioSection){
						ZTtsAudioSection at=(ZTtsAudioSection)obj;	
						try {
							Object ao=at.zGetSource(mContext);
							
							mZAudionSection.init(ao);
							mZAudionSection.run();
							
							at.zSourceRelease(ao);
							ao=null;
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Audio sections are played once and never repeated after a role switch.
						break;
					}else if(obj instanceof String){
						ret= mTts.zSayText((String)obj);
					}else{
						ZLog.warn("unkown section . "+obj);
						break;
					}
				}while(mReSay);
			}
			zTasks=null;
		}
		return ret;
	}
	
	class zSettingsReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			
			// Settings are re-read from zSettings, not from the intent. CMD 1 reloads the role,
			// CMD 2 reloads the speed, and other values are ignored.
			int cmd=arg1.getIntExtra("CMD", -1);
			if(-1!=cmd&&mContext!=null){
				zSettings s=new zSettings(mContext);
				if(1==cmd){
					if(s.zGet().zGetRole()!=null){
						zTtsSetRole(s.zGet().zGetRole().zGetIds());
					}
				}else if(2==cmd){
					zTtsSetSpeed(s.zGet().zGetSpeed());
				}				
			}
		}
	}
	
	private zTtsStd.zTtsStdCallBack mCallBack  =new zTtsStd.zTtsStdCallBack() {
		
		@Override
		public void zAudioOutPcm(zTtsStd.zTtsStdCallBack.zAudioInfo ai, byte[] pcm, long pcmlen) {
			// Runs on the engine's thread and may block while the PCM queue is full, which
			// throttles synthesis.
			mAudioStreamOut.zAddPackagePcmData(zTtsManager.this, ai, pcm, pcmlen);
		}
	};
		
	/**
	 * Holds at most one MediaPlayer. Its monitor guards mp, and reset() notifies it to wake run().
	 */
	class ZAudionSection implements Runnable,MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener{
		MediaPlayer mp=null;
		// set by pause(), so run() keeps a paused player for zResume
		boolean mPaused=false;
		void init(Object mo) throws Exception{
			// Any previous player is stopped and released before a new one is built.
			reset();
			if(mo==null){throw new Exception();}
			
			synchronized(ZAudionSection.this){
				
				mp=new MediaPlayer();
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setOnCompletionListener(ZAudionSection.this);
				mp.setOnErrorListener(ZAudionSection.this);
				
				if(mo instanceof AssetFileDescriptor){
					AssetFileDescriptor afd=(AssetFileDescriptor)mo;
					FileDescriptor fd=afd.getFileDescriptor();
					if(fd!=null&&fd.valid()){
						mp.setDataSource(fd, afd.getStartOffset(), afd.getLength());
					}else{
						throw new Exception();
					}
				}else if(mo instanceof Uri){
					String uri=mo.toString();
					if(uri!=null&&uri.startsWith("file://")){
						mp.setDataSource(uri.substring("file://".length()));
					}else{
						mp.setDataSource(mContext,(Uri)mo);
					}
				}else{
					ZLog.error("unkown type:"+mo);
					throw new Exception();
				}
				
				mp.prepare();
			}
		}
		synchronized void reset(){
			if(mp!=null){
				mp.stop();
				mp.release();
				mp=null;
			}
			mPaused=false;
			notify();
		}
		@Override
		public void run() {
			MediaPlayer temp=null;
			synchronized(ZAudionSection.this){
				temp=mp;
				if(mp==null){
					return;
				}
			}			
			if(temp!=null){
				try {
					temp.start();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}	
			}
			synchronized(ZAudionSection.this){
				temp=mp;
				if(mp==null)return;
				// block until playback completes, fails or is reset
				while(mp!=null){
					try {
						wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(mp==null){
						break;
					}
					if(!mp.isPlaying()&&!mPaused){
						ZLog.error("bigerr ,");
						mp.stop();mp.release();mp=null;break;
					}
				}               
			}
		}
		public synchronized void pause() {
			if(mp!=null){
				mp.pause();
				mPaused=true;
			}
		}
		@Override
		public void onCompletion(MediaPlayer mp) {
			reset();
		}
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			reset();
			// Returning true marks the error handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
	}
}
