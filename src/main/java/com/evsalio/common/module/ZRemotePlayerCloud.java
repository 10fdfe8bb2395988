/*
 * Declares playback of a cloud ZChannelItem as numbered text sections. Callers set the item, read
 * its title, the total, ready and playing section counts, fetch a section's text by id, pause, and
 * set the playing or viewed section.
 */
package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;
import com.caldara.zpackage.advertisement.v2.ZAdvT;
import com.caldara.zpackage.brower.ZChannelItem;

/**
 *本类主要服务于云阅读播放，播放器仅仅作为文本提供者
 *
 */
public interface ZRemotePlayerCloud extends ZModuleRemote {

	public void zSetChannelItem(ZChannelItem item);
	
	public int zSectionIDPlaying();
	
	public String zGetTitle();
	
	public int zSectionsAll();
	
	public int zSectionsHasReady();
	
	public String zGetSection(int sectionID);
	
	public boolean zIsPause();
	
	/**
	 * 注意此方法不允许同步
	 * @param pause
	 */
	public void zSetPause(boolean pause);
	
	public void zSetSectionID(int sectionID);
	
	public void zSetLookSectionID(int sectionID);
	
	public ZAdvT zGetAdvT();
}
