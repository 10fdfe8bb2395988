/*
 * Stores reading places in ZTxtHistory for books on mounted external storage. A second add for a
 * book replaces its page and sentence and adds no entry. The full history holds both books, the
 * one added last first, and a book never added gives null.
 */
package com.evsalio.background.module.localplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZTxtHistoryTest {

	@Test
	public void keepsThePlaceOfEachBookRead() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File book = new File(Environment.getExternalStorageDirectory(), "book.txt");
		File other = new File(Environment.getExternalStorageDirectory(), "other.txt");

		ZTxtHistory.zAddToHistory(book, 3, 7);
		ZTxtHistory.ZItem item = ZTxtHistory.zGetHistory(book);
		assertEquals(3, item.mPage);
		assertEquals(7, item.mSentence);

		ZTxtHistory.zAddToHistory(other, 1, 1);
		ZTxtHistory.zAddToHistory(book, 5, 2);
		item = ZTxtHistory.zGetHistory(book);
		assertEquals(5, item.mPage);
		assertEquals(2, item.mSentence);
		assertEquals(2, ZTxtHistory.zGetHistory().length);
		// The book was added after the other one, so it comes first.
		assertEquals(book.getAbsolutePath(), ZTxtHistory.zGetHistory()[0].mFile.getAbsolutePath());

		assertNull(ZTxtHistory.zGetHistory(new File(Environment.getExternalStorageDirectory(), "never.txt")));
	}
}
