package com.caldara.terminal.bookreader;

/**
 * Events a book reader reports: section list received, reading ended, each section starting, and
 * missing permission.
 */
public interface zServiceBookReaderCallBack {
	public void OnSectionsReceive(String path);

	// path:电子书路径 errId：若有错则有错误信息不然为0
	public void OnEnd(String path, int errId);

	/**
	 * 阅读的函数
	 */
	public void OnStartReaderSection(String path, int SectionId, String Text);

	public void OnNoPermission();
}
