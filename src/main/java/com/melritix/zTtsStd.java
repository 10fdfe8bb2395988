/*
 * Defines the engine operations that zTtsManager drives, plus factories that build an
 * implementation for a role in zRoleInfo's list, chosen by provider name. Engines return
 * synthesized audio through zTtsStdCallBack as PCM chunks, which zTtsManager passes on to
 * zTtsPcmOutHardWare.
 */
package com.melritix;

import com.melritix.ej.zTtsStdEj2;
import com.melritix.iflytek.zTtsStdIflytek;
import com.melritix.iflytek0.zTtsStdIflytek0;
import com.dravono.ZLog;

public abstract class zTtsStd {
	
	public abstract String zName();
	
	public abstract boolean zSayText(String text);
	
	public abstract boolean zPause();
	
	public abstract boolean zResume();
	
	public abstract boolean zStop();
	
	public abstract void zRelease();
	
	public abstract boolean zSetSpeed(int speed);
	
	public abstract boolean zSetRole(String role);
	
	public interface zTtsStdCallBack{
		
		/**
		 * The defaults, and the only values the enums allow, are 16 kHz, 16-bit and mono, the same
		 * format zTtsPcmOutHardWare's AudioTrack plays.
		 */
		class zAudioInfo{
			
			public enum SampleRate{
				S16K
			}
			
			public enum PCMBits{
				B16
			}
			
			public enum Channel{
				MONO
			}
			
			public SampleRate mSampleRate = SampleRate.S16K;
			public PCMBits    mPCMBits = PCMBits.B16;
			public Channel    mChannel = Channel.MONO;
		}
		
		/**
		 * Called with each synthesized chunk; the first pcmlen bytes of pcm are audio, and
		 * zTtsPcmOutHardWare writes exactly that many.
		 */
		void zAudioOutPcm(
				zAudioInfo ai,
				byte[] pcm,
				long pcmlen
				);
	}
	

	public static zTtsStd zCreateBySupplier(String supplier,
			zTtsStdCallBack cb){
		return null;
	}
	
	/**
	 * A null or unlisted roleIds falls back to the first listed role. Returns null when there is no
	 * role list or the provider name is not recognised.
	 */
	public static zTtsStd zCreateByRole(String roleIds,
			zTtsStdCallBack cb){
		zTtsStd ret=null;
		
		zRoleInfo[] roles=zRoleInfo.zListRoles();
		if(roles!=null){
			zRoleInfo role=roles[0];
			if(roleIds!=null){
				for(int i=0;i<roles.length;i++){
					if(roles[i].zGetIds().equals(roleIds)){
						role=roles[i]; break;
					}
				}		
			}
			// The role's provider name is compared with each implementation's mName, and the first
			// match builds the engine with the callback.
			if(role.zGetProvider().equals(zTtsStdIflytek.mName)){
				ret= zTtsStdIflytek.create(role, cb);			 
				
			}else if(role.zGetProvider().equals(zTtsStdIflytek0.mName)){
				ret= zTtsStdIflytek0.create(role, cb);			 
				
			}else if(role.zGetProvider().equals(zTtsStdEj2.mName)){
				ret= zTtsStdEj2.create(role, cb);
			}else{
				ZLog.error("unknow provider:"+role.zGetProvider());
			}
		}
		return ret;
	}
	
}
