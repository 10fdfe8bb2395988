/*
 * Speaks text by splitting it into sections: string sections go to a zTtsStd engine, whose PCM
 * output mCallBack hands to a zTtsPcmOutHardWare, and audio-file sections play one after another
 * through the MediaPlayer held by the inner ZAudioSection. Role and speed are read from zSettings
 * at construction, and later settings broadcasts update them through zTtsSetRole and zTtsSetSpeed.
 * zTtsSayText blocks its caller section by section, while zTtsStop, zPause, zResume and zClose act
 * from other threads through volatile flags and the ZAudioSection monitor. The engine is made
 * lazily by the first zTtsSayText, and zClose releases it and unregisters the receiver.
 */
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

public class zTtsManager{
	
	/**
	 * Role used when no Context is given or the settings hold no role.
	 */
	private static final String ZDEFAULT_ROLE_IDS = "xiaoyan-ifly00";
	private zTtsStd mTts = null;
	private String mRole = ZDEFAULT_ROLE_IDS;
	/**
	 * Kept even while no engine exists, so each newly created engine is given it.
	 */
	private int mSpeed = 5;
	private zTtsPcmOutHardWare mAudioStreamOut=null;
	private zSettingsReceiver mSettingsReceiver=null;
	protected final Context mContext;
	/**
	 * Set by zTtsSetRole while holding mReSayWait; the speaking loop repeats the current string
	 * section while it is true.
	 */
	private volatile boolean mReSay=false;
	private final Object mReSayWait=new Object();
	private final ZAudioSection mAudioSection=new ZAudioSection();
	/**
	 * Set by zTtsStop and zClose, cleared at the start of each zTtsSayText and checked before each
	 * section.
	 */
	private volatile boolean mFlagInterrupt=false;
	/**
	 * When null, the static ZTtsAudioSection.zSplit cuts the text instead.
	 */
	private final ZTtsSplit mTtsSplit;
	
	public zTtsManager(Context context,zTtsPcmOutHardWare pcmout,int usemediastream){
		this(context,pcmout,usemediastream,null);
	}
	
	/**
	 * With a null context no settings are read and no receiver is registered. pcmout receives
	 * every PCM chunk through mCallBack, which calls it without a null check, so it must be set
	 * before any text is spoken.
	 */
	public zTtsManager(Context context,zTtsPcmOutHardWare pcmout,int usemediastream,ZTtsSplit zspl){
		mContext=context;
		if(mContext!=null){
			zSettings s=new zSettings(mContext);
			if(s.zGet().zGetRole()!=null){
				mRole=s.zGet().zGetRole().zGetIds();
			}
			mSpeed=s.zGet().zGetSpeed();
			
			mSettingsReceiver = new zSettingsReceiver();
			// Not exported, so broadcasts from other apps do not reach this receiver.
			mContext.registerReceiver(mSettingsReceiver,new IntentFilter(zSettings.ACTION),Context.RECEIVER_NOT_EXPORTED);	
		}	
		
		mAudioStreamOut = pcmout;
		
		mTtsSplit = zspl;
	}
	
	/**
	 * The interrupt flag and the media reset come first, so that the speaking loop starts no
	 * further section and a thread blocked in ZAudioSection.run returns. Nulling mTts lets a
	 * later zTtsSayText build a fresh engine.
	 */
	public void zClose(){	
		mFlagInterrupt=true;
		mAudioSection.reset();
		if(mTtsSplit!=null){
			try {
				mTtsSplit.zRelease();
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
	
	/**
	 * Unlike zClose, keeps the engine and the receiver, so a later zTtsSayText reuses them.
	 */
	public void zTtsStop(){
		
		mFlagInterrupt=true;
		
		mAudioSection.reset();
		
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
	 * Without an engine this returns true, and zTtsSayText applies the stored speed when it
	 * creates one; with an engine the engine's answer is returned.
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
	 * Without an engine only the id is stored. With one, a listed role from the current engine's
	 * provider is switched in place; otherwise the engine is rebuilt for the new role. Returns
	 * false for null or unlisted ids, and when no engine can be built for the role, in which case
	 * an engine for the old role is built again.
	 */
	public boolean zTtsSetRole(String roleIds){
		boolean ret=false;
		if(roleIds==null){
			return false;
		}
		if(mTts==null){
			mRole=roleIds;
			ret=true;
		}else{
			zRoleInfo[] roles=zRoleInfo.zListRoles();
			if(roles!=null){
				for (zRoleInfo role : roles) {
					if(!role.zGetIds().equals(roleIds)){continue;}
					if(role.zGetProvider().equals(mTts.zName())){
						if(mTts.zSetRole(roleIds)){
							mRole=roleIds;
							ret=true;
							break;
						}
					}
					// The speaking loop enters this lock before each attempt, so it never starts a
					// section on a half-built engine.
					synchronized (mReSayWait) {
						// Set before the old engine is released, so the section cut off by the
						// release is spoken again by the new one.
						mReSay=true;
						// Released before the new engine is made: both iFlytek engines use the one
						// native engine, which a release destroys.
						mTts.zRelease();
						zTtsStd newTts=zTtsStd.zCreateByRole(roleIds, mCallBack);
						// with no engine for this voice, the old voice's is made again
						mTts=(newTts!=null)?newTts:zTtsStd.zCreateByRole(mRole, mCallBack);
						// given the speed before the speaking thread can use it
						if(mTts!=null){
							mTts.zSetSpeed(mSpeed);
						}
						if(newTts==null){
							break;
						}
					}
					mRole=roleIds;
					ret=true;
					break;
				}
			}
		}
		return ret;
	}
	
	public void zPause()
	{
		// Pausing the player also sets mPaused, which keeps ZAudioSection.run from taking the
		// stopped player for a finished one.
		mAudioSection.pause();
		if(mTts!=null){
			mTts.zPause();
		}
	}
	
	public void zResume()
	{
		// Locked because reset on another thread may null mp at any time.
		synchronized(mAudioSection){
			if(mAudioSection.mp!=null){
				mAudioSection.mp.start();
				mAudioSection.mPaused=false;
			}
		}
		if(mTts!=null){
			mTts.zResume();
		}
	}
	
	/**
	 * Returns the result of the last string section's zSayText; for sections ["a", audio, "b"] it
	 * is zSayText("b"). Returns false when no engine can be made or there are no string sections.
	 */
	public boolean zTtsSayText(String text){
		boolean ret=false;
		if(mTts==null){
			mTts=zTtsStd.zCreateByRole(mRole, mCallBack);
			if(mTts!=null)
				mTts.zSetSpeed(mSpeed);
		}
		if(mTts!=null){
			// Cleared here, so a zTtsStop that came before this call does not cut this text short.
			mFlagInterrupt=false;
			Object[] zTasks=null;
			if(mTtsSplit!=null){
				zTasks=mTtsSplit.zSplit(text);
			}else{
				zTasks=ZTtsAudioSection.zSplit(text);
			}
			// A null split is treated as no sections, so nothing is spoken and false is returned.
			if(zTasks==null){zTasks=new Object[0];}
			for(Object section:zTasks){
				if(mFlagInterrupt){
					break;
				}
				// a role switch sets mReSay, so the current text section is spoken again with the new engine
				do{
					// wait until a running role switch has finished
					synchronized(mReSayWait){}
					// Cleared before speaking, so only a switch during this section makes it
					// repeat.
					mReSay=false;
					if(section instanceof ZTtsAudioSection){
						ZTtsAudioSection audio=(ZTtsAudioSection)section;	
						try {
							Object source=audio.zGetSource(mContext);
							
							mAudioSection.init(source);
							mAudioSection.run();
							
							audio.zSourceRelease(source);
							source=null;
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Audio sections do not use the engine, so they are never repeated after a
						// role switch.
						break;
					}else if(section instanceof String){
						ret= mTts.zSayText((String)section);
					}else{
						ZLog.warn("unkown section . "+section);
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
		public void onReceive(Context context, Intent intent) {
			
			// A missing extra reads as -1 and is ignored.
			int cmd=intent.getIntExtra(zSettings.EXTRA_CMD_INT, -1);
			if(-1!=cmd&&mContext!=null){
				zSettings s=new zSettings(mContext);
				if(zSettings.ZSET_ROLE==cmd){
					if(s.zGet().zGetRole()!=null){
						zTtsSetRole(s.zGet().zGetRole().zGetIds());
					}
				}else if(zSettings.ZSET_ROLE_SPEED==cmd){
					zTtsSetSpeed(s.zGet().zGetSpeed());
				}				
			}
		}
	}
	
	/**
	 * Each PCM chunk is passed on together with this manager; when the output queue is full the
	 * call blocks, which holds back the engine.
	 */
	private zTtsStd.zTtsStdCallBack mCallBack  =new zTtsStd.zTtsStdCallBack() {
		
		@Override
		public void zAudioOutPcm(zTtsStd.zTtsStdCallBack.zAudioInfo ai, byte[] pcm, long pcmlen) {
			mAudioStreamOut.zAddPackagePcmData(zTtsManager.this, ai, pcm, pcmlen);
		}
	};
		
	/**
	 * Plays one audio section; its monitor guards mp and mPaused. init prepares a player, run
	 * starts it and waits, and reset, which also runs on completion or error, releases it and
	 * wakes run.
	 */
	class ZAudioSection implements Runnable,MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener{
		MediaPlayer mp=null;
		// set by pause(), so run() keeps a paused player for zResume
		boolean mPaused=false;
		void init(Object source) throws Exception{
			// Any player left from the previous section is released first.
			reset();
			if(source==null){throw new Exception();}
			
			synchronized(ZAudioSection.this){
				
				mp=new MediaPlayer();
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setOnCompletionListener(ZAudioSection.this);
				mp.setOnErrorListener(ZAudioSection.this);
				
				if(source instanceof AssetFileDescriptor){
					AssetFileDescriptor afd=(AssetFileDescriptor)source;
					FileDescriptor fd=afd.getFileDescriptor();
					if(fd!=null&&fd.valid()){
						mp.setDataSource(fd, afd.getStartOffset(), afd.getLength());
					}else{
						throw new Exception();
					}
				}else if(source instanceof Uri){
					String uri=source.toString();
					if(uri!=null&&uri.startsWith("file://")){
						mp.setDataSource(uri.substring("file://".length()));
					}else{
						mp.setDataSource(mContext,(Uri)source);
					}
				}else{
					ZLog.error("unkown type:"+source);
					throw new Exception();
				}
				
				// Prepared synchronously, so run can start playback at once.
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
			// Wakes run out of its wait(100) at once instead of at the next 100 ms poll.
			notify();
		}
		@Override
		public void run() {
			MediaPlayer player=null;
			synchronized(ZAudioSection.this){
				player=mp;
				if(mp==null){
					return;
				}
			}			
			if(player!=null){
				try {
					player.start();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}	
			}
			synchronized(ZAudioSection.this){
				player=mp;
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
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
	}
}
