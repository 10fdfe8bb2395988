/*
 * Keeps user settings (role ids, speed and four VTM read modes) in a serializable zSettingsParam.
 * The object is loaded through zObject2 when zSettings is built, or created with defaults when
 * nothing loads. zSet changes one setting chosen by a ZSET_ command code. Only when the value
 * actually changes does it save the whole object back through zObject2. If a Context was given, it
 * also broadcasts an Intent with ACTION and the command code in EXTRA_CMD_INT. zGet returns the
 * live object, so readers see zSet changes without reloading.
 */
package com.caldara.terminal.settings.data;

import android.content.Context;
import android.content.Intent;

import com.melritix.zRoleInfo;
import com.caldara.terminal.io.zObject2;

import java.io.Serializable;

public class zSettings {
	private final Context mContext;
	final public static String ACTION = "com.caldara.terminal.settings.data.zSettings";
	final public static String EXTRA_CMD_INT = "CMD";

	/**
	 * These are the read modes stored in the four VTM fields; VTM_READ_ALL is the default.
	 */
	public final static int VTM_READ_ALL = 0;
	public final static int VTM_READ_EMPH = 1;
	public final static int VTM_READ_NONE = 2;
	
	/**
	 * These codes select the setting in zSet and are sent as the broadcast extra; the VTM codes
	 * also key zGetVTMMode and zSetVTMMode.
	 */
	public final static int ZSET_ROLE= 1;
	public final static int ZSET_ROLE_SPEED = 2;
	public final static int ZSET_VTM_SECTION = 3;
	public final static int ZSET_VTM_READER = 4;
	public final static int ZSET_VTM_AUTHOR = 5;
	public final static int ZSET_VTM_TRANS = 6;

	
	private final zSettingsParam mSettingsParam;
	
	public zSettings( final Context context  ) 
	{
		this.mContext = context;
		zSettingsParam st = (zSettingsParam) zObject2.zLoad( zSettingsParam.class , null );
		if( null == st )
			st = new zSettingsParam();
		mSettingsParam = st;
	}

	/**
	 * Without a context, changes are still saved but nothing is broadcast.
	 */
	public zSettings(  ) 
	{
		this.mContext = null;
		zSettingsParam st = (zSettingsParam) zObject2.zLoad( zSettingsParam.class , null );
		if( null == st )
			st = new zSettingsParam();
		mSettingsParam = st;
		
	}

	public zSettingsParam zGet()
	{
		return this.mSettingsParam;
	}
	
	public void zSet(final int cmd,final Object Obj)
	{
		boolean chg = false;
		switch( cmd )
		{
			case zSettings.ZSET_ROLE:
				if( Obj instanceof zRoleInfo )
				{
					final zRoleInfo ri = ( zRoleInfo) Obj;
					// Null ids are ignored, and the same ids as stored count as no change.
					if(  null != ri.zGetIds() && !ri.zGetIds().equals(this.mSettingsParam.mParamRole) )
					{
						chg = true;
						this.mSettingsParam.mParamRole = ri.zGetIds();
					}
				}
				break;
			case zSettings.ZSET_ROLE_SPEED:
				if( Obj instanceof Integer )
				{
					final Integer spd = ( Integer ) Obj;
					// spd is unboxed, so this is a numeric comparison. The range is 0 to
					// zGetSpeedMax inclusive: 9 is accepted and 10 is rejected.
					if( this.mSettingsParam.mParamSpeed != spd 
							&& spd <= this.mSettingsParam.zGetSpeedMax() 
							&& spd >= 0 )
					{
						chg = true;
						this.mSettingsParam.mParamSpeed = spd;
					}
				}
				break;
			case zSettings.ZSET_VTM_AUTHOR:
			case zSettings.ZSET_VTM_READER:
			case zSettings.ZSET_VTM_SECTION:
			case zSettings.ZSET_VTM_TRANS:
				if( Obj instanceof Integer )
				{
					final int newval = ( Integer ) Obj;
					final int old = this.mSettingsParam.zGetVTMMode( cmd );
					if( newval != old )
					{
						this.mSettingsParam.zSetVTMMode( cmd , newval );
						chg = true;
					}
				}
				break;
				
		}
		// An unknown cmd, a wrong value type or an unchanged value leaves storage untouched and
		// sends no broadcast.
		if( chg )
		{
			zObject2.zSave(  this.mSettingsParam , null );
			if( null != this.mContext )
			{
				final Intent i = new Intent( zSettings.ACTION );
				i.putExtra(zSettings.EXTRA_CMD_INT, cmd );
				this.mContext.sendBroadcast(i);
			}
		}
	}
	
	/**
	 * This whole object is what zObject2 saves and loads, so its fields define the stored form.
	 */
	public static class zSettingsParam implements Serializable 
	{
		private static final long serialVersionUID = 1L;
		private String mParamRole = "";
		
		private int mParamSpeed = 5;

		private int mVTMSection = zSettings.VTM_READ_ALL;
		private int mVTMReader = zSettings.VTM_READ_ALL;
		private int mVTMAuthor = zSettings.VTM_READ_ALL;
		private int mVTMTrans = zSettings.VTM_READ_ALL;

		
		/**
		 * An unknown section returns 0, which equals VTM_READ_ALL.
		 */
		public int zGetVTMMode( final int section )
		{
			int ret = 0;
			switch( section )
			{
			case zSettings.ZSET_VTM_AUTHOR:
				ret = this.mVTMAuthor;
				break;
			case zSettings.ZSET_VTM_READER:
				ret = this.mVTMReader;
				break;
			case zSettings.ZSET_VTM_SECTION:
				ret = this.mVTMSection;
				break;
			case zSettings.ZSET_VTM_TRANS:
				ret = this.mVTMTrans;
				break;
			}
			return ret;
		}

		void zSetVTMMode( final int section , final int val )
		{
			switch( section )
			{
			case zSettings.ZSET_VTM_AUTHOR:
				this.mVTMAuthor = val;
				break;
			case zSettings.ZSET_VTM_READER:
				this.mVTMReader = val;
				break;
			case zSettings.ZSET_VTM_SECTION:
				this.mVTMSection = val;
				break;
			case zSettings.ZSET_VTM_TRANS:
				this.mVTMTrans = val;
				break;
			}
		}
		
		/**
		 * Matches the stored ids against the listed roles. It returns null only when no roles are
		 * listed.
		 */
		public zRoleInfo zGetRole(  )
		{
			zRoleInfo ret = null;
			final zRoleInfo[] zris = zRoleInfo.zListRoles();
			if( null != zris && zris.length > 0 )
			{
				for( final zRoleInfo ri : zris )
				{
					if(  null != ri.zGetIds() && ri.zGetIds().equals( this.mParamRole) )
					{
						ret = ri;
						break;
					}
				}
				// fall back to the first role
				if( null == ret )
					ret = zris[0];
			}
			return ret;
		}
		
		public int zGetSpeed( )
		{
			return this.mParamSpeed;
		}
		
		public int zGetSpeedMax( )
		{
			return 9;
		}
		
		public zSettingsParam(  )
		{
			this.zInit();
		}
		
		/**
		 * The default role is the first listed role's ids; it stays empty when the list is null or
		 * empty.
		 */
		private void zInit()
		{
			final zRoleInfo[] zris = zRoleInfo.zListRoles();
			if( null != zris && zris.length > 0 )
			{
				this.mParamRole = zris[0].zGetIds();
			}
		}
	}
}
