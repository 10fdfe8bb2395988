/*
 * Builds and reads a page index for a text file, kept in a cache file named after the source with
 * a ".che" suffix. The cache holds an 8-byte version, a 36-byte header, one 12-byte record per
 * sentence (byte offset and length in the source), and then one 8-byte record per page (first
 * sentence index and sentence count). A decoder feeds sentences through add, which groups them
 * into pages of roughly 3000 to 4000 bytes; zEndDecode or zClose write the pending page and the
 * page table. zInit reuses a cache only when its version and the source's lastModified match, and
 * zGetText turns a page back into strings by reading the source bytes that its sentence records
 * name. Public methods that touch the cache file run under the instance lock because they share
 * one file position, and each read or write is preceded by a seek.
 */
package com.evsalio.background.module.localplayer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ZDecoderTxtCache {
    public final static String DCACHE_STUFFIX = ".che";
    /**
     * Stored as the first 8 bytes of the cache; zInit discards and rebuilds a file that carries
     * any other value.
     */
    public final static long VERSION = 0x1000000000000002L;
    private final ZVersion mZVersion = new ZVersion();
    private final ZHeader mZHeader = new ZHeader();
    /**
     * In-memory page table. zSavePages writes it after the sentence records, and it is cleared
     * after each save, after which zGetPage reads pages from the file instead.
     */
    private final ArrayList<ZPage> mZPages = new ArrayList<ZPage>();
    private final String mCodeString;
    private final File mFile;
    /**
     * Source byte offset from which decoding can resume: -1 for a fresh cache, the source length
     * when decoding has finished, otherwise the end of the last cached sentence. Only zInit sets
     * it.
     */
    private long mLastDecodedOffset = -1;

    /**
     * Page still being filled by add; it is created on the first add.
     */
    private ZPageCurr mZPageCurr = null;

    public static final int STATE_DECODING = 1;
    public static final int STATE_DECODEEND = 2;

    /**
     * Fixed 8-byte record at offset 0 that holds the format version.
     */
    class ZVersion extends ZDecoderTxtCacheBase {
        long mVersion = VERSION;

        @Override
        public int sizeof() {
            return 8;
        }

        @Override
        public void readObject(RandomAccessFile raf) {
            mVersion = readLong(raf);
        }

        @Override
        public void writeObject(RandomAccessFile raf) {
            writeLong(raf, mVersion);
        }
    }

    /**
     * 36-byte record stored at offset 8. mLastModified ties the cache to one state of the source
     * file, and mState tells zInit whether decoding and the page table were finished.
     */
    class ZHeader extends ZDecoderTxtCacheBase {
        long mLastModified = 0;

        /**
         * Offset of the first sentence record; zInit sets it to 44 (8 + 36) on a fresh cache.
         */
        long mSentenceAddrStart = 0;

        /**
         * Offset where the page records begin, just after the last sentence record.
         */
        long mPageAddstart = 0;
        //add sentences时改变

        int mPagesCount = 0;
        int mSentenceCount = 0;
        private int mState = STATE_DECODING;

        @Override
        public int sizeof() {
            return 8 + 8 + 8 + 4 + 4 + 4;
        }

        public synchronized int zGetState() {
            return mState;
        }

        public synchronized void zSetState(int state) {
            mState = state;
        }

        public synchronized int zGetPages() {
            return mPagesCount;
        }

        public synchronized void zPagesAdd(int v) {
            mPagesCount += v;
        }

        public synchronized int zGetSentences() {
            return mSentenceCount;
        }

        /**
         * Also moves mPageAddstart past the new sentence records: with 10 sentences it becomes 8 +
         * 36 + 12 * 10 = 164.
         */
        public synchronized void zSentenceAdd(int v) {
            mSentenceCount += v;

            mPageAddstart = new ZVersion().sizeof()
                    + sizeof()
                    + new ZSentence().sizeof() * mSentenceCount;
        }

        /**
         * Field order here must match writeObject exactly, because the records carry no tags.
         */
        @Override
        public synchronized void readObject(RandomAccessFile raf) {
            mLastModified = readLong(raf);
            mSentenceAddrStart = readLong(raf);
            mPageAddstart = readLong(raf);
            mPagesCount = readInt(raf);
            mSentenceCount = readInt(raf);
            mState = readInt(raf);
        }

        @Override
        public synchronized void writeObject(RandomAccessFile raf) {
            writeLong(raf, mLastModified);
            writeLong(raf, mSentenceAddrStart);
            writeLong(raf, mPageAddstart);

            writeInt(raf, mPagesCount);
            writeInt(raf, mSentenceCount);
            writeInt(raf, mState);
        }
    }

    /**
     * 8-byte page record: the index of the page's first sentence record and the number of
     * consecutive records it spans.
     */
    class ZPage extends ZDecoderTxtCacheBase {
        int mSentenceIndexStart = 0;

        int mCountOfSentence = 0;

        @Override
        public int sizeof() {
            return 4 + 4;
        }

        @Override
        public void readObject(RandomAccessFile raf) {
            mSentenceIndexStart = readInt(raf);
            mCountOfSentence = readInt(raf);
        }

        @Override
        public void writeObject(RandomAccessFile raf) {
            writeInt(raf, mSentenceIndexStart);
            writeInt(raf, mCountOfSentence);
        }
    }

    /**
     * 12-byte record that locates one sentence in the source file by byte offset and byte length.
     */
    class ZSentence extends ZDecoderTxtCacheBase {
        long mAddrOffset = 0;
        int mSizeOfBytes = 0;

        @Override
        public int sizeof() {
            return 8 + 4;
        }

        @Override
        public void readObject(RandomAccessFile raf) {
            mAddrOffset = readLong(raf);
            mSizeOfBytes = readInt(raf);
        }

        @Override
        public void writeObject(RandomAccessFile raf) {
            writeLong(raf, mAddrOffset);
            writeInt(raf, mSizeOfBytes);
        }
    }

    private final RandomAccessFile mInput;
    private final RandomAccessFile mCache;

    /**
     * With no cache directory both files stay null, and every method that checks mCache becomes a
     * no-op. If opening either file fails, both are also null and zInit returns at once.
     */
    public ZDecoderTxtCache(File inputFile, File cachedir, String codestring) {
        mCodeString = codestring;
        mFile = inputFile;
        if (cachedir == null || cachedir.getPath() == null) {
            mInput = null;
            mCache = null;
            return;
        }

        if (!cachedir.exists()) cachedir.mkdirs();

        // The cache sits in cachedir under the source's name plus ".che". It is created empty when
        // absent and opened read-write, while the source is opened read-only for zGetText.
        String tfilename = zGetCacheFileName(inputFile.getName());
        File sddcache = new File(cachedir.getPath() + "/" + tfilename);
        RandomAccessFile rInput = null;
        RandomAccessFile rCache = null;
        try {
            if (!sddcache.exists()) sddcache.createNewFile();
            rInput = new RandomAccessFile(inputFile, "r");
            rCache = new RandomAccessFile(sddcache, "rw");
            rCache.seek(0);//begin of file
        } catch (Exception e) {
            e.printStackTrace();
            rInput = null;
            rCache = null;
        }

        mInput = rInput;
        mCache = rCache;
        zInit();
    }

    public static String zGetCacheFileName(String realfilename) {
        return realfilename == null ? null : realfilename + DCACHE_STUFFIX;
    }

    /**
     * Writes the pending page with one AddPage call, saves the header and page table, empties the
     * in-memory pages and closes both files.
     */
    public void zClose() {
        synchronized (this) {
            AddPage();
            zSavePages();
            synchronized (mZPages) {
                mZPages.clear();
            }

            try {
                if (mInput != null) mInput.close();
                if (mCache != null) mCache.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }//end synchronized
    }

    //from last file offset set
    public long zLastTimeDecode() {
        return mLastDecodedOffset;
    }

    private void zInit() {
        if (mCache == null) return;

        int offset = mZVersion.sizeof();
        try {
            mCache.seek(0);
            boolean isNew = true;
            // A file shorter than the version plus the header (44 bytes) cannot be reused and
            // falls through to a rebuild.
            if (mCache.length() >= (mZHeader.sizeof() + offset)) {

                ZVersion zVersion = (ZVersion) readObject(mZVersion);
                if (zVersion.mVersion == VERSION) {
                    ZHeader zHeader = (ZHeader) readObject(mZHeader);
                    // Any change to the source's modification time invalidates the whole cache.
                    if (zHeader.mLastModified == mFile.lastModified()) {

                        // A finished cache resumes at the source's end. An unfinished one resumes
                        // after its last sentence record; e.g. a last record at offset 5000 with
                        // 120 bytes gives 5120.
                        if (STATE_DECODEEND == mZHeader.zGetState()) {
                            mLastDecodedOffset = mFile.length();
                        } else if (mZHeader.mSentenceCount > 0) {
                            ZSentence tZSentence = new ZSentence();
                            long fset = mZHeader.mSentenceAddrStart +
                                    (long) (mZHeader.mSentenceCount - 1) * tZSentence.sizeof();
                            mCache.seek(fset);
                            tZSentence = (ZSentence) (readObject(tZSentence));
                            if (tZSentence.mAddrOffset >= 0 && tZSentence.mSizeOfBytes > 0) {
                                mLastDecodedOffset = tZSentence.mAddrOffset + tZSentence.mSizeOfBytes;
                            }
                        }

                        // Only an unfinished cache loads its page table into memory. A finished
                        // one leaves mZPages empty, and zGetPage reads pages from the file.
                        mCache.seek(mZHeader.mPageAddstart);
                        boolean isErrfile = false;

                        if (STATE_DECODING == mZHeader.zGetState()) {
                            int pages = mZHeader.zGetPages();
                            ZPage lastpage = null;
                            for (int i = 0; i < pages; i++) {
                                ZPage page = new ZPage();
                                page = (ZPage) readObject(page);
                                mZPages.add(page);
                                // The page table is rejected if any page is empty or if the last
                                // page does not end exactly at the sentence count. For example, a
                                // last page starting at 90 with 10 sentences must match a count of
                                // 100. A cache with no pages is rejected too.
                                if (page.mCountOfSentence <= 0) {
                                    isErrfile = true;
                                    break;
                                } else {
                                    lastpage = page;
                                }
                            }
                            if (!isErrfile) {
                                if (lastpage == null ||
                                        ((lastpage.mSentenceIndexStart + lastpage.mCountOfSentence)
                                                != mZHeader.mSentenceCount)) {
                                    isErrfile = true;
                                }
                            }
                        }

                        if (isErrfile) {
                            mZPages.clear();
                        } else {
                            isNew = false;
                        }
                    }
                }
            }


            // Rebuild: truncate the file and write a fresh version and a header with no sentences
            // or pages, whose sentence records start at 44.
            if (isNew) {
                //初始化文件
                mLastDecodedOffset = -1;

                mZVersion.mVersion = VERSION;
                mZHeader.mLastModified = mFile.lastModified();
                mZHeader.mPageAddstart = 0;
                mZHeader.mPagesCount = 0;
                mZHeader.mSentenceCount = 0;
                mZHeader.mSentenceAddrStart = mZHeader.sizeof() + offset;
                mZHeader.mState = STATE_DECODING;

                mCache.setLength(0);
                mCache.seek(0);
                writeObject(mZVersion);
                writeObject(mZHeader);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sentences of the page being built. Those added while len was under PAGESIZE go to
     * mSentencesLessPAGESIZE. Later ones go to mSentencesGreaterPAGESIZE, with their bytes kept in
     * mSentecesdataGreaterPAGESIZE, so AddPage can look for a sentence ending. len is the byte
     * total of both lists.
     */
    class ZPageCurr {
        final ArrayList<ZSentence> mSentencesLessPAGESIZE = new ArrayList<ZSentence>();
        final ArrayList<ZSentence> mSentencesGreaterPAGESIZE = new ArrayList<ZSentence>();
        final ArrayList<byte[]> mSentecesdataGreaterPAGESIZE = new ArrayList<byte[]>();
        int len = 0;
    }

    public final static int PAGESIZE = 3000;
    /**
     * PAGESIZE plus a third, i.e. 4000; add closes the page once len reaches it.
     */
    public final static int PAGESIZE_MAX = PAGESIZE + PAGESIZE / 3;

    /**
     * Commits the pending page, made of the under-limit sentences plus the overflow sentences up
     * to the first one that ends a sentence, and carries the rest to the next page. It does
     * nothing when no sentence is pending under the limit.
     */
    private void AddPage() {
        // Each ending is tried in this order across all overflow sentences, so a newline anywhere
        // wins over an earlier "。": for overflow [A ending "。", B ending "\n"] the match is B.
        String[] endString = {"\n", "。", "？", ".", "?",};

        if (mZPageCurr == null || mZPageCurr.mSentencesLessPAGESIZE.size() <= 0) return;
        ArrayList<String> sstr = new ArrayList<String>();
        // Overflow sentences are decoded with the cache's charset so that their text endings can
        // be tested.
        for (byte[] b : mZPageCurr.mSentecesdataGreaterPAGESIZE) {
            try {
                sstr.add(new String(b, mCodeString));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        boolean isGreaterTail = false;
        int index = -1;
        for (String es : endString) {
            for (int i = 0; i < sstr.size(); i++) {
                if (sstr.get(i).endsWith(es)) {
                    isGreaterTail = true;
                    index = i;
                    break;
                }
            }
            if (index >= 0) break;
        }
        // With a match at index 1, overflow sentences 0 and 1 join this page. With no match the
        // index stays -1, and all overflow sentences are carried over.
        if (isGreaterTail) {
            for (int i = 0; i <= index; i++)
                mZPageCurr.mSentencesLessPAGESIZE.add(mZPageCurr.mSentencesGreaterPAGESIZE.get(i));
        }

        // Sentence records are appended after the existing ones, at 44 + 12 * count. This is where
        // the page table begins on disk, so zSavePages writes it again later from mZPages.
        int scnt = mZHeader.zGetSentences();
        long offsent = mZVersion.sizeof()
                + mZHeader.sizeof()
                + new ZSentence().sizeof() * scnt;
        try {
            mCache.seek(offsent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (ZSentence sentence : mZPageCurr.mSentencesLessPAGESIZE) {
            writeObject(sentence);
        }


        // The new page starts at the current sentence count and covers the records just written.
        // The header counts are raised only afterwards, so the start index is read before it
        // grows.
        ZPage page = new ZPage();
        page.mSentenceIndexStart = mZHeader.zGetSentences();
        page.mCountOfSentence = mZPageCurr.mSentencesLessPAGESIZE.size();
        synchronized (mZPages) {
            mZPages.add(page);
        }

        mZHeader.zSentenceAdd(mZPageCurr.mSentencesLessPAGESIZE.size());
        mZHeader.zPagesAdd(1);


        // The updated header is written back at offset 8 right away, so the counts on disk match
        // the sentence records just written.
        try {
            mCache.seek(mZVersion.sizeof());
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeObject(mZHeader);


        // carry the sentences left over into the next page
        mZPageCurr.mSentencesLessPAGESIZE.clear();
        mZPageCurr.len = 0;
        int size = mZPageCurr.mSentencesGreaterPAGESIZE.size();
        // Starts after the matched index, so with index -1 every overflow sentence moves to the
        // next page; len becomes their byte total.
        for (int k = index + 1; k < size; k++) {
            ZSentence tmpsentence = mZPageCurr.mSentencesGreaterPAGESIZE.get(k);
            mZPageCurr.mSentencesLessPAGESIZE.add(tmpsentence);
            mZPageCurr.len += tmpsentence.mSizeOfBytes;
        }
        mZPageCurr.mSentecesdataGreaterPAGESIZE.clear();
        mZPageCurr.mSentencesGreaterPAGESIZE.clear();
    }

    /**
     * Records one sentence of the source: startaddr is its byte offset, and the length of data
     * becomes the record size. With 1000-byte sentences, the first three go under PAGESIZE (len
     * 1000, 2000, 3000). The fourth goes to overflow and brings len to 4000, which triggers
     * AddPage.
     */
    public synchronized void add(long startaddr, byte[] data) {
        if (mCache == null) return;

        int len = data.length;
        ZSentence sen = new ZSentence();
        sen.mAddrOffset = startaddr;
        sen.mSizeOfBytes = len;

        if (mZPageCurr == null) mZPageCurr = new ZPageCurr();
        if (mZPageCurr.len < PAGESIZE) {
            mZPageCurr.mSentencesLessPAGESIZE.add(sen);
        } else {
            mZPageCurr.mSentecesdataGreaterPAGESIZE.add(data);
            mZPageCurr.mSentencesGreaterPAGESIZE.add(sen);
        }

        mZPageCurr.len += len;

        if (mZPageCurr.len >= PAGESIZE_MAX) {
            AddPage();
        }

    }

    /**
     * Page records go right after the last sentence record, at 44 + 12 * sentences, in the order
     * of mZPages.
     */
    private void zSavePages() {
        if (mCache == null) return;
        int scnt = mZHeader.zGetSentences();
        ZSentence tmpsentence = new ZSentence();
        long offsent = mZVersion.sizeof()
                + mZHeader.sizeof()
                + tmpsentence.sizeof() * scnt;
        try {
            // the header goes too, as zEndDecode can set its state with no page left to add
            mCache.seek(mZVersion.sizeof());
            writeObject(mZHeader);
            mCache.seek(offsent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        synchronized (mZPages) {
            for (ZPage page : mZPages) {
                writeObject(page);
            }
        }
    }

    /**
     * Marks the cache finished, then calls AddPage until no pending bytes remain, so carried-over
     * sentences also become pages. It then writes everything and empties mZPages so that later
     * reads come from the file.
     */
    public synchronized void zEndDecode() {
        mZHeader.zSetState(STATE_DECODEEND);

        while (mZPageCurr != null && mZPageCurr.len > 0) {
            AddPage();
        }
        zSavePages();
        synchronized (mZPages) {
            mZPages.clear();
        }
    }

    /**
     * Uses the in-memory table when it holds the index; otherwise it reads the record from the
     * file at 44 + 12 * sentences + 8 * page. For example, with 100 sentences page 2 sits at 44 +
     * 1200 + 16 = 1260. Returns null for an index past the page count, an offset past the file
     * end, or a page with no sentences.
     */
    private ZPage zGetPage(int page) {
        ZPage result = null;
        ZPage pg = new ZPage();
        if (mZPages.size() > 0 && page < mZPages.size()) {
            pg = mZPages.get(page);
        } else
            try {
            if (page < mZHeader.zGetPages()) {
                int scnt = mZHeader.zGetSentences();
                ZSentence zS = new ZSentence();
                long offsent = mZVersion.sizeof()
                        + mZHeader.sizeof()
                        + zS.sizeof() * scnt;
                offsent += pg.sizeof() * page;
                if (offsent > mCache.length()) return result;
                mCache.seek(offsent);
                pg = (ZPage) (readObject(pg));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (pg.mCountOfSentence > 0) result = pg;
        return result;
    }

    /**
     * Returns 0 for an unknown or empty page.
     */
    public synchronized int zGetSentancesOfPage(int page) {
        ZPage pg = zGetPage(page);
        return pg != null ? pg.mCountOfSentence : 0;
    }

    /**
     * Counts the pages committed so far, including those still held only in memory.
     */
    public synchronized int zGetPagesHasDecode() {
        return mZHeader.zGetPages();
    }

    /**
     * Returns one string per sentence of the page, or null when the page does not exist.
     */
    public synchronized String[] zGetText(int page) {
        String[] ss = null;
        ZPage pg = zGetPage(page);
        if (pg != null && pg.mCountOfSentence > 0) {
            ss = new String[pg.mCountOfSentence];
            ZSentence senem = new ZSentence();
            long offset = mZVersion.sizeof()
                    + mZHeader.sizeof()
                    + pg.mSentenceIndexStart * senem.sizeof();
            try {
                // The page's sentence records are read one after another from the cache, while the
                // text bytes come from the separate source file. The cache position therefore
                // advances 12 bytes per sentence with no extra seeks.
                mCache.seek(offset);
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < ss.length; i++) {
                ZSentence sen = (ZSentence) (readObject(senem));
                // A sentence with no size, one that cannot be read in full, or one that fails to
                // decode yields an empty string instead of stopping the page.
                if (sen.mSizeOfBytes > 0) {
                    try {
                        mInput.seek(sen.mAddrOffset);
                        byte[] dd = new byte[sen.mSizeOfBytes];
                        if (dd.length == mInput.read(dd)) {
                            ss[i] = new String(dd, mCodeString);
                        } else ss[i] = "";
                    } catch (Exception e) {
                        e.printStackTrace();
                        ss[i] = "";
                    }
                } else ss[i] = "";
            }
        }
        return ss;
    }

    /**
     * Both helpers use the current position of mCache, so callers seek first; a null record is
     * ignored.
     */
    private ZDecoderTxtCacheBase readObject(ZDecoderTxtCacheBase o) {
        if (o != null) o.readObject(mCache);
        return o;
    }

    private void writeObject(ZDecoderTxtCacheBase o) {
        if (o != null) o.writeObject(mCache);
    }
}
