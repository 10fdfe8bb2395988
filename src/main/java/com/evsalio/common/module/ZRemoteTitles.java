/*
 * Declares a single call that returns the ZAdvT used for titles.
 */
package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;
import com.caldara.zpackage.advertisement.v2.ZAdvT;

public interface ZRemoteTitles extends ZModuleRemote {
	
	public ZAdvT zGetTitlesAdvT();

}
