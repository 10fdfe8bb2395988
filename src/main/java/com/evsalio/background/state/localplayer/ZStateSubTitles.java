/*
 * A sub-state that plays one audio clip before the owner continues. The constructor asks the init
 * module's advertisement source for a title item, keyed by the last clicked cloud channel's ids
 * when that channel is available. If the item has an audio file, it plays the file through
 * MediaPlayer. Otherwise it finishes at once. Every finish path goes through onCompletion, which
 * releases the player and stream and then notifies the end listener. zOnEnd releases the same
 * resources without notifying anyone.
 */
package com.evsalio.background.state.localplayer;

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

public class ZStateSubTitles extends ZStateSub implements MediaPlayer.OnCompletionListener
{
    private MediaPlayer      mMediaPlayer = null;
    private FileInputStream  mFileInputStream = null;

    public ZStateSubTitles(ZState zState, ZStateSub.ZStateSubEnd zStateSubEnd)
    {
        super(zState, zStateSubEnd);

        // The init module is taken from the owning state and used directly with no null check.
        ZModuleInit mi = zState.zGetModule(ZModuleInit.class);

        ZAdv adv = mi.zGetAdv();
        ZAdvT advItem = null;
        if (null != adv)
        {
            // The key stays empty when the cloud-channel module or its last clicked item is
            // absent.
            String playinfo = "";
            ZModuleCloudChannel moduleCloudChannel = zState.zGetModule(ZModuleCloudChannel.class);
            if(null != moduleCloudChannel)
            {
                ZChannelItem item = moduleCloudChannel.zChannelItemLastClick();
                if(null != item)
                {
                    playinfo = ZChannelManager.zIds2String(item.getIds());

                }
            }

            // The item depends on the ids string of the last clicked channel.
            advItem = adv.zGetTitleAndPlaying(playinfo);
        }

        if (null != advItem)
        {
            File audio  = advItem.zGetAudio();

            // An item with no audio file falls through to zEnd below.
            if(null != audio)
            {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnCompletionListener(this);
                try
                {
                    ZLog.info("adv:" + audio.getPath());

                    File file = new File(audio.getPath());
                    if (null != mFileInputStream)
                    {
                        mFileInputStream.close();
                        mFileInputStream = null;
                    }
                    // The stream is kept in a field because the player reads from its file
                    // descriptor. It stays open during playback and is closed in onCompletion or
                    // zOnEnd.
                    mFileInputStream = new FileInputStream(file);
                    mMediaPlayer.setDataSource(mFileInputStream.getFD());
                    // prepare is synchronous, so a file that is unreadable or not audio fails here
                    // and goes to the catch block.
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                } catch (Exception e)
                {
                    e.printStackTrace();
                    // Released and nulled before zEnd, so onCompletion skips the player and only
                    // closes the stream and notifies the owner.
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    zEnd();
                }
                // The return keeps a successful or failed playback from also reaching the zEnd
                // below, which would notify the owner twice.
                return;
            }

        }

        zEnd();
    }

    /**
     * Passes null to the completion handler, so an early finish does the same cleanup and
     * notification as a natural playback end.
     */
    private void zEnd()
    {
        onCompletion(null);
    }

    /**
     * Called by the owner when it cancels the sub-state. It frees the player and stream but does
     * not call the end listener.
     */
    @Override
    public void zOnEnd()
    {
        if(null != mMediaPlayer)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (null != mFileInputStream)
        {
            try
            {
                mFileInputStream.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            mFileInputStream = null;
        }
    }

    /**
     * MediaPlayer calls this when the clip ends, and zEnd calls it with null. The argument is
     * ignored either way, and each field is checked against null, so repeat calls do no double
     * cleanup.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if(null != mMediaPlayer)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (null != mFileInputStream)
        {
            try
            {
                mFileInputStream.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            mFileInputStream = null;
        }

        if (null != mZStateSubEnd )
        {
            mZStateSubEnd.zOnStateSubEnd(this);
        }
    }
}
