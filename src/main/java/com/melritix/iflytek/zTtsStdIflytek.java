/*
 * Adapts zTtsIflytek to the zTtsStd interface: create builds the resource path from a role and
 * applies the role's id, and zSetRole looks the id up in the role list before passing that role's
 * first number to the engine.
 */
package com.melritix.iflytek;

import android.annotation.SuppressLint;

import com.melritix.zRoleInfo;
import com.melritix.zTtsStd;

public class zTtsStdIflytek extends zTtsStd {

	@Override
	public String zName() 
	{
		return mName;
	}

	public static final String mName = "iflytek";
	

	/**
	 * Every constructor replaces this with the path it is given.
	 */
	@SuppressLint("SdCardPath")
	private String mResPath = "/sdcard/Resource.irf";
    private zTtsIflytek mTts = null;
	

	public zTtsStdIflytek(String resPath,zTtsStdCallBack cb) 
	{
		mResPath = resPath;
        mTts = new zTtsIflytek(resPath,cb);
	}
	

	/**
	 * Returns null when the role has no arguments; otherwise the resource path is the role's
	 * directory plus args[0], so "/r" with {"x"} gives "/r/x".
	 */
	public static zTtsStdIflytek create(zRoleInfo roleinfo, zTtsStdCallBack cb) 
	{
		zTtsStdIflytek tts = null;
		
		String rootd =roleinfo.zGetPath() +"/";
		String[] args = roleinfo.zGetArgs();

		if ((args != null) && (args.length > 0))
		{
			String resPath = rootd +args[0];
			
			tts = new zTtsStdIflytek(resPath, cb);
			
			tts.zSetRole(roleinfo.zGetIds());
		}
		
		
		return tts;
	}

	@Override
	public void zRelease() 
	{
		if (mTts!= null)
			mTts.zClose();
		mTts = null;
	}

	@Override
	public boolean zSayText(String txt) 
	{
        if (mTts != null)
            return mTts.zSayText(txt);
        else
		    return false;
	}


	@Override

	public boolean zSetRole(String role)
	{
		boolean ret = false;

		if (mTts == null)
			return ret;

			// Checks roles whose provider is "iflytek" and whose id matches. The first such role
			// whose resource path differs from mResPath, the file the running engine was created
			// with, makes the call return false; a matching role without numeric args is skipped.
			zRoleInfo[] roles = zRoleInfo.zListRoles();

			if (roles != null)
			{
				for (zRoleInfo info : roles)
				{
					if (info.zGetProvider().equals(mName)==false)
						continue;
					
					if (info.zGetIds().equals(role) == false)
						continue;

					String rootd =info.zGetPath() +"/";
					String[] args = info.zGetArgs();

					String resPath = null;

					if ((args != null) && (args.length > 0))
						resPath = rootd + args[0];
					
					if ((resPath == null) || (resPath.equals(mResPath)== false))
						return ret;
					
					int[] argi = info.zGetArgi();

					if ((argi != null) && (argi.length > 0))
					{
		                mTts.zSetRole(argi[0]);
						return true;
					}
				}
			}
		

		return ret;
	}

	@Override
	public boolean zSetSpeed(int speed) 
	{
        if (mTts != null)
		    mTts.zSetSpeed(speed);
		return true;
	}

	/**
	 * zStop, zPause and zResume return false only after release.
	 */
	@Override
	public boolean zStop() 
	{
		boolean ret = false;
		
		if (mTts != null) {
            mTts.zStop();
			ret = true;
		}
			
		return ret;
	}

	@Override
	public boolean zPause() 
	{
		boolean ret = false;
		
		if (mTts != null) {
            mTts.zPause();
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean zResume() 
	{
		boolean ret = false;
		
		if (mTts != null) {
            mTts.zResume();
			ret = true;
		}
			
		return ret;
	}

}
