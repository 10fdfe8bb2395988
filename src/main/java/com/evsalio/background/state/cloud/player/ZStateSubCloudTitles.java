/*
 * Plays the title audio that the init module's ad data picks for the ids of the last clicked cloud
 * channel, then reports its end to the parent state. When there is no ad, no audio file, or
 * playback fails to start, the constructor ends at once through zEnd. onCompletion releases the
 * player and stream and then fires the end callback, while zOnEnd releases the same things without
 * the callback, for a parent that drops the sub-state itself.
 */
package com.evsalio.background.state.cloud.player;

import android.media.MediaPlayer;

import com.dravono.ZLog;
import com.evsalio.background.ZState;
import com.evsalio.background.ZStateSub;
import com.evsalio.background.module.ZModuleCloudChannel;
import com.evsalio.background.module.init.ZModuleInit;
import com.caldara.zpackage.advertisement.v2.ZAdv;
import com.caldara.zpackage.advertisement.v2.ZAdvT;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.brower.ZChannelManager;

import java.io.File;
import java.io.FileInputStream;

public class ZStateSubCloudTitles extends ZStateSub implements MediaPlayer.OnCompletionListener{
	private MediaPlayer mMediaPlayer=null;
	private FileInputStream mFileInputStream=null;
	public ZStateSubCloudTitles(ZState parent, ZStateSub.ZStateSubEnd event) {
		super(parent, event);
		ZModuleInit module=parent.zGetModule(ZModuleInit.class);
		ZAdv adv=module.zGetAdv();
		ZAdvT advItem =null;
		if(adv!=null){
			// Stays empty when there is no channel module or no last clicked item, and the ad
			// lookup still runs with it.
			String playinfo="";
			ZModuleCloudChannel moduleCloudChannel=parent.zGetModule(ZModuleCloudChannel.class);
			if(moduleCloudChannel!=null){
				ZChannelItem item=moduleCloudChannel.zChannelItemLastClick();
				if(item!=null) playinfo=ZChannelManager.zIds2String(item.getIds());
			}
			advItem=adv.zGetTitleAndPlaying(playinfo);
		}
		if(advItem == null){
			zEnd();
		}else{
			File audio=advItem.zGetAudio();
			if(audio==null){
				zEnd();
			}else{
				mMediaPlayer=new MediaPlayer();
				mMediaPlayer.setOnCompletionListener(this);
				try {
					ZLog.info("adv:"+audio.getPath());
					File file=new File(audio.getPath());
					if(mFileInputStream!=null){
						mFileInputStream.close();
						mFileInputStream=null;
					}
					// Kept in a field so onCompletion or zOnEnd can close it when playback
					// finishes or the sub-state is dropped.
					mFileInputStream = new FileInputStream(file);
					mMediaPlayer.setDataSource(mFileInputStream.getFD());
				    mMediaPlayer.prepare();   // might take long! (for buffering, etc)
				    mMediaPlayer.start();
				    return;
				} catch (Exception e) {
					e.printStackTrace();
					mMediaPlayer.release();
					mMediaPlayer =null;
					zEnd();
				} 
			}
		}
	}
	private void zEnd(){
		onCompletion(null);
	}
	@Override
	public void zOnEnd() {
		if(mMediaPlayer!=null){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if(mFileInputStream!=null){
			try {
				mFileInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mFileInputStream=null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(mMediaPlayer!=null){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if(mFileInputStream!=null){
			try {
				mFileInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mFileInputStream=null;
		}
		if(mZStateSubEnd!=null) mZStateSubEnd.zOnStateSubEnd(this);
	}
}
