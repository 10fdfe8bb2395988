/*
 * Keeps three message lists: the user's history, unread messages and messages waiting to be sent.
 * It also exchanges messages with a server through MYStation. Each list is a ZLogMessage subclass
 * saved through zObject2 under its simple class name, so the static methods reach the same stored
 * data through fresh instances. MYStation's handler ticks once a second and sends when the
 * outgoing list has messages or 60 ticks have passed. On zOK, sent messages leave the outgoing
 * list, and received ones are added to history and unread and passed to the listener. mIsSending
 * keeps to one exchange at a time.
 */
package com.caldara.zpackage.message;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;

import com.dravono.ZLog;
import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zIO;
import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.base.ZPackageDef;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.login.zLogin;
import com.caldara.zpackage.message.zMessage_V1.zMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class ZMessageAction {
	public interface ZMessageActionEvent
	{
		void zOnReceiveNewMessage(zMessage[] messages);
	}
	/**
	 * Each instance loads its own copy of the list when it is built, so changes made through one
	 * instance are not seen by another that already exists. The synchronized methods guard only a
	 * single instance.
	 */
	static class ZLogMessage implements Serializable
	{
		private static final long serialVersionUID = 1944420577929146056L;
		
		private final ArrayList<zMessage> mItems;
		
		public ZLogMessage()
		{
			@SuppressWarnings("unchecked")
			ArrayList<zMessage> items = (ArrayList<zMessage>)zObject2.zLoad(this.getClass().getSimpleName(), null);
			if (items == null)
			{
				items = new ArrayList<zMessage_V1.zMessage>();
			}
			mItems = items;
		}
		
		public synchronized zMessage[] zGetMessages()
		{
			// An empty list gives null, not an empty array, so callers must check for null.
			return mItems.size() <= 0 ? null : mItems.toArray(new zMessage[mItems.size()]);
		}
		
		public synchronized void zAdd(zMessage message)
		{
			if (message != null)
			{
				// New items go to the front, so the list runs newest first.
				mItems.add(0,message);
				zSave(mItems);
			}
		}
		
		public synchronized void zDeleteMessage(zMessage message)
		{
			if (message != null)
			{
				// The sent array from zGetMessages holds the same objects as the list, so
				// CallBack's removals match the stored entries.
				mItems.remove(message);
				zSave(mItems);
			}
		}
		
		public synchronized void zDeleteAll()
		{
			mItems.clear();
			zSave(mItems);
		}
		
		private void zSave(ArrayList<zMessage> items)
		{
			if (items != null)
			{
				zObject2.zSave(this.getClass().getSimpleName(), items, null);
			}
		}
	}
	static class ZUserMessages extends ZLogMessage
	{
		private static final long serialVersionUID = -2223449203373906098L;
		
		public ZUserMessages()
		{
			super();
		}
		
	}
	
	static class ZUserNewMessages extends ZLogMessage
	{
		private static final long serialVersionUID = 1484115323880974769L;
		
		public ZUserNewMessages()
		{
			super();
		}
	}
	
	static class ZSendWaitMessages extends ZLogMessage
	{
		private static final long serialVersionUID = 3339416806162992116L;
		
		/**
		 * Every construction scans the crash directory and skips files over 8 KB. It stops adding
		 * once the text passes 512 KB and deletes each file it reads, even if reading failed. All
		 * text becomes one message; for example, three 2 KB files give one message with three
		 * name-headed sections.
		 */
		public ZSendWaitMessages()
		{
			super();
			//read Crash log file add to message
			if (zIO.zGetCrashExceptiionPath() != null) {
				File logfile = new File(zIO.zGetCrashExceptiionPath());
				File[] errFiles = logfile.listFiles();
				if (errFiles != null && errFiles.length > 0) {
					StringBuilder logmsg = new StringBuilder("");
					for (File lf : errFiles) {
						if (lf != null && lf.isFile()
								&& lf.length() <= (8 * 1024)) {
							if (logmsg.length() > (512 * 1024))
								break;
							logmsg.append(lf.getName());
							logmsg.append("\n");
							FileReader fr;
							try {
								fr = new FileReader(lf);
								try {
									BufferedReader br = new BufferedReader(fr);
									String line = null;
									while ((line = br.readLine()) != null) {
										logmsg.append(line);
										logmsg.append("\n");
									}
									br.close();
									fr.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							}

							logmsg.append("\n");
							lf.delete();
							
							// The whole text gathered so far is logged again after each file.
							ZLog.error(logmsg.toString());
						}
					}
					if (logmsg.length() > 0) {
						// With a null context zGetUserName skips preferences and takes the name
						// from the saved record.
						String sender = zLogin.zGetUserName(null);
						zMessage msg = new zMessage(0, zIO.zXReaderDevelopers,
								sender, 0, null, logmsg.toString());
						zAdd(msg);
					}
				}
			}
		}
	}
	
	class MYStation extends zCommStation
	{
		private volatile boolean mIsSending = false;
		/**
		 * Starting at 60 means the first tick already reaches the limit and sends at once.
		 */
		private volatile int mTimeS = 60;
		private volatile zMessage[] mMessageSend = null;
		
		public MYStation(Context context) {
			super(context, new zMessage_V1());
			// Starts the once-a-second loop; it keeps re-posting itself while mMYStation is set.
			mHandler.handler.sendEmptyMessage(0);
		}
		
		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			if (mZMessageActionEvent != null)
			{
				// With a listener the result is handled through mCallBackHandler; without one it is
				// handled inline.
				mCallBackHandler.handler.sendEmptyMessage(ErrId);
			}
			else
			{
				CallBack(ErrId);
				mIsSending = false;
			}
		}
		
		protected void CallBack(int ErrId) {
			// The outgoing payload is cleared before the reply is read, so the same messages are
			// not attached again.
			mPack.zClientSetMessage((zMessage[]) null);
			if (ErrId == ZPackageDef.zOK)
			{
				if (mMessageSend != null)
				{
					for (zMessage smsg : mMessageSend)
					{
						// Sent messages leave the outgoing list only on zOK.
						mZSendWaitMessages.zDeleteMessage(smsg);
					}
					mMessageSend = null;
				}
				
				zMessage[] msgs = mPack.zClientGetMessage();
				if (msgs != null && msgs.length > 0)
				{
					if (mContext != null)
					{
						if (mMediaPlayer != null)
						{
							mMediaPlayer.reset();
							mMediaPlayer.release();
							mMediaPlayer = null;
						}
						
						mMediaPlayer = null;
						if (mMediaPlayer != null)
							mMediaPlayer.start();
					}
					
					// Because each add goes to the front, the last message in the array ends up
					// first in both lists.
					for (zMessage msg : msgs)
					{
						mZUserMessages.zAdd(msg);
						mZUserNewMessages.zAdd(msg);
					}
					
					if (mZMessageActionEvent != null)
						mZMessageActionEvent.zOnReceiveNewMessage(msgs);
				}
			}
			else
			{
				// Unsent messages stay in the outgoing list for the next round.
				mMessageSend = null;
			}
		}
		
		private final ZHandler mHandler = new ZHandler()
		{
			@Override
			public void handleMessage(Message msg) {
				// Once zClose sets mMYStation to null, no new tick is posted and the loop stops.
				if (mMYStation != null)
				{
					if (mIsSending)
					{
						mHandler.handler.sendEmptyMessageDelayed(0, 1000);
					}
					else
					{
						++mTimeS;

						zMessage[] msgs = mZSendWaitMessages.zGetMessages();
						// After a send mTimeS is 0 and each idle tick adds 1, so the 60th idle
						// tick, about a minute, polls the server; waiting messages go on the next
						// tick.
						if (((msgs != null &&  msgs.length > 0) ||
								mTimeS >= 60)) {
							mMYStation.zSendPackage();
						}
						mHandler.handler.sendEmptyMessageDelayed(0, 1000);
					}
				}
			}
		};
		private final ZHandler mCallBackHandler = new ZHandler()
		{
			@Override
			public void handleMessage(Message msg) {
				CallBack(msg.what);
				mIsSending = false;
			}
		};
		@Override
		public boolean OnSendMsg(int PackageID, String PackageName) {
			boolean result = false;
				if (!mIsSending)
				{
					mIsSending = true;
					mTimeS = 0;
					
					mMessageSend = mZSendWaitMessages.zGetMessages();
					if (mMessageSend != null &&  mMessageSend.length > 0)
					{
						mPack.zClientSetMessage(mMessageSend);
					}
					else
					{
						mPack.zClientSetMessage((zMessage[]) null);
					}
					result = true;
				}
			return result;	
		}
		
		@Override
		public int zSendPackage() {
			mTimeS = 0;
			if (!mIsSending && mMessageSend == null)
			{
				mMessageSend = mZSendWaitMessages.zGetMessages();
				if (mMessageSend != null &&  mMessageSend.length > 0)
				{
					mPack.zClientSetMessage(mMessageSend);
				}
				else
				{
					mPack.zClientSetMessage((zMessage[]) null);
				}
				mIsSending = true;
				return super.zSendPackage();
			} 
			else
			{
				return -1;
			}
			
		}
		/**
		 * This is the package given to super, cast so the zMessage_V1 methods can be called.
		 */
		private final zMessage_V1 mPack = (zMessage_V1) mPackage;
	};
	
	private final Context mContext;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * These field initializers run before the constructor body, so the lists exist before
	 * MYStation's first tick uses them.
	 */
	private final ZSendWaitMessages mZSendWaitMessages = new ZSendWaitMessages();
	private final ZUserMessages mZUserMessages = new ZUserMessages();
	private final ZUserNewMessages mZUserNewMessages = new ZUserNewMessages();
	
	/**
	 * OnCallBack reads this field to choose between the handler and an inline call.
	 */
	private volatile ZMessageActionEvent mZMessageActionEvent = null;
	private MYStation mMYStation;
	
	public ZMessageAction(Context context)
	{
		mContext = context;
		mMYStation = new MYStation(mContext);
	}
	
	/**
	 * Nulling mMYStation stops the polling loop at its next tick.
	 */
	public void zClose()
	{
		mZMessageActionEvent = null;
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mMYStation != null)
		{
			mMYStation.zRelease();
			mMYStation = null;
		}
	}
	
	public void zSetZMessageActionEvent(ZMessageActionEvent event)
	{
		mZMessageActionEvent = event;
	}
	
	public static zMessage[] zSaticGetUserMessages()
	{
		return (new ZUserMessages()).zGetMessages();
	}
	
	public static void zSaticDeleteAllUserMessage()
	{
		(new ZUserMessages()).zDeleteAll();
	}
	
	/**
	 * These fresh instances do not change a live ZMessageAction's lists, which keep their loaded
	 * copies; building ZSendWaitMessages also scans the crash directory again.
	 */
	public static void zSaticSendMessage(zMessage message)
	{
		(new ZSendWaitMessages()).zAdd(message);
		(new ZUserMessages()).zAdd(message);
	}
	
	public static int zStaticNewMessageCount()
	{
		zMessage[] msg = (new ZUserNewMessages()).zGetMessages();
		return msg != null ? msg.length : 0;
	}
	
	public static void zSaticCleanNewMessage()
	{
		(new ZUserNewMessages()).zDeleteAll();
	}
	
	public zMessage[] zGetUserMessages()
	{
		return mZUserMessages.zGetMessages();
	}
	
	public void zDeleteAllUserMessage()
	{
		mZUserMessages.zDeleteAll();
	}
	
	/**
	 * The message goes into the outgoing list, and the next tick sends it.
	 */
	public void zSendMessage(zMessage message)
	{
		mZSendWaitMessages.zAdd(message);
		mZUserMessages.zAdd(message);
	}
	
	public int zNewMessageCount()
	{
		zMessage[] msg = mZUserNewMessages.zGetMessages();
		return msg != null ? msg.length : 0;
	}
	
	public void zCleanNewMessage()
	{
		mZUserNewMessages.zDeleteAll();
	}
}
