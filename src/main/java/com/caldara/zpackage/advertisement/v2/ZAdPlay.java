package com.caldara.zpackage.advertisement.v2;

import android.content.Context;
import android.os.Message;

import com.caldara.terminal.io.ZHandler;

/**
 * Decides when an ad plays: the ad id the server pushed (zSetPlayIdd), or, once the server has
 * not been reached for the given minutes (zSetMinDefaultUnconnetAD), the default ad every that
 * many minutes. A timer on the main looper checks and asks the event to play.
 */
public class ZAdPlay
{
    private final static int ZCHECKTIME = 10 * 1000;//ms

    private final ZADPlayEvent mZADPlayEvent;
    private final PlayHandler mPlayHandler = new PlayHandler();

    private boolean mIsExit = false;
    private int mPlayIdd = -1;
    private int mMinDefault = -1;

    public ZAdPlay(Context context, ZADPlayEvent event)
    {
        mZADPlayEvent = event;
        mPlayHandler.handler.sendEmptyMessageDelayed(0, ZCHECKTIME);
    }

    public synchronized void zClose()
    {
        mIsExit = true;
        mPlayHandler.handler.removeMessages(0);
    }

    public synchronized void zSetMinDefaultUnconnetAD(int min)
    {
        mMinDefault = min;
    }

    /**
     * The pushed ad is tried once, at once on the timer's thread.
     */
    public synchronized void zSetPlayIdd(int idd)
    {
        mPlayIdd = idd;
        if (!mIsExit) {
            mPlayHandler.handler.sendEmptyMessage(0);
        }
    }

    public interface ZADPlayEvent
    {
        int zAdpGetADUnconnect();

        /**
         * -1 when nobody can play an ad now.
         */
        long zAdpGetTimeLastAdPlay();

        long zAdpGetTimeLastConnect();

        boolean zAdpPlay(int idd);
    }

    class PlayHandler extends ZHandler
    {
        @Override
        public void handleMessage(Message msg)
        {
            int idd;
            int min;
            synchronized (ZAdPlay.this) {
                handler.removeMessages(0);
                if (mIsExit) {
                    return;
                }
                handler.sendEmptyMessageDelayed(0, ZCHECKTIME);
                idd = mPlayIdd;
                mPlayIdd = -1;
                min = mMinDefault;
            }

            if (idd >= 0) {
                mZADPlayEvent.zAdpPlay(idd);
                return;
            }

            if (min > 0) {
                final long now = System.currentTimeMillis();
                final long span = min * 60 * 1000L;
                final long lastPlay = mZADPlayEvent.zAdpGetTimeLastAdPlay();
                if (lastPlay >= 0 && now - lastPlay >= span
                        && now - mZADPlayEvent.zAdpGetTimeLastConnect() >= span) {
                    mZADPlayEvent.zAdpPlay(mZADPlayEvent.zAdpGetADUnconnect());
                }
            }
        }
    }
}
