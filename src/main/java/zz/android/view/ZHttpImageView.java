/*
 * A deprecated GifImageView that shows an image from a URL, backed by a SQLite cache and a shared
 * pool of download threads. zSetUrl records the URL the view wants and passes the request to the
 * singleton ZImageCache. On a worker thread the cache reads the bytes from the database or
 * downloads and stores them, then hands them back through weak references to every view waiting on
 * that URL. onRequestCallBack checks that the view still wants that URL, parses the GIF header,
 * and on the main thread decodes the bitmap, calls the listener, and starts animation when the
 * header reports frames. A background loop in the cache evicts rows by access time.
 */
package zz.android.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.felipecsl.gifimageview.library.GifHeader;
import com.felipecsl.gifimageview.library.GifHeaderParser;
import com.felipecsl.gifimageview.library.GifImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import zz.io.ZLog;

@Deprecated
public class ZHttpImageView extends GifImageView {
    public ZHttpImageView(Context context) {
        super(context);
    }
    
    public ZHttpImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ZHttpImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * The URL this view wants now; worker threads and the main thread compare results against it
     * to drop those for an earlier URL.
     */
    private String mUrl = null;

    public void zSetUrl(String url) {
        // Proceeds only on a change: null to null and equal strings are ignored. Going from "a" to
        // null passes both clauses, so the URL and the image are cleared and nothing is requested.
        if ((mUrl != null || url != null) && (url == null || false == url.equals(mUrl))) {
            mUrl = url;
            byte[] gifData = null;
            if (gifData != null) {// byte[] cache
                clear();
                onRequestCallBack(url, gifData);
            } else {// bitmap cache
                // The old picture is removed before the new request, so it is not shown while the
                // new URL loads.
                setImageDrawable(null);
                clear();
                // The cache is null if opening the database failed; the view then stays empty.
                final ZImageCache cache = ZImageCache.zGet(getContext());
                if(url != null && cache != null){
                    cache.request(this, url);
                }
            }
        }
    }

    String zGetUrl() {
        return mUrl;
    }

    private OnHttpImageListener httpImageListener;

    public static interface OnHttpImageListener {
        public void OnHttpImageWillLoad(ZHttpImageView iiv, String url, Bitmap bitmap);
    }

    public void zSetOnHttpImageListener(OnHttpImageListener listener) {
        this.httpImageListener = listener;
    }

    private void onRequestCallBack(final String url, final byte[] data) {
        // Runs on a cache worker thread. Results for a URL the view has moved away from are
        // dropped, and null data from a failed download leaves the view blank.
        if (mUrl != null && mUrl.equals(url) && data != null) {
            GifHeader parsedHeader = null;
            try {
                // A parse failure leaves header null, and the image is then shown as a still
                // bitmap.
                parsedHeader = new GifHeaderParser().setData(data).parseHeader();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final GifHeader header = parsedHeader;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again on the main thread, since zSetUrl may have run between
                        // post and run.
                        if (mUrl != null && mUrl.equals(url)) {
                            try {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                OnHttpImageListener listener = httpImageListener;
                                if (listener != null) {
                                    listener.OnHttpImageWillLoad(ZHttpImageView.this, url, bitmap);
                                }
                                // Animation starts only when frames were parsed; the decoded
                                // bitmap is set in both cases.
                                if (header != null && header.getNumFrames() > 0) {
                                    setBytes(data);
                                    startAnimation();
                                }
                                setImageBitmap(bitmap);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                System.gc();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * One main-looper handler shared by every instance, used to move results onto the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Does not create the cache, so it returns null until some view has created the singleton; the
     * query runs on the calling thread.
     */
    public static byte[] zGetImageDataFromCache(final String url){
        if(url != null && ZImageCache.single != null ){
            return ZImageCache.single.getBitmapFromDB(url);
        }
        return null;
    }

    private static class ZImageCache {

        /**
         * Volatile so that the unlocked first check in zGet sees a fully built instance.
         */
        private static volatile ZImageCache single = null;

        /**
         * If opening the database throws, single stays null and the next call tries again.
         */
        static ZImageCache zGet(Context context) {
            if (single != null) {
                return single;
            }
            synchronized (ZImageCache.class) {
                if (single != null) {
                    return single;
                }
                if (context != null) {
                    try {
                        single = new ZImageCache(
                                context.openOrCreateDatabase(
                                    "ZHttpImageView.db",
                                    Context.MODE_PRIVATE,
                                    null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return single;
        }

        final static private ThreadFactory daemonFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        };

        /**
         * Daemon threads do not keep the process alive. The cleanup loop permanently holds one of
         * dbExecutor's three threads, leaving two for access-time updates.
         */
        final private Executor executor = Executors.newFixedThreadPool(10, daemonFactory);
        final private Executor dbExecutor = Executors.newFixedThreadPool(3, daemonFactory);

        final private static String TABLE_NAME = "image";
        final private static String FIELD_URL = "url";
        final private static String FIELD_DATA = "data";
        final private static String FIELD_ACCESS_TIME = "accessTime";
        /**
         * url is the primary key, so inserting a URL already present fails; the accessTime index
         * serves the age-based deletes.
         */
        final private static String[] sqlCreate = new String[]{
                "CREATE TABLE IF NOT EXISTS \"image\" (\n" +
                        "\"url\"  TEXT NOT NULL,\n" +
                        "\"data\"  BLOB NOT NULL,\n" +
                        "\"accessTime\"  timestamp NOT NULL DEFAULT (datetime('now','localtime')),\n" +
                        "\"createTime\"  timestamp NOT NULL DEFAULT (datetime('now','localtime')),\n" +
                        "PRIMARY KEY (\"url\")\n" +
                        ");",
                "CREATE INDEX IF NOT EXISTS \"accessTime\"\n" +
                        "ON \"image\" (\"accessTime\" ASC);",
        };

        final private SQLiteDatabase db;
        /**
         * URL to the views waiting on its download; a key being present means a download is in
         * flight. It is guarded by synchronized on this cache.
         */
        final private HashMap<String, List<WeakReference<ZHttpImageView>>> downTable = new HashMap<>();

        /**
         * Runs the schema on the calling thread, then takes one dbExecutor thread for the cleanup
         * loop.
         */
        private ZImageCache(SQLiteDatabase db) {
            this.db = db;
            for (String sqlEntry : sqlCreate) {
                db.execSQL(sqlEntry);
            }

            dbExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Repeats every 10 seconds and stops for good only when an exception
                        // escapes, such as an interrupted sleep or a database error.
                        for (;;) {
                            final long maxAge = 48 * 60 * 60 * 1000;// 2天
                            // Text comparison works because both strings order year, month, day,
                            // hour, minute; a stored "HH:mm:ss" value in the cutoff minute sorts
                            // after the shorter cutoff and is kept.
                            int deleted = db.delete(
                                TABLE_NAME,
                                FIELD_ACCESS_TIME + "<'" +
                                        new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                                                .format(new Date(System.currentTimeMillis() - maxAge)) + "'",
                                new String[]{});
                            if (deleted > 0) {
                                ZLog.info("delete img from db " + deleted);
                            }
                            File dbFile = new File(db.getPath());
                            // 50l * 1024 * 1024 is 52,428,800 bytes; the l suffix makes the
                            // product a long.
                            if (dbFile.isFile() && dbFile.length() > 50l * 1024 * 1024) {// >50MB
                                try {
                                    ZLog.info("db too many " + dbFile.length());
                                    // On an oversized pass, only rows whose access time falls
                                    // within roughly the last 30 seconds, rounded to the minute by
                                    // the cutoff string, survive.
                                    int purged = db.delete(
                                        TABLE_NAME,
                                        FIELD_ACCESS_TIME + "<'" +
                                            new SimpleDateFormat("yyyy-MM-dd HH:mm",
                                                Locale.getDefault())
                                                .format(
                                                    new Date(System.currentTimeMillis() - 30 * 1000)) +
                                                "'",
                                        new String[] {});
                                    ZLog.info("db too many delete " + purged + " " + dbFile.length());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            System.gc();
                            Thread.sleep(10 * 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Returns the first matching row's bytes, or null if none exists or on error; it runs on
         * the caller's thread.
         */
        byte[] getBitmapFromDB(final String url){
            byte[] data = null;
            if(url != null){
                try{
                    Cursor c = db.rawQuery(
                        "SELECT " + FIELD_DATA + " FROM " + TABLE_NAME + " WHERE " + FIELD_URL + "=?",
                        new String[] { url });
                    if (c.moveToNext()) {
                        try{
                           data = c.getBlob(c.getColumnIndex(FIELD_DATA));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    c.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return data;
        }

        private void request(ZHttpImageView hiv, final String url) {
            if (url != null) {
                // A weak reference, so a queued task does not keep a discarded view alive.
                final WeakReference<ZHttpImageView> wr = new WeakReference<>(hiv);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            zRun();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    private void zRun() {
                        ZHttpImageView hiv = wr.get();
                        // Skips the work if the view was collected or switched URL before the task
                        // ran.
                        if (hiv != null && url.equals(hiv.zGetUrl())) {
                            byte[] data;
                            // Lookup and registration share one lock, so when views A and B
                            // request u, A's miss stores [A], B finds the key and appends, giving
                            // [A, B], and one download serves both. Database reads from the pool
                            // also run one at a time here.
                            synchronized (ZImageCache.this) {
                                if (downTable.containsKey(url)) {
                                    downTable.get(url).add(wr);
                                    return;
                                }else {
                                    data = getBitmapFromDB(url);
                                    if (data == null) {
                                        List<WeakReference<ZHttpImageView>> waiters = new LinkedList<>();
                                        waiters.add(wr);
                                        downTable.put(url, waiters);
                                    }
                                }
                            }
                            // If the download fails, data stays null, the waiters are still
                            // notified with null, and the entry is removed so a later request
                            // tries again.
                            if (data == null) {
                                // 从网络下载
                                try {
                                    data = downImage(url);
                                    if (data != null) {
                                        ContentValues cv = new ContentValues();
                                        cv.put(FIELD_URL, url);
                                        cv.put(FIELD_DATA, data);
                                        // The row is inserted before the key is removed, so a
                                        // request arriving after removal finds it in the database.
                                        db.insert(TABLE_NAME, null, cv);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                final List<WeakReference<ZHttpImageView>> waiters;
                                synchronized (ZImageCache.this) {
                                    waiters = downTable.get(url);
                                    downTable.remove(url);
                                }
                                if (waiters != null && waiters.size() > 0) {
                                    for (WeakReference<ZHttpImageView> w : waiters) {
                                        zNotifyHttpImageView(w, url, data);
                                    }
                                } else {
                                    ZLog.warn(waiters);
                                }
                            } else {
                                // db缓存
                                zNotifyHttpImageView(wr, url, data);
                                // On a cache hit the view is notified first, then accessTime is
                                // refreshed on dbExecutor so the age-based cleanup keeps the row.
                                dbExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        String sql = "UPDATE " + TABLE_NAME + " SET " + FIELD_ACCESS_TIME + "=(datetime('now','localtime')) WHERE " + FIELD_URL + "=?";
                                        try {
                                            db.execSQL(sql, new Object[]{url});
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                        } else {
                            // HttpImage不再需要
                            ZLog.debug("cancel get Http image");
                        }
                    }
                });
            }
        }


        /**
         * Views already collected are skipped with a debug log.
         */
        private void zNotifyHttpImageView(final WeakReference<ZHttpImageView> wr,
                                            final String url, final byte[] data) {
            ZHttpImageView hiv = wr.get();
            if (hiv == null) {
                ZLog.debug("HttpImage release.");
            } else {
                hiv.onRequestCallBack(url, data);
            }
        }

        /**
         * Any status other than 200 returns null; connects time out after 10 s and reads after 30
         * s.
         */
        private byte[] downImage(String urlPath) throws Exception {
            byte[] data = null;

            URL url = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30 * 1000);
            conn.setConnectTimeout(10 * 1000);
            conn.setRequestMethod("GET");

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                try {
                    data = readStream(is);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    is.close();
                }
            }
            return data;
        }

        /**
         * Reads to end of stream in 1 KB chunks and closes inStream itself, so the finally close
         * in downImage runs on a closed stream.
         */
        public static byte[] readStream(InputStream inStream) throws Exception {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            outStream.close();
            inStream.close();
            return outStream.toByteArray();
        }

    }


}
