/*
 * Splits a text file into short sentences on a low-priority background thread and hands them to a
 * cache that serves them by page. The file's encoding comes from its first three bytes and
 * defaults to GB2312. The encoding picks one of four word readers and a set of break-mark tables.
 * zParaphrase reads word by word until a break mark is followed by an ordinary word, pushes that
 * word back, and returns the sentence bytes. The thread stores each sentence with its start offset
 * and, on a later run, resumes from the cache's last offset. Closing stops the thread between
 * sentences and then closes the cache.
 */
package com.evsalio.background.module.localplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class zDecoderTxt implements zDecoderTxtDataOut {
	/**
	 * The loop continues only while fewer than 180 bytes are collected, and a word is at most four
	 * bytes, so a sentence can reach 183 bytes, which still fits the 185-byte buffer.
	 */
	public static final int MAX_BYTES_ONCE_PARAPHRASE = 180;

	public static class DecoderTxtException extends Exception {

		private static final long serialVersionUID = -139808934923381424L;

	}

	/**
	 * Called on the decode thread each time run finishes, after the completion flag is set.
	 */
	public interface ZDecoderTxtEvent {
		public void ZDecoderTxtEventOnDecoderEnd(zDecoderTxt sender);

	}

	private final File mCacheDir;
	private final String mPath;
	private final String mName;
	private ZDecoderTxtEvent mZDecoderTxtEvent = null;

	/**
	 * Pairs a read-only RandomAccessFile with the detected encoding; every IOException is printed
	 * and turned into -1 or a no-op, so callers only see short reads.
	 */
	class ZTXTINPUT {
		public File mFile = null;
		public RandomAccessFile mFInput = null;
		/**
		 * Kept when no byte-order mark matches or the file is shorter than three bytes.
		 */
		public String mEncode = "GB2312";// ANSI

		/**
		 * Nulls the handle after closing, so later reads return -1 and seeks do nothing.
		 */
		public void zClose() {
			if (null != mFInput) {
				try {
					mFInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mFInput = null;

			}
		}

		public ZTXTINPUT(String path) throws DecoderTxtException {
			mFile = new File(path);
			try {
				mFInput = new RandomAccessFile(mFile, "r");
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				throw new DecoderTxtException();
			}

			// After a full three-byte check the pointer is back at 0, so reading starts at the
			// first byte of the file, mark included.
			zGetEnconde();
		}

		/**
		 * Returns the byte count read, or -1 at end of file, after an IOException or once closed.
		 */
		public int read(byte[] b, int off, int len) {
			int ret = -1;
			if (null != mFInput) {
				try {
					ret = mFInput.read(b, off, len);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return ret;
		}

		public int read(byte[] b) {
			int ret = -1;
			if (null != mFInput) {
				try {
					ret = mFInput.read(b);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return ret;
		}

		void seek(long pos) {
			if (mFInput != null) {
				try {
					mFInput.seek(pos);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Compares the first two bytes with FF FE or FE FF and the first three with EF BB BF; with
		 * no match the current value stays. A full read seeks back to 0, so a second call gives
		 * the same answer.
		 */
		private String zGetEnconde() throws DecoderTxtException {
			if (mFInput == null)
				return null;
			byte[] tbyte = new byte[3];
			if (tbyte.length != read(tbyte, 0, tbyte.length))
				return mEncode;
			if (((byte) -1) == tbyte[0] && ((byte) -2) == tbyte[1]) {
				mEncode = "UTF-16LE";
			} else if (((byte) -2) == tbyte[0] && ((byte) -1) == tbyte[1]) {
				mEncode = "UTF-16BE";
			} else if (((byte) -17) == tbyte[0] && ((byte) -69) == tbyte[1] && ((byte) -65) == tbyte[2]) { // ef bb bf
				mEncode = "UTF-8";
			}

			seek(0);
			return mEncode;
		}
	}

	/**
	 * Owns the sentence cache; the outer class reads the cache and zIsEnd, and zClose stops the
	 * thread through mIsExit.
	 */
	private class DecodeThread extends Thread {
		private volatile boolean zIsEnd = false;
		boolean mIsExit = false;
		boolean mIsEndDecode = false;
		private final String mPath;
		final String mEncode;

		private final ZDecoderTxtCache mCacheTxt;

		/**
		 * Opens the file only to detect the encoding and closes it again; zProc reopens it. Throws
		 * DecoderTxtException when the file can't be opened.
		 */
		public DecodeThread(String path) throws DecoderTxtException {
			super();
			mPath = path;

			ZTXTINPUT in = new ZTXTINPUT(mPath);

			mEncode = in.zGetEnconde();
			in.zClose();

			mCacheTxt = new ZDecoderTxtCache(new File(path), mCacheDir, mEncode);

		}

		private void zProc() {

			ZTXTINPUT txtInput = null;
			try {
				txtInput = new ZTXTINPUT(mPath);
			} catch (DecoderTxtException e1) {
				e1.printStackTrace();
				return;
			}

			// Resume point as a byte offset: at or beyond the file length nothing is read and the
			// end flag stays false.
			long havebeendecode = mCacheTxt.zLastTimeDecode();
			if (havebeendecode < txtInput.mFile.length()) {
				byte[] ss = null;
				if (havebeendecode > 0)
					txtInput.seek(havebeendecode);
				// Each call returns one sentence and leaves the pointer just after it; null means
				// end of file with nothing left.
				while ((ss = zParaphrase(txtInput, 0)) != null) {
					// Exit is checked only between sentences, and the sentence just read is then
					// dropped, not cached.
					if (mIsExit || null == txtInput.mFInput) {
						break;
					}
					try {
						// Start offset is the pointer minus the sentence length, which holds
						// because zParaphrase pushes back any extra word; e.g. pointer 500 after a
						// 20-byte sentence gives 480.
						long offset = txtInput.mFInput.getFilePointer();
						mCacheTxt.add(offset - ss.length, ss);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Only reaching end of file marks completion; stopping on mIsExit leaves the cache
				// unfinished for a later resume.
				if (null == ss)
					mIsEndDecode = true;
				txtInput.zClose();
			} else {
				txtInput.zClose();
			}

		}

		@Override
		public void run() {
			zProc();
			if (mIsEndDecode) {
				mCacheTxt.zEndDecode();

			}
			// Set before the callback so a listener sees zIsEndDecoded true; also set when zProc
			// gave up on opening the file.
			zIsEnd = true;
			if (null != mZDecoderTxtEvent)
				mZDecoderTxtEvent.ZDecoderTxtEventOnDecoderEnd(zDecoderTxt.this);

		}

	}

	private final DecodeThread mDecodeThread;

	/**
	 * Rejects a null cache directory or one that is an existing file and creates it if missing.
	 * Decoding starts before the constructor returns, so a listener set afterwards is called only
	 * if it is set before the thread finishes.
	 */
	public zDecoderTxt(String path, File cacheDir) throws DecoderTxtException {
		mCacheDir = cacheDir;
		if (null == mCacheDir || mCacheDir.isFile()) {
			throw new DecoderTxtException();
		}
		if (!mCacheDir.exists())
			mCacheDir.mkdirs();
		mPath = path;

		mDecodeThread = new DecodeThread(path);
		mDecodeThread.setPriority(Thread.MIN_PRIORITY);
		mDecodeThread.start();

		mName = new File(path).getName();

	}

	/**
	 * Single-byte marks that never end a sentence but are appended to one already ended, e.g. a
	 * closing quote or a trailing space.
	 */
	private final static byte[] tab_nointerrupt_en_gb = { '\r', '"', '\'', ' ', '.', };

	/**
	 * Single-byte marks that end a sentence; the mark stays with the sentence before it.
	 */
	private final static byte[] tab_en_gb = { ',', '?', '\n', ';', ':', '!', };

	/**
	 * Double-byte marks that end a sentence in GB2312 text.
	 */
	private final static byte[][] tab_cn_gb = { { (byte) 0xA3, (byte) 0xAC }, { (byte) 0xA1, (byte) 0xA3 },
			{ (byte) 0xA3, (byte) 0xBF }, { (byte) 0xA3, (byte) 0xBB }, { (byte) 0xA3, (byte) 0xBA },
			{ (byte) 0xA3, (byte) 0xA1 }, { (byte) 0xA1, (byte) 0xA2 }, };

	/**
	 * Double-byte marks appended to a GB2312 sentence that is already ended.
	 */
	private final static byte[][] tab_nointerrupt_cn_gb = { { (byte) 0xA1, (byte) 0xAF }, { (byte) 0xA1, (byte) 0xB1 }, };

	private final static byte[][] tab_cn_utf8 = { { (byte) 0xEF, (byte) 0xBC, (byte) 0x8C }, // ，
			{ (byte) 0xE3, (byte) 0x80, (byte) 0x82 }, // 。
			{ (byte) 0xEF, (byte) 0xBC, (byte) 0x9F }, // ？
			{ (byte) 0xEF, (byte) 0xBC, (byte) 0x9B }, // ；
			{ (byte) 0xEF, (byte) 0xBC, (byte) 0x9A }, // ：
			{ (byte) 0xEF, (byte) 0xBC, (byte) 0x81 }, // ！
			{ (byte) 0xE3, (byte) 0x80, (byte) 0x81 }, // 、
	};
	private final static byte[][] tab_nointerrupt_cn_utf8 = { { //  ’
			(byte) 0xE2, (byte) 0x80, (byte) 0x99 }, { //  ”
					(byte) 0xE2, (byte) 0x80, (byte) 0x9D } };

	/**
	 * ASCII marks appear here as two-byte words, because the UTF-16 readers never return one-byte
	 * words and get no single-byte tables.
	 */
	private final static byte[][] tab_cn_utf16be = { { //  ,
			0x0, (byte) 0x2C }, { //  ?
					0x0, (byte) 0x3F }, { //  \n
							0x0, (byte) 0x0A }, { //  ;
									0x0, (byte) 0x3B }, { //  :
											0x0, (byte) 0x3A }, { //  !
													0x0, (byte) 0x21 }, { //  ，
															(byte) 0xFF, (byte) 0x0C }, { //  。
																	(byte) 0x30, (byte) 0x02 }, { //  ？
																			(byte) 0xFF, (byte) 0x1F }, { //  ；
																					(byte) 0xFF, (byte) 0x1B }, { //  ：
																							(byte) 0xFF, (byte) 0x1A }, { //  ！
																									(byte) 0xFF, (byte) 0x01 }, { //  、
																											(byte) 0x30, (byte) 0x01 }, };

	private final static byte[][] tab_nointerrupt_cn_utf16be = { { //  \r
			0x0, (byte) 0x0D }, { //  '
					0x0, (byte) 0x27 }, { //  "
							0x0, (byte) 0x22 }, { //  " "
									0x0, (byte) 0x20 }, { //  .
											0x0, (byte) 0x2E }, { //  ’
													(byte) 0x20, (byte) 0x19 }, { //  ”
															(byte) 0x20, (byte) 0x1D }, };

	private final static byte[][] tab_cn_utf16le = { { //  ,
			(byte) 0x2C, 0x0 }, { //  ?
					(byte) 0x3F, 0x0 }, { //  \n
							(byte) 0x0A, 0x0 }, { //  ;
									(byte) 0x3B, 0x0 }, { //  :
											(byte) 0x3A, 0x0 }, { //  !
													(byte) 0x21, 0x0 }, { //  ，
															(byte) 0x0C, (byte) 0xFF }, { //  。
																	(byte) 0x02, (byte) 0x30 }, { //  ？
																			(byte) 0x1F, (byte) 0xFF }, { //  ；
																					(byte) 0x1B, (byte) 0xFF }, { //  ：
																							(byte) 0x1A, (byte) 0xFF }, { //  ！
																									(byte) 0x01, (byte) 0xFF }, { (byte) 0x01,
																											(byte) 0x30 }, };

	private final static byte[][] tab_nointerrupt_cn_utf16le = { { //  \r
			(byte) 0x0D, 0x0 }, { //  '
					(byte) 0x27, 0x0 }, { //  "
							(byte) 0x22, 0x0 }, { //  " "
									(byte) 0x20, 0x0 }, { //  .
											(byte) 0x2E, 0x0 }, { //  ’
													(byte) 0x19, (byte) 0x20 }, { //  ”
															(byte) 0x1D, (byte) 0x20 }, };

	/**
	 * Every UTF-16 word is exactly two bytes; a short read at end of file returns null.
	 */
	private static ZWordRead zWordReadUTF16be = new ZWordRead() {

		@Override
		public byte[] ReadWord(ZTXTINPUT input) {
			byte[] tmp = new byte[2];
			if (input.read(tmp) != tmp.length)
				return null;
			return tmp;
		}

		@Override
		public boolean isDot(byte[] word) {
			return word.length == 2 && word[0] == 0 && word[1] == 46; // .
		}

		// Accepts ASCII digits 0x30–0x39 and full-width digits U+FF10–U+FF19.
		@Override
		public boolean isNum(byte[] word) {
			return null != word && 2 == word.length
					&& ((0 == word[0] && word[1] >= 0x30 && word[1] <= 0x39)
							|| ((byte) -1 == word[0] && word[1] >= 0x10 && word[1] <= 0x19));

		}

		// Moves by seek bytes from the current pointer. An odd request is reduced by one, so the
		// pointer stays on a 2-byte word, and backward moves go 90 bytes further, e.g.
		// 1000 - 200 - 90 = 710.
		@Override
		public void Seek(ZTXTINPUT input, long seek) {
			if (seek % 2 != 0) {
				seek -= 1;
			}
			if (0 != seek) {

				long offset = 0;
				long filelen;
				try {
					offset = input.mFInput.getFilePointer();
					filelen = input.mFInput.length();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				offset += seek;
				// seeking backwards steps back a little further
				if (seek < 0) {
					offset -= 90;
				}
				// Targets outside the file are clamped to its ends with no further reading. Inside
				// the file, one sentence is read and discarded, so the next read starts at a
				// break.
				if (offset <= 0) {
					input.seek(0);
				} else if (offset >= filelen) {
					input.seek(filelen);
				} else {
					input.seek(offset);
					zParaphrase(input, 0);
				}
				return;
			}

		}

	};
	private static ZWordRead zWordReadUTF16le = new ZWordRead() {

		@Override
		public byte[] ReadWord(ZTXTINPUT input) {
			byte[] tmp = new byte[2];
			if (input.read(tmp) != tmp.length)
				return null;
			return tmp;
		}

		@Override
		public boolean isDot(byte[] word) {
			return word.length == 2 && word[1] == 0 && word[0] == 46; // .
		}

		@Override
		public boolean isNum(byte[] word) {
			return null != word && 2 == word.length
					&& ((0 == word[1] && word[0] >= 0x30 && word[0] <= 0x39)
							|| ((byte) -1 == word[1] && word[0] >= 0x10 && word[0] <= 0x19));

		}

		// Same steps as the big-endian Seek, including the odd-count trim and the extra 90 bytes
		// on backward moves.
		@Override
		public void Seek(ZTXTINPUT input, long seek) {
			if ((seek % 2) != 0) {
				seek -= 1;
			}
			if (0 != seek) {

				long offset = 0;
				long filelen;
				try {
					offset = input.mFInput.getFilePointer();
					filelen = input.mFInput.length();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				offset += seek;
				// seeking backwards steps back a little further
				if (seek < 0) {
					offset -= 90;
				}
				if (offset <= 0) {
					input.seek(0);
				} else if (offset >= filelen) {
					input.seek(filelen);
				} else {
					input.seek(offset);
					zParaphrase(input, 0);
				}
				return;
			}

		}

	};
	private static ZWordRead zWordReadUTF8 = new ZWordRead() {

		@Override
		public byte[] ReadWord(ZTXTINPUT input) {
			byte[] tmp = new byte[1];
			if (input.read(tmp) != tmp.length)
				return null;
			// A lead byte fixes the word length at two, three or four bytes. A continuation byte
			// or other invalid lead is dropped and the next word is read instead, which also
			// realigns after a seek into a character. A truncated sequence at end of file returns
			// null.
			if (tmp[0] < 0) {
				int wordsbytes;
				if ((tmp[0] & (byte) 0xE0) == (byte) 0xC0) { // 110xxxxx
					wordsbytes = 2;
				} else if ((tmp[0] & (byte) 0xF0) == (byte) 0xE0) { // 1110xxxx
					wordsbytes = 3;
				} else if ((tmp[0] & (byte) 0xF8) == (byte) 0xF0) { // 11110xxx
					wordsbytes = 4;
				} else {

					tmp[0] = (byte) 63; // ?
					return ReadWord(input);
				}

				byte[] ret = new byte[wordsbytes];
				ret[0] = tmp[0];
				if (input.read(ret, 1, wordsbytes - 1) != (wordsbytes - 1))
					ret = null;
				tmp = ret;
			}
			return tmp;
		}

		@Override
		public boolean isDot(byte[] word) {
			// A multi-byte word never starts with 46, so only an ASCII dot matches.
			return word[0] == 46;
		}

		@Override
		public boolean isNum(byte[] word) {
			return null != word && ((word[0] >= 0x30 && word[0] <= 0x39) ||
			/* 全角数字： ef bc 90 - ef bc 99 */
					(3 == word.length && (byte) 0xef == word[0] && (byte) 0xbc == word[1] && word[2] >= (byte) 0x90
							&& word[2] <= (byte) 0x99));
		}

		@Override
		public void Seek(ZTXTINPUT input, long seek) {
			// No alignment step: landing inside a character is repaired by ReadWord dropping
			// continuation bytes.
			if (0 != seek) {

				long offset = 0;
				long filelen;
				try {
					offset = input.mFInput.getFilePointer();
					filelen = input.mFInput.length();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				offset += seek;
				// seeking backwards steps back a little further
				if (seek < 0) {
					offset -= 90;
				}
				if (offset <= 0) {
					input.seek(0);
				} else if (offset >= filelen) {
					input.seek(filelen);
				} else {
					input.seek(offset);
					zParaphrase(input, 0);
				}
				return;
			}

		}

	};
	private static ZWordRead zWordReadGBK = new ZWordRead() {

		@Override
		public byte[] ReadWord(ZTXTINPUT input) {
			byte[] tmp = new byte[1];
			if (input.read(tmp) != tmp.length)
				return null;
			// Any byte with the high bit set starts a two-byte pair; a lone lead byte at end of
			// file returns null.
			if (tmp[0] < 0) {
				byte[] ret = new byte[2];
				ret[0] = tmp[0];
				if (input.read(tmp) != tmp.length)
					ret = null;
				else
					ret[1] = tmp[0];
				tmp = ret;
			}
			return tmp;
		}

		@Override
		public boolean isDot(byte[] word) {
			return word[0] == 46;
		}

		@Override
		public boolean isNum(byte[] word) {
			return null != word && ((word[0] >= 0x30 && word[0] <= 0x39) ||
			/* 数字： a3b0-a3b9 */
					(2 == word.length && (byte) 0xa3 == word[0] && word[1] >= (byte) 0xb0 && word[1] <= (byte) 0xb9));
		}

		@Override
		public void Seek(ZTXTINPUT input, long seek) {
			if (0 != seek) {

				long offset = 0;
				long cur = 0;
				long filelen;
				try {
					offset = input.mFInput.getFilePointer();
					cur = offset;
					filelen = input.mFInput.length();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				offset += seek;
				// seeking backwards steps back a little further
				if (seek < 0) {
					offset -= 90;
				}
				if (offset <= 0) {
					input.seek(0);
				} else if (offset >= filelen) {
					input.seek(filelen);
				} else {
					// Forward moves read whole words from the current position so pairs stay
					// aligned; the pointer can end one byte past the target when a pair crosses
					// it.
					if (seek > 0) {
						for (int i = 0; i < seek;) {
							byte[] tmp = ReadWord(input);
							if (null == tmp)
								return;
							i += tmp.length;
						}
						zParaphrase(input, 0);
					} else {
						// Reads words from the target up to the old position; if a pair crosses
						// that position, the start is moved one byte on. E.g. cur 1000 and seek
						// -100 give 810; words reaching 999 and then a pair reaching 1001 make the
						// start 811.
						input.seek(offset);
						int cnt = 0;
						for (;;) {
							byte[] tmp = ReadWord(input);
							if (null == tmp)
								return;
							cnt += tmp.length;
							if (cnt + offset > cur) {
								++offset;
								break;
							} else if (cnt + offset == cur) {
								break;
							}
						}
						input.seek(offset);
						zParaphrase(input, 0);
					}
				}

			}

		}

	};

	/**
	 * Per-encoding rules: one character per word, the dot and digit tests for decimals, and a move
	 * that lands on a sentence start.
	 */
	private interface ZWordRead {
		byte[] ReadWord(ZTXTINPUT input);

		boolean isDot(byte[] word);

		boolean isNum(byte[] word);

		void Seek(ZTXTINPUT input, long seek);
	}

	/**
	 * Picks tables and reader by a substring test on the encoding name; for any other name it
	 * returns null, which the decode loop treats as end of file. A nonzero ffbytes first moves the
	 * pointer through the reader's Seek.
	 */
	public static byte[] zParaphrase(ZTXTINPUT input, long ffbytes) {
		byte[] bs = null;
		if (input.mEncode.contains("GB2312")) {
			bs = zParaphrase(input, ffbytes, tab_en_gb, tab_nointerrupt_en_gb, tab_cn_gb, tab_nointerrupt_cn_gb,
					zWordReadGBK);
		} else if (input.mEncode.contains("UTF-8")) {
			bs = zParaphrase(input, ffbytes, tab_en_gb, tab_nointerrupt_en_gb, tab_cn_utf8, tab_nointerrupt_cn_utf8,
					zWordReadUTF8);
		} else if (input.mEncode.contains("UTF-16BE")) {
			bs = zParaphrase(input, ffbytes, null, null, tab_cn_utf16be, tab_nointerrupt_cn_utf16be, zWordReadUTF16be);
		} else if (input.mEncode.contains("UTF-16LE")) {
			bs = zParaphrase(input, ffbytes, null, null, tab_cn_utf16le, tab_nointerrupt_cn_utf16le, zWordReadUTF16le);
		}
		return bs;

	}

	/**
	 * A break mark sets interrupt but is kept. After that, marks from the no-interrupt tables are
	 * still appended, and the first other word is pushed back and ends the sentence. E.g. "a,b":
	 * the comma sets interrupt and 'b' is pushed back, giving "a,". Returns null only when nothing
	 * was collected.
	 */
	private static byte[] zParaphrase(ZTXTINPUT input, long ffbytes, byte[] tabint, byte[] tabunint, byte[][] tabints,
			byte[][] tabunints, ZWordRead readword) {
		byte[] ret = null;
		byte[] nbytes = new byte[185];
		int cnt = 0;
		boolean interrupt = false;
		boolean interrupt_end = false;
		byte[] word_last = null;
		byte[] word_last_last = null;

		if (0 != ffbytes) {
			readword.Seek(input, ffbytes);
		}

		do {
			boolean is_biaodian1 = false;
			byte[] word = readword.ReadWord(input);

			// End of file ends the sentence with whatever was collected.
			if (null == word) {
				interrupt = true;
				interrupt_end = true;
			} else if (1 == word.length) {
				nbytes[cnt] = word[0];
				cnt += word.length;

				if (null != tabint) {
					for (int i = 0; i < tabint.length; ++i) {
						if (tabint[i] == word[0]) {
							is_biaodian1 = true;
							break;
						}
					}
				}
				// No-interrupt marks count only after a break, so a quote or space before any
				// break ends nothing.
				if (interrupt && null != tabunint) {
					for (int i = 0; i < tabunint.length; ++i) {
						if (tabunint[i] == word[0]) {
							is_biaodian1 = true;
							break;
						}
					}
				}
			} else if (word.length > 1) {
				for (int i = 0; i < word.length; ++i)
					nbytes[cnt + i] = word[i];
				cnt += word.length;
				if (null != tabints) {
					for (int i = 0; i < tabints.length; ++i) {
						if (word.length == tabints[i].length) {
							int j = 0;
							for (; j < tabints[i].length && tabints[i][j] == word[j]; ++j)
								;
							if (j >= tabints[i].length) {
								is_biaodian1 = true;
								break;
							}
						}
					}
				}
				if (interrupt && null != tabunints) {
					for (int i = 0; i < tabunints.length; ++i) {
						if (word.length == tabunints[i].length) {
							int j = 0;
							for (; j < tabunints[i].length && tabunints[i][j] == word[j]; ++j)
								;
							if (j >= tabunints[i].length) {
								is_biaodian1 = true;
								break;
							}
						}
					}
				}
			}

			if (is_biaodian1) {
				interrupt = true;
			}

			// 句点前后不都是数字时断句；小数点不断句。
			if (null != word_last_last && readword.isDot(word_last)
					&& (!readword.isNum(word_last_last) || !readword.isNum(word))) {
				// Decided one word late: in "3.14" the digits on both sides keep the sentence
				// going. In "d. " interrupt is set on the space, which is then pushed back, so the
				// sentence ends after the dot.
				interrupt = true;
			}

			word_last_last = word_last;
			word_last = word;

			if (false == is_biaodian1) {
				if (interrupt) {

					// The word after the break leaves the count, and the pointer moves back over
					// it so the next call starts with it.
					if (null != word) {
						cnt -= word.length;
					}
					if (null != word) {
						try {
							input.seek(input.mFInput.getFilePointer() - word.length);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					interrupt_end = true;
				}
			}

		} while (false == interrupt_end && cnt < MAX_BYTES_ONCE_PARAPHRASE);

		if (cnt > 0) {
			ret = new byte[cnt];
			System.arraycopy(nbytes, 0, ret, 0, cnt);
		}
		return ret;
	}

	/**
	 * Two uppercase hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF"; null or empty
	 * input gives null.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString().toUpperCase();
	}

	public void zSetZDecoderTxtEvent(ZDecoderTxtEvent event) {
		mZDecoderTxtEvent = event;

	}

	/**
	 * Page and sentence queries go straight to the decode thread's cache.
	 */
	@Override
	public int zGetPagesHasDecoded() {
		return mDecodeThread != null ? mDecodeThread.mCacheTxt.zGetPagesHasDecode() : 0;
	}

	@Override
	public String[] zGetSentances(int page) {
		return mDecodeThread != null ? mDecodeThread.mCacheTxt.zGetText(page) : null;
	}

	@Override
	public int zSentancesOfPage(int page) {
		return mDecodeThread != null ? mDecodeThread.mCacheTxt.zGetSentancesOfPage(page) : 0;
	}

	/**
	 * True once run has finished, whether or not the whole file was decoded.
	 */
	@Override
	public boolean zIsEndDecoded() {
		return mDecodeThread != null ? mDecodeThread.zIsEnd : false;

	}

	@Override
	public String zGetName() {
		return mName;
	}

	@Override
	public String zGetPath() {
		return mPath;
	}

	/**
	 * The thread is stopped and joined before the cache is closed, because it writes into the
	 * cache until it exits.
	 */
	@Override
	public void zClose() {

		if (mDecodeThread != null) {
			mDecodeThread.mIsExit = true;
			try {
				mDecodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mDecodeThread.mCacheTxt.zClose();
		}

	}

}
