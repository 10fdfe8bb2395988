package com.caldara.zpackage.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;

import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zIO;

import zz.auth.ZAuthUtils;

/**
 * Keeps the user's information as the login left it (user name and ids in the default
 * preferences). A sync reads it afresh on its own thread; the listener hears the start and the
 * end on the main thread.
 */
public class ZMyUserInfo
{
	public interface zMyUserInfoEvent
	{
		void zMyUserInfoEventOnSyncStart();
		void zMyUserInfoEventOnSyncEnd();
	}

	private static final int MSG_SYNC_START = 0;
	private static final int MSG_SYNC_END = 1;

	private final Context mContext;
	private volatile zMyUserInfoEvent mEvent;
	private volatile ZUserInfo mUserInfo = null;

	private final ZHandler mHandler = new ZHandler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			zMyUserInfoEvent event = mEvent;
			if (event == null)
				return;
			if (msg.what == MSG_SYNC_START)
				event.zMyUserInfoEventOnSyncStart();
			else
				event.zMyUserInfoEventOnSyncEnd();
		}
	};

	/**
	 * Made after a successful login, so it syncs at once.
	 */
	public ZMyUserInfo(Context context, zMyUserInfoEvent event)
	{
		mContext = context;
		mEvent = event;
		zSync();
	}

	/**
	 * The information of the last finished sync, null before the first one ends.
	 */
	public ZUserInfo zGetUserInfo()
	{
		return mUserInfo;
	}

	public void zSync()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				mHandler.handler.sendEmptyMessage(MSG_SYNC_START);
				String name = ZAuthUtils.zGetUserName(mContext);
				String ids = "";
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				if (pref != null)
					ids = pref.getString(zIO.KEYS.sKeyNetIds, "");
				mUserInfo = new ZUserInfo(name == null ? "" : name, ids == null ? "" : ids);
				mHandler.handler.sendEmptyMessage(MSG_SYNC_END);
			}
		}.start();
	}

	/**
	 * The listener hears nothing more; a sync under way still finishes.
	 */
	public void zClose()
	{
		mEvent = null;
	}
}
