/*
 * Contract for a book reading service: open a book with voice ids, a path, a start section, four
 * mode values and a callback, then control playback, speaking role, speed and section jumps;
 * zclose releases it.
 */
package com.caldara.terminal.bookreader;

public interface zServiceBookReader {

	public abstract int zSections();

	public abstract boolean zopen(int[] ids, String netPath, int fileID,
			int modeSection, int modeReader, int modeAuthor, int modeTrans,
			zServiceBookReaderCallBack callback);

	public abstract void zclose();

	/*
	 * 改变发音人员
	 */
	public abstract boolean zSetRole(String roleIds);

	/*
	 * 改变阅读速度
	 */
	public abstract boolean zSetSpeed(int speedValue);

	/*
	 * 阅读暂停
	 */
	public abstract void zPause();

	/*
	 * 阅读恢复
	 */
	public abstract void zPlay();

	/*
	 * 阅读自动播放功能
	 */
	public abstract void zAutoPlay();

	/*
	 * 跳转到某一小节
	 */
	public abstract boolean zSetSection(int sectionId);

}
