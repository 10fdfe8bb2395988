/*
 * Opens books with the four reading modes taken from stored settings instead of from the caller,
 * delegating to the inherited eight-argument zopen.
 */
package com.caldara.terminal.bookreader;

import android.content.Context;

import com.evsalio.background.ZModule;
import com.caldara.terminal.settings.data.zSettings;

public class zBookPlayer2 extends zBookPlayer {

	/**
	 * Its own copy of the context, since the parent's field is private.
	 */
	private final Context mContext;

	public zBookPlayer2(ZModule module) {
		super(module);
		mContext = module.zGetContext();
	}

	/**
	 * 返回当前的文件名，如果没有就是或空
	 * */
	public String zGetPath() {
		// Null before any open and after zclose.
		return mNetPath;
	}

	/**
	 * 只是从设置中读取阅读模式
	 * */
	public boolean zopen(int[] ids, String netpath, int startSection,
			zServiceBookReaderCallBack callback) {
		boolean r = false;
		// Without a context no settings can be read, so the call returns false without opening.
		if (mContext != null) {
			zSettings set = new zSettings(mContext);
			int modeSection = set.zGet()
					.zGetVTMMode(zSettings.ZSET_VTM_SECTION);
			int modeReader = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_READER);
			int modeAuthor = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_AUTHOR);
			int modeTrans = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_TRANS);
			r = zopen(ids, netpath, startSection, modeSection, modeReader,
					modeAuthor, modeTrans, callback);
		}
		return r;
	}

}
