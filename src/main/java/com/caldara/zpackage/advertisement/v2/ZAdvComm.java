/*
 * Polls an advertisement server and passes the results to a ZAdCEvent callback. zStart creates a
 * MYStation, a zCommStation built on a ZAdv_V1 package. Its PollHandler reposts itself every
 * second and starts a send once the time since the last reply reaches 120 s, or 20 s on Wi-Fi, or
 * at once after zCommImmediately. zPack fills the package from the callback before a send.
 * OnCallBack records the reply time and, on success, zProcResponse passes each present result to
 * the callback. mIsSending keeps one request in flight at a time, and zClose stops polling through
 * mIsExit.
 */
package com.caldara.zpackage.advertisement.v2;

import android.content.Context;
import android.os.Message;

import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.ksoap2.zKSoap2;
import com.caldara.zpackage.base.ZPackageDef;
import com.caldara.zpackage.base.zCommStation;

public class ZAdvComm {
	private final Context mContext;
	private final ZAdCEvent mZAdCEvent;

	private final static int ZCOMMTIMES = 120;//seconds
	private final static int ZCOMMTIMES_WIFI = 20;//seconds

	private final long mTimeCreate = System.currentTimeMillis();

	public ZAdvComm(final Context context,final ZAdCEvent zcevent)
	{
		this.mContext = context;
		this.mZAdCEvent = zcevent;
	}

	/**
	 * Returns this object's creation time while no station exists; otherwise the station's last
	 * reply time, which starts at the station's creation.
	 */
	public synchronized long zGetTimeLastConnected(  )
	{
		long ret = this.mTimeCreate;
		if( null != this.mMYStation )
		{
			synchronized( this.mMYStation )
			{
				ret = this.mMYStation.mTimeLastReceive;
			}
		}
		return ret;
	}
	
	/**
	 * The station is read under this object's lock but called outside it, so the two locks are
	 * never held together here.
	 */
	public void zCommImmediately(  )
	{
		MYStation st = null;
		synchronized( this )
		{
			st = this.mMYStation;
		}
		if( null != st )
		{
			st.zSetImSend();
		}
	}
	
	
	private MYStation mMYStation = null;
	
	public synchronized void zClose(  )
	{
		if( null != this.mMYStation )
		{
			this.mMYStation.zClose();
			this.mMYStation = null;
		}
	}
	
	/**
	 * Each call builds a new station, which posts its first poll message at once.
	 */
	public synchronized void zStart(  )
	{			
			this.mMYStation = new MYStation(mContext);
	}
	
	public static interface ZAdCEvent
	{
		long zAdcLastTimeAdPlay(  );	

		void zOnAdcAdvBack( final ZAdv_V1.ZADVBack [] abs );
		void zOnAdcDeleteAds( final int [] idds );
		void zOnAdcDownIdd( final ZAdv_V1.ZADDOWN idd );
		void zOnAdcDefaultTitle( final int idd );
		void zOnAdcDefautlMinUnNetAd( final int min );
		void zOnAdcPlayIdd( final int idd );

		int[] zAdcMyIdds(  );
		ZAdv_V1.ZADVBack[] zAdcAdsPlayed(  );
		int zAdcIddDowning(  );

	}
	
	
	
	class MYStation extends zCommStation
	{
		long mTimeLastReceive = System.currentTimeMillis();
		boolean mIsExit = false;
		boolean mIsSending = false;
		/**
		 * Starting true makes the first poll send without waiting an interval.
		 */
		boolean mSendImmediately = true;

		synchronized public void zClose(  )
		{
			this.mIsExit = true;
			this.zRelease();
		}
		
		synchronized public void zSetImSend(  )
		{
			this.mSendImmediately = true;
			// Posts a message so the check runs now instead of at the next one-second tick.
			this.mPollHandler.handler.sendEmptyMessage(0);
		}
		
		final PollHandler mPollHandler = new PollHandler();
		
		public MYStation(Context context) {
			super(context, new ZAdv_V1() );	
			this.mPollHandler.handler.sendEmptyMessage(0);
		}

		class PollHandler extends ZHandler
		{

			@Override
			public void handleMessage(Message msg) {
				boolean issend = false;
				final boolean iswifi = zKSoap2.zIsWifiConnected( ZAdvComm.this.mContext );
				
				// Clearing pending messages before reposting keeps a single poll scheduled.
				this.handler.removeMessages( 0 );
				synchronized( MYStation.this )
				{
					if( mIsExit )
						return;
					
					// The repost comes before the mIsSending check, so polling continues while a
					// request is in flight.
					this.handler.sendEmptyMessageDelayed(0, 1000);
					if(  mIsSending )
						return;
					
					long time = ZAdvComm.ZCOMMTIMES;
					if( iswifi ) time = ZAdvComm.ZCOMMTIMES_WIFI;

					if( mSendImmediately )
					{
						mSendImmediately = false;
						time = 0;
					}
					// Example: last reply 25 s ago on Wi-Fi gives 25 ≥ 20, so it sends; off Wi-Fi,
					// 25 < 120, so it waits.
					final int times = (int) ( (System.currentTimeMillis()-mTimeLastReceive)/1000);

					if( times >= time )
					{
						mIsSending = true;
						issend = true;
					}

					if( !issend ) return;
				}
				zPack();
				zSendPackage();
			}
		};					
		
		public final ZAdv_V1 mPack = (ZAdv_V1) this.mPackage;

		void zPack()
		{
			this.mPack.zClientReset();			
			final boolean isOnWifi = zKSoap2.zIsWifiConnected( ZAdvComm.this.mContext );
			
			
			this.mPack.zClientSetInput(
					isOnWifi, 
					ZAdvComm.this.mZAdCEvent.zAdcLastTimeAdPlay(), 
					ZAdvComm.this.mZAdCEvent.zAdcMyIdds(),
					ZAdvComm.this.mZAdCEvent.zAdcIddDowning(),
					ZAdvComm.this.mZAdCEvent.zAdcAdsPlayed());
		}

		@Override
		public boolean OnSendMsg(int PackageID, String PackageName) {
			synchronized( this )
			{
				if( this.mIsSending ) return false;
				this.mSendImmediately = false;
				this.mIsSending = true;
			}
			zPack();
			return true;
		}

		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			zProcBack( ErrId );		
		}
		
		/**
		 * The reply time is updated on failure too, so after an error the next timed send waits a
		 * full interval.
		 */
		synchronized void zProcBack( final int ErrId ) 
		{					
			this.mTimeLastReceive = System.currentTimeMillis();
			if(  this.mIsExit || ErrId != ZPackageDef.zOK ) 
				this.mIsSending = false;
			else
			{
				this.zProcResponse();
				this.mIsSending = false;
			}
		}

		/**
		 * Each result is forwarded only when present. A title of 0 is passed on, but a playing idd
		 * must be above 0.
		 */
		void zProcResponse( )
		{
			{
				final ZAdv_V1.ZADDOWN iddinfo = this.mPack.zClientGetADDown();
				if( null != iddinfo )
					ZAdvComm.this.mZAdCEvent.zOnAdcDownIdd(iddinfo);
			}
			{
				final int [] idds = mPack.zClientGetIddsDel();
				if( null != idds && idds.length > 0 )
					ZAdvComm.this.mZAdCEvent.zOnAdcDeleteAds(idds);
			}
			{
				final int idd = mPack.zClientGetTitle();
				if( idd >= 0 )
					ZAdvComm.this.mZAdCEvent.zOnAdcDefaultTitle(idd);
			}
			{
				final int min = mPack.zClientGetMinAdUnNet();
				if( min > 0 )
					ZAdvComm.this.mZAdCEvent.zOnAdcDefautlMinUnNetAd( min );
			}
			{
				final ZAdv_V1.ZADVBack [] adbs = mPack.zClientGetAdsBack(  );
				if( null != adbs && adbs.length > 0 )
					ZAdvComm.this.mZAdCEvent.zOnAdcAdvBack(adbs);
			}
			{
				final int idd = mPack.zClientGetIddPlaying();
				if( idd > 0 )
					ZAdvComm.this.mZAdCEvent.zOnAdcPlayIdd(idd);
			}
		}
	}
}
