/*
 * Read side of decoded text: pages, their sentences, completion, source name and path, closing.
 */
package com.evsalio.background.module.localplayer;

public interface zDecoderTxtDataOut {
	int zGetPagesHasDecoded();

	String[] zGetSentances(int page);

	int zSentancesOfPage(int page);

	boolean zIsEndDecoded();

	String zGetName();

	String zGetPath();

	void zClose();
}
