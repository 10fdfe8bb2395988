package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;

public interface ZRemoteWebPlayer extends ZModuleRemote {

	/**
	 * Callers polling zWPGetStatus must handle STATUS_ERROR as well as idle, preparing and
	 * playing.
	 */
	public static enum STATUS{
		STATUS_IDLE,
		STATUS_PREPARING,
		STATUS_PLAYING,
		STATUS_ERROR;
	}
	
	public void zWPStart(String url);
	
	public String zWPGetTitle();
	
	public void zWPSetHtml(String html);
	
	public STATUS zWPGetStatus();
	
	public boolean zWPIsPause();
	
	/**
	 * 注意此方法不允许同步
	 * @param pause
	 */
	public void zWPSetPause(boolean pause);
	
	/**
	 *<p>
	 * 国内电子书分章节的方式。即采用div标签表示的分章节。
	 *</p>
	 *<p>
	 * 国外电子书分章节的方式。即采用正则表达式分章节。
	 *</p>
	 * @return
	 *<p>
	 * 返回null，不分章节 
	 * <br/>
	 * 返回size==0，按照国外章节分开
	 * <br/>
	 * 返回size>0,按照国内方式排序
	 *</p>
	 */
	public String[] zWPSections();

	/**
	 * 当零时表示正在同步第一章节
	 */
	public int zWPSectionIDPlaying();
	
	/**
	 * sectionID follows the numbering of zWPSectionIDPlaying, where 0 is the first section.
	 */
	public void zWPSetSectionID(int sectionID);
}
