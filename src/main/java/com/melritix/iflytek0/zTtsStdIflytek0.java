/*
 * Adapts zTtsIflytek0 to the zTtsStd interface. A role's directory plus its first argument name
 * the resource file for the engine. Control calls forward to the engine until zRelease; after that
 * they return false, except zSetSpeed, which still returns true.
 */
package com.melritix.iflytek0;

import com.melritix.zRoleInfo;
import com.melritix.zTtsStd;




public class zTtsStdIflytek0 extends zTtsStd{
	
	public static final String  mName = "iflytek00";
	

	

	private String     mResPath = "/sdcard/Resource.irf";
	
	private zTtsIflytek0 mTts = null;

	@Override
	public String zName() {
		return mName;
	}
	

	public zTtsStdIflytek0( final String resPath, zTtsStdCallBack cb ) {
		super();
		mResPath   = resPath;
		mTts = new zTtsIflytek0( resPath, cb );
	}
	
	/**
	 * Returns null when the role has no args; for example, path "/r" and arg "a.irf" give
	 * "/r/a.irf". The constructor blocks until engine init finishes.
	 */
	public static zTtsStdIflytek0 create( zRoleInfo roleinfo, zTtsStdCallBack cb ) 
	{
		String rootd = roleinfo.zGetPath() + "/";
		zTtsStdIflytek0 tts = null;
		String resPath = null;
		
		String[] args = roleinfo.zGetArgs();
		if( args == null || args.length <= 0 ) {
			return null;
		}
		
		resPath  = rootd + args[0];

		tts = new zTtsStdIflytek0(resPath, cb);
		
		tts.zSetRole( roleinfo.zGetIds() );
		
		return tts;
	}
	
	
	
	@Override
	public void zRelease() {
		if( mTts != null ) {
			mTts.zClose();
		}
		mTts = null;
	}
	

	@Override
	public boolean zSayText( String text ) {
		zTtsIflytek0 tts = mTts;
		return tts != null ? tts.zSayText( text ) : false;
	}
	
	/**
	 * Takes the first listed entry for this provider with a matching id. It fails at once if that
	 * entry's resource path differs from the loaded one, and skips entries without argi.
	 */
	@Override
	public boolean zSetRole( String role ) {
		
		if( mTts == null ) {
			return false;
		}
		
		zRoleInfo[] roles = zRoleInfo.zListRoles();
		
		if( roles == null ) {
			return false;
		}
		
		
		String rootd = null;
		int[]  argi = null;
		String resPath = null;
		String[] args = null;
		for( zRoleInfo rinfo : roles ) {
			if( false == rinfo.zGetProvider().equals( zTtsStdIflytek0.mName ) ) {
				continue;
			}
			if( false == rinfo.zGetIds().equals( role ) ) {
				continue;
			}
			
			rootd = rinfo.zGetPath() + "/";
			args = rinfo.zGetArgs();
			resPath = null;
			if( args != null && args.length > 0 ) {
				resPath  = rootd + args[0];
			}

			// The role must use the resource file already loaded
			if( resPath == null || !resPath.equals( this.mResPath  ) ) {
				return false;
			}
			
			// The first argi value becomes the engine's role number.
			argi = rinfo.zGetArgi();
			
			if( argi == null || argi.length <= 0 ) {
				continue;
			}
			mTts.zSetRole( argi[0] );
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true even when no engine exists.
	 */
	@Override
	public boolean zSetSpeed(int speed) {
		if( mTts != null ) {
			mTts.zSetSpeed( speed );
		}
		
		return true;
	}

	@Override
	public boolean zStop() {
		if( mTts != null ) {
			mTts.zStop();
			return true;
		}
		return false;
	}

	@Override
	public boolean zPause() {
		if( mTts != null ) {
			mTts.zPause();
			return true;
		}
		return false;
	}

	@Override
	public boolean zResume() {
		if( mTts != null ) {
			mTts.zResume();
			return true;
		}
		return false;
	}

	
}
