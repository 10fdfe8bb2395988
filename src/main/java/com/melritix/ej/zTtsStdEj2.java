/*
 * Adapts zTtsEj to the zTtsStd interface, building library paths from a role's directory and
 * arguments and forwarding each call to the one zTtsEj the constructor creates.
 */
package com.melritix.ej;

import com.melritix.zRoleInfo;
import com.melritix.zTtsStd;

public class zTtsStdEj2 extends zTtsStd{
	
	
	public static final String mName = "ej";
	@Override
	public String zName() {
		return mName;
	}
	private String cnlib = null;
	private String enlib = null;
	private String dmlib = null;
	
	private zTtsEj mTts = null;
	

	public zTtsStdEj2(zRoleInfo roleinfo,zTtsStdCallBack cb) 
	{
		if (roleinfo != null)
		{
			// Arguments fill cnlib, then dmlib, then enlib: args {"a","b"} under path "/r" give
			// cnlib "/r/a" and dmlib "/r/b" and leave enlib null.
			String[] args = roleinfo.zGetArgs();
			if ((args != null) && (args.length >= 1))
			{
				String rootd = roleinfo.zGetPath() + "/";
				cnlib = rootd + args[0];
				
				if (args.length >= 2)
					dmlib = rootd + args[1];

				if (args.length >= 3)
					enlib = rootd + args[2];
			}
		}
		
		mTts = new zTtsEj(cnlib, enlib, dmlib,cb);
	}
	

	public static zTtsStd create(zRoleInfo roleinfo, zTtsStdCallBack cb) 
	{
		return new zTtsStdEj2(roleinfo,cb);
	}

	/**
	 * After release every forwarding method finds mTts null; zSayText then returns false and the
	 * others still return true.
	 */
	@Override
	public void zRelease() 
	{
		if (mTts != null)
		{
			mTts.zClose();
		}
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
		return true;
	}

	@Override
	public boolean zSetSpeed(int speed) 
	{
		if (mTts != null)
			mTts.zSetSpeed(speed);
		return true;
	}

	@Override
	public boolean zStop() 
	{
		if (mTts != null)
			mTts.zStop();
		return true;
	}

	@Override
	public boolean zPause() 
	{
		if (mTts != null)
			mTts.zPause();
		return true;
	}

	@Override
	public boolean zResume()
	{
		if (mTts != null)
			mTts.zResume();
		return true;
	}

}
