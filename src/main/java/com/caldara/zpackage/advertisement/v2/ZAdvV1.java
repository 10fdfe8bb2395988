/*
 * Ties the ad parts together: implements ZAdv for the app and acts as event sink for ZAdvComm and
 * ZAdPlay, routing their calls to ZAdvManager and to a persisted log of plays. Each play goes into
 * ZAdvPlayed, saved through zObject2, and triggers zCommImmediately; entries passed to
 * zOnAdcAdvBack are removed from the log. The registered ZAdvEvent listener is guarded by this
 * object's lock and read once per play.
 */
package com.caldara.zpackage.advertisement.v2;

import android.content.Context;

import com.caldara.terminal.io.zObject2;

import java.io.Serializable;
import java.util.ArrayList;

public class ZAdvV1 implements ZAdv, ZAdvComm.ZAdCEvent, ZAdPlay.ZADPlayEvent
{
    public static final String ZPACKNAME = "zadv1";

    /**
     * Guarded by this object's monitor; in zAdpPlay the listener decides whether an ad is shown.
     */
    private ZAdv.ZAdvEvent mZAdvEvent = null;

    private final ZAdvManager mZAdvManager;
    private final ZAdvComm mZAdvComm;
    private final ZAdPlay mZAdPlay;
    private final ZAdvPlayed mZAdvPlayed;

    public ZAdvV1(Context context)
    {
        ZAdvPlayed ap = (ZAdvPlayed) zObject2.zLoad(ZAdvPlayed.class, ZAdvV1.ZPACKNAME);
        if (ap == null) {
            ap = new ZAdvPlayed();
        }
        mZAdvPlayed = ap;

        mZAdvManager = new ZAdvManager();
        mZAdPlay = new ZAdPlay(context, this);
        mZAdvComm = new ZAdvComm(context, this);
    }

    /**
     * Clears the listener first so zAdpPlay and zAdcLastTimeAdPlay stop using it, then closes
     * ZAdvManager last, which waits for a running download and deletes unpacked folders.
     */
    @Override
    public void zClose()
    {
        synchronized (this) {
            mZAdvEvent = null;
        }

        mZAdvComm.zClose();
        mZAdPlay.zClose();
        mZAdvManager.zClose();

    }

    @Override
    public void zStart()
    {
        mZAdvComm.zStart();
    }

    /**
     * Records a play only when a title ad exists; the result is null if the title idd is negative
     * or its package cannot be read.
     */
    @Override
    public ZAdvT zGetTitleAndPlaying(String remark)
    {
        ZAdvT adv = mZAdvManager.mZAdvM.zGetAdTitle();
        if (adv != null) {
            ZAdv_V1.ZADVBack adb = new ZAdv_V1.ZADVBack(System.currentTimeMillis(), adv.mIdd, remark);
            mZAdvPlayed.zAdd(adb);
            mZAdvComm.zCommImmediately();
        }

        return adv;
    }

    @Override
    public ZAdvT zGetTitle()
    {
        return mZAdvManager.mZAdvM.zGetAdTitle();
    }



    @Override
    public synchronized void zRegister(ZAdv.ZAdvEvent advEvent)
    {
        mZAdvEvent = advEvent;
    }

    @Override
    public synchronized void zUnRegister(ZAdv.ZAdvEvent advEvent)
    {
        if (mZAdvEvent == advEvent) {
            mZAdvEvent = null;
        }
    }

    @Override
    public ZAdv_V1.ZADVBack[] zAdcAdsPlayed()
    {
        return mZAdvPlayed.zGet();
    }

    /**
     * Returns -1 while no listener is registered, otherwise the time of the last recorded play.
     */
    @Override
    public long zAdcLastTimeAdPlay()
    {
        synchronized (this) {
            if (mZAdvEvent == null) {
                return -1;
            }
        }

        return mZAdvPlayed.zGetLastTimeAdd();
    }

    @Override
    public int[] zAdcMyIdds()
    {
        return mZAdvManager.mZAdvM.zGetMyIdds();
    }

    @Override
    public int zAdcIddDowning()
    {
        return mZAdvManager.zGetIddDowning();
    }

    @Override
    public void zOnAdcAdvBack(ZAdv_V1.ZADVBack[] adbs)
    {
        mZAdvPlayed.zDel(adbs);
    }

    @Override
    public void zOnAdcDefaultTitle(int idd)
    {
        mZAdvManager.mZAdvM.zSetNewIddTitle(idd);
    }

    @Override
    public void zOnAdcDefautlMinUnNetAd(int min)
    {
        mZAdPlay.zSetMinDefaultUnconnetAD(min);
    }

    @Override
    public void zOnAdcDeleteAds(int[] idds)
    {
        mZAdvManager.mZAdvM.zDeleteIdds(idds);
    }

    @Override
    public void zOnAdcDownIdd(ZAdv_V1.ZADDOWN iddinfo)
    {
        mZAdvManager.zStartDownIdd(iddinfo);
    }

    @Override
    public void zOnAdcPlayIdd(int idd)
    {
        mZAdPlay.zSetPlayIdd(idd);
    }

    @Override
    public int zAdpGetADUnconnect()
    {
        ZAdvT adv = mZAdvManager.mZAdvM.zGetAdTitle();
        if (adv != null) {
            return adv.mIdd;
        }
        return -1;
    }

    @Override
    public long zAdpGetTimeLastAdPlay()
    {
        return zAdcLastTimeAdPlay();
    }

    @Override
    public long zAdpGetTimeLastConnect()
    {
        return mZAdvComm.zGetTimeLastConnected();
    }

    /**
     * A play is recorded only if the listener accepts it; the listener is copied under the lock
     * and called after the lock is released.
     */
    @Override
    public boolean zAdpPlay(int idd)
    {
        if (idd < 0) {
            return false;
        }

        ZAdv.ZAdvEvent advEvent;
        synchronized (this) {
            advEvent = mZAdvEvent;
        }

        ZAdvT adv = mZAdvManager.mZAdvM.zGetAd(idd);
        if (advEvent != null && adv != null) {
            if (advEvent.zOnAdvPlay(adv)) {
                mZAdvPlayed.zAdd(new ZAdv_V1.ZADVBack(System.currentTimeMillis(), idd, advEvent.zGetRemark()));
                mZAdvComm.zCommImmediately();
                return true;
            }
        }

        return false;
    }

    static class ZAdvPlayed implements Serializable
    {
        private static final long serialVersionUID = -1651157878034239474L;

        private final ArrayList<ZAdv_V1.ZADVBack> mItems = new ArrayList<>();
        /**
         * Not serialized; a log restored by deserialization holds 0 here, since field initializers
         * do not run then, until the next zAdd.
         */
        private transient long mLastTimeAdd = System.currentTimeMillis();

        public synchronized long zGetLastTimeAdd()
        {
            return mLastTimeAdd;
        }

        public synchronized void zAdd(ZAdv_V1.ZADVBack vbacks)
        {
            if (vbacks != null) {
                mItems.add(vbacks);
                mLastTimeAdd = System.currentTimeMillis();
                zObject2.zSave(this, ZPACKNAME);
            }
        }

        public synchronized ZAdv_V1.ZADVBack[] zGet()
        {
            return mItems.toArray(new ZAdv_V1.ZADVBack[mItems.size()]);
        }

        /**
         * Each given entry removes at most its first equal item; the log is saved even if nothing
         * matched.
         */
        public synchronized void zDel(ZAdv_V1.ZADVBack[] vbacks)
        {
            if (vbacks == null || vbacks.length <= 0) {
                return;
            }

            for (ZAdv_V1.ZADVBack vb : vbacks) {
                mItems.remove(vb);
            }
            zObject2.zSave(this, ZPACKNAME);
        }
    }
}
