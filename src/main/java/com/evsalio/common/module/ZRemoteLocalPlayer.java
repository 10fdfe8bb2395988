/*
 * Declares playback of a local file as text. Callers read the current file, page, index and
 * decoded page count, set the position by page and index, fetch a page's sentences, pause, skip
 * forward or back, and supply a ZPlayerList that yields the next files.
 */
package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;
import com.caldara.zpackage.advertisement.v2.ZAdvT;

import java.io.File;
import java.io.Serializable;

/**
 *本类主要服务于本地播放，播放器仅仅作为文本提供者
 *
 */
public interface ZRemoteLocalPlayer extends ZModuleRemote {

	public File zGetCurrentPlay();
	
	public int zGetPagePlaying();
	
	public int zGetIndexPlaying();

	public int zGetPagesHasDecoded();
	
	public void zSetIndex(int pageID,int index);
	
	/**
	 * @param pageID
	 * @return 不允许为空
	 */
	public String[] zGetSentences(int pageID);
	
	public boolean zIsPause();
	
	public void zSetPause(boolean pause);
	
	interface ZPlayerList extends Serializable{
		File zNext();
	}
	
	public void zSetPlayList(ZPlayerList player);
	
	public void zOnFF();

	public void zOnFB();
	
	public ZAdvT zGetAdvT();
}
