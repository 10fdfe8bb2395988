/*
 * zDecoderTxt decodes a text file into pages of sentences in the background and keeps them in a
 * cache folder. pages() polls until decoding ends, then reads every page. The tests cover choosing
 * the encoding by byte-order mark, sentence ends and cuts, page limits, reusing and refreshing the
 * cache, resuming a stopped decode, the finished state in the cache header, a cache without a
 * folder, and backward seeks with zParaphrase.
 */
package com.evsalio.background.module.localplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class zDecoderTxtTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text, String charset) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes(charset));
		out.close();
		return f;
	}

	private zDecoderTxt open(File f) throws Exception {
		return new zDecoderTxt(f.getPath(), new File(tmp.getRoot(), "cache"));
	}

	/** All sentences, page by page, once decoding ended; the byte-order mark is dropped. */
	private static List<List<String>> pages(zDecoderTxt d) throws Exception {
		while (!d.zIsEndDecoded()) {
			Thread.sleep(5);
		}
		List<List<String>> r = new ArrayList<List<String>>();
		for (int p = 0; p < d.zGetPagesHasDecoded(); p++) {
			r.add(Arrays.asList(String.join("\n", d.zGetSentances(p)).replace("\uFEFF", "").split("\n")));
		}
		d.zClose();
		return r;
	}

	@Test
	public void aByteOrderMarkPicksTheEncodingElseItIsGB2312() throws Exception {
		String text = "第一句，第二句。Third one.";
		List<String> sentences = Arrays.asList("第一句，", "第二句。", "Third one.");
		assertEquals(sentences, pages(open(write("utf8.txt", "\uFEFF" + text, "UTF-8"))).get(0));
		assertEquals(sentences, pages(open(write("le.txt", "\uFEFF" + text, "UTF-16LE"))).get(0));
		assertEquals(sentences, pages(open(write("be.txt", "\uFEFF" + text, "UTF-16BE"))).get(0));
		assertEquals(sentences, pages(open(write("gb.txt", text, "GB2312"))).get(0));
	}

	@Test
	public void sentencesEndAtMarksButNotInANumberAndAreCutAt180Bytes() throws Exception {
		// The dots in 3.14 end nothing, and the space after the first sentence stays at the head
		// of the next one.
		assertEquals(Arrays.asList("Pi is 3.14.", " 好吗？", "好！"), pages(open(write("pi.txt", "Pi is 3.14. 好吗？好！", "GB2312"))).get(0));

		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			b.append("字");
		}
		List<String> cut = pages(open(write("long.txt", b.toString(), "GB2312"))).get(0);
		// 300 GB2312 characters of 2 bytes each make 600 bytes. Cuts at 180 bytes give 90
		// characters three times, 540 bytes, and the last 60 bytes are 30 characters.
		assertEquals(Arrays.asList(90, 90, 90, 30), Arrays.asList(cut.get(0).length(), cut.get(1).length(), cut.get(2).length(), cut.get(3).length()));
	}

	@Test
	public void pagesEndAtTheEndOfASentenceAndComeBackFromTheCache() throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			b.append("这是第").append(i).append("句。");
		}
		File f = write("book.txt", b.toString(), "GB2312");
		List<List<String>> pages = pages(open(f));
		assertTrue(pages.size() > 1);
		List<String> all = new ArrayList<String>();
		for (List<String> page : pages) {
			assertTrue(page.get(page.size() - 1).endsWith("。"));
			// Every page stays within PAGESIZE_MAX bytes, counted in the file's own encoding.
			assertTrue(String.join("", page).getBytes("GB2312").length <= ZDecoderTxtCache.PAGESIZE_MAX);
			all.addAll(page);
		}
		assertEquals(300, all.size());
		assertEquals("这是第299句。", all.get(299));

		// the cache gives the pages at once; a changed file is decoded anew
		zDecoderTxt again = open(f);
		// Read before pages() waits, so the full count can come only from the cache.
		assertEquals(pages.size(), again.zGetPagesHasDecoded());
		assertEquals(pages, pages(again));
		// The modified time is moved 2 seconds past the old file's, so the new decoder sees a
		// changed file and drops its cache.
		write("book.txt", "新的一句。", "GB2312").setLastModified(f.lastModified() + 2000);
		assertEquals(Arrays.asList(Arrays.asList("新的一句。")), pages(open(f)));
	}

	@Test
	public void aDecodingStoppedEarlyGoesOnFromItsCache() throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 5000; i++) {
			b.append("第").append(i).append("句。");
		}
		File f = write("big.txt", b.toString(), "GB2312");
		zDecoderTxt stopped = open(f);
		// Closing right after opening stops decoding early, and the next open must go on from the
		// partial cache.
		stopped.zClose();
		List<String> all = new ArrayList<String>();
		for (List<String> page : pages(open(f))) {
			all.addAll(page);
		}
		assertEquals(5000, all.size());
		assertEquals("第4999句。", all.get(4999));
	}

	@Test
	public void aDecodingEndedWithNothingLeftOverIsKeptAsFinished() throws Exception {
		// the fourth line of 1000 bytes fills the page, which takes it whole
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 999; i++) {
			b.append('a');
		}
		final byte[] line = (b + "\n").getBytes("GB2312");
		File f = write("lines.txt", b + "\n" + b + "\n" + b + "\n" + b + "\n", "GB2312");
		File dir = new File(tmp.getRoot(), "cache");
		// Each line with its newline is 1000 bytes, so the sentences start at offsets 0, 1000,
		// 2000 and 3000.
		ZDecoderTxtCache cache = new ZDecoderTxtCache(f, dir, "GB2312");
		for (int i = 0; i < 4; i++) {
			cache.add(i * 1000, line);
		}
		cache.zEndDecode();
		cache.zClose();
		// The cache file takes the text file's name plus ".che".
		RandomAccessFile che = new RandomAccessFile(new File(dir, "lines.txt.che"), "r");
		che.seek(40); // the header's last field, the state
		assertEquals(ZDecoderTxtCache.STATE_DECODEEND, che.read());
		che.close();
	}

	@Test
	public void aCacheWithoutAFolderTakesSentencesAndCloses() throws Exception {
		// With no folder, sentences are still taken, but no page is counted.
		ZDecoderTxtCache cache = new ZDecoderTxtCache(write("alone.txt", "一句。", "GB2312"), null, "GB2312");
		cache.add(0, "一句。".getBytes("GB2312"));
		cache.zEndDecode();
		cache.zClose();
		assertEquals(0, cache.zGetPagesHasDecode());
	}

	/** "第10句。" to "第99句。" */
	private static String numbered() {
		StringBuilder b = new StringBuilder();
		for (int i = 10; i < 100; i++) {
			b.append("第").append(i).append("句。");
		}
		return b.toString();
	}

	/**
	 * The sentence after a move back by the given bytes from the end of the 20th sentence; the move
	 * goes 90 bytes further and drops the rest of the sentence it lands in.
	 */
	private byte[] seekBack(File f, int bytes) throws Exception {
		zDecoderTxt d = open(f);
		// ZTXTINPUT is an inner class, so it needs an open decoder to exist.
		zDecoderTxt.ZTXTINPUT in = d.new ZTXTINPUT(f.getPath());
		for (int i = 0; i < 20; i++) {
			// Each call with 0 reads the next sentence. After 20 calls the input stands just past
			// "第29句。".
			zDecoderTxt.zParaphrase(in, 0);
		}
		byte[] r = zDecoderTxt.zParaphrase(in, -bytes);
		in.zClose();
		d.zClose();
		return r;
	}

	@Test
	public void aBackwardSeekGoesBackInGB2312() throws Exception {
		// Each sentence is 8 bytes in GB2312, so the 20th ends at byte 160. 160 − 30 − 90 = 40 is
		// the start of "第15句。", which is dropped, so "第16句。" comes next.
		assertEquals("第16句。", new String(seekBack(write("back.txt", numbered(), "GB2312"), 30), "GB2312"));
	}

	@Test
	public void aBackwardSeekInUtf16LandsOnAWholeCharacter() throws Exception {
		for (String charset : new String[] { "UTF-16LE", "UTF-16BE" }) {
			File f = write(charset + ".txt", "\uFEFF" + numbered(), charset);
			// In UTF-16, after the 2-byte mark, each sentence is 10 bytes, so the 20th ends at
			// 202. 202 − 60 − 90 = 52 is again the start of "第15句。", on a whole character.
			assertEquals("第16句。", new String(seekBack(f, 60), charset));
		}
	}
}
