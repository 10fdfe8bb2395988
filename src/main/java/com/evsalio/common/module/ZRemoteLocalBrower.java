/*
 * Exposes the current local directory as a File that callers can read and set.
 */
package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;

import java.io.File;

/**
 *
 * 本类主要服务于本地资源管理
 *
 */
public interface ZRemoteLocalBrower extends ZModuleRemote {

	public File zGetCurrDir();

	public void zSetCurrDir(File file);
	
}
