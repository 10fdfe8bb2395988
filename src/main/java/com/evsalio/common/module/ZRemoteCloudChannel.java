/*
 * Declares the remote contract for browsing cloud news channels. Callers fetch the latest,
 * recommended or current channel, run a keyword search and read its result, and move through items
 * by clicking, opening, removing or going up to the parent. zSearchChannel and zSetType each take
 * an int type, and the TYPE_ constants here name the four codes.
 */
package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;
import com.caldara.zpackage.brower.ZAbsChannel;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.brower.ZChannelLatest;
import com.caldara.zpackage.brower.ZChannelRecommend;

/**
 *
 * 本类主要服务云阅读（新闻），由此类输出接口
 *
 */
public interface ZRemoteCloudChannel extends ZModuleRemote {

	/**
	 * 栏目列表页（包括大版与小版）
	 */
	public final static int TYPE_CHANNEL = 0;
	/**
	 * 今天
	 */
	public final static int TYPE_TODAY = 1;
	/**
	 * 昨天
	 */
	public final static int TYPE_YESTERDAY = 2;
	/**
	 * 当前版面 与 栏目列表页类似
	 */
	public final static int TYPE_CHANNEL_CURRENT = 3;

	public ZChannelLatest zGetLatestChannel();
	
	public ZChannelRecommend zGetRecommendChannel();
	
	public ZAbsChannel zGetCloudChannel();
	
	public boolean zSearchChannel(String key,int type);
	
	public ZAbsChannel zGetSearchResult();
	
	public void zSetChannelClick(ZChannelItem appChannelItem);
	
	public void zOpenChannel(ZChannelItem appChannelItem);
	
	public boolean zRemoveChannel(ZChannelItem appChannelItem);
	
	public void zOpenParentChannel();
	
	public boolean zIsSearching();
	
	public String zGetSearchKeyString();

	public void zSetType(int type);
	public int zGetType();
	
}
