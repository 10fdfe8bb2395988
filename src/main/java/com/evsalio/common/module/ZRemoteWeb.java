/*
 * Declares loading a URL, reading a new URL, and clearing the URL cache.
 */
package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;

public interface ZRemoteWeb extends ZModuleRemote {

	boolean zLoadUrl(String url);
	
	String zNewUrl();
	
	void zClearUrlCache();
	
}
