/*
 * A WebView that configures itself for app pages on construction. It enables JavaScript and
 * storage, shows a thin progress bar across the top of the visible area, keeps link loads inside
 * itself, and swaps in a bundled error page when a default-host load fails. It registers three
 * script bridges: kv for key-value storage, db for SQL and me for HTML replies. While attached to
 * a window, it checks the default database file's modification time once a second and calls the
 * page's zxr.uiOnListener.onDBChange() whenever that time changes. html(f) fetches the current
 * document markup through a script round trip.
 */
package zz.web.xview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.ZConfig;
import com.dravono.ZLog;
import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zIO;

import java.io.File;

import zz.ZF;
import zz.collection.mutable.ZHashMap;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class ZWebView extends WebView {





    public ZWebView(Context context) {
        super(context);
        this.mContext = context;
        ZWebViewInit(context);
    }

    public ZWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        ZWebViewInit(context);
    }

    public ZWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        ZWebViewInit(context);
    }

    private final Context mContext;

    // Sets up the progress bar, the two clients, the settings and the bridges, in that order. The
    // settings block and the database setup each sit in their own try, so a failing setting skips
    // only the settings after it and never the bridge registration.
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void ZWebViewInit(Context context){
        mProgressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressbar.setMax(100);
        // WebView lays out its children as an AbsoluteLayout, so these params place the bar at
        // x=0, y=0 of the content, full width and 20 pixels high; onScrollChanged moves it along
        // with the scroll.
        mProgressbar.setLayoutParams(
                new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        20, 0, 0));
        addView(mProgressbar);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // cancel() aborts the load on every SSL error, so pages with certificate errors
                // are not shown.
                handler.cancel();
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                // Logs the error code, the current URL and the original URL. Only when
                // ZConfig.isDefaultHostHttp accepts the current URL is the load stopped and
                // net_404.htm from the app assets shown; other failures get the default handling.
                ZLog.error(errorCode + ":" + description + ":" + failingUrl);
                ZLog.info(view.getUrl());
                ZLog.info(view.getOriginalUrl());
                //这里只考虑默认host 的网络异常的情况，此时处理错误页面
                if(ZConfig.isDefaultHostHttp(view.getUrl())){
                    view.stopLoading();
                    view.loadUrl("file:///android_asset/html/net_404.htm");
                }else
                    super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                // At 100 the bar is hidden. Any lower value, e.g. 35, makes the bar visible again
                // if it was hidden and sets it to 35 of its maximum of 100.
                if(newProgress==100){
                    mProgressbar.setVisibility(View.GONE);
                }else{
                    if(mProgressbar.getVisibility()==View.GONE)
                        mProgressbar.setVisibility(View.VISIBLE);
                    mProgressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
                ZLog.info("onJsAlert: url=" + url + "\n" + message);
                // Returning false hands the alert to the WebView's default handling after it is
                // logged.
                return false;
            }
        });

        //开启DOM Storage
        WebSettings webSettings = this.getSettings();
        // LOAD_CACHE_ELSE_NETWORK uses any cached copy, even an expired one, before going to the
        // network. The user agent keeps its current string and appends a space plus "/XR <label>"
        // from zMyUserAgentString.
        try{
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAppCacheEnabled(true);
            final File tf = context.getApplicationContext().getDir("xr_webcache", Context.MODE_PRIVATE);
            webSettings.setAppCachePath(tf.getPath());
            webSettings.setAllowFileAccess(true);
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSettings.setDatabaseEnabled(true);
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + zMyUserAgentString());
            ZLog.info(webSettings.getUserAgentString());
        }catch (Exception e){
            e.printStackTrace();
        }
        // kv and me are registered here unconditionally. db is added only through
        // zSetWebDBDefault, and only if the cache file path can be built. The name me must match
        // the window.me calls that ZIpcJs injects.
        addJavascriptInterface(new ZJsLocalStorage(getContext()),"kv");
        addJavascriptInterface(mIpcJs.mJsEvent,ZJSNAME);
        try {
            zSetWebDBDefault(zGetWebDBFile(context));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private String zMyUserAgentString() {
        return "/XR " + zIO.zGetLabel(getContext());
    }

    private ProgressBar mProgressbar;

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt)
    {
        // Moving the bar to the scroll offset keeps it at the visible top: after scrolling to
        // t=300 it sits at content y=300, the top edge of the viewport.
        final AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)mProgressbar.getLayoutParams();
        lp.x = l;
        lp.y = t;
        mProgressbar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);
    }


    private static final String ZJSNAME = "me";
    private static final String ZWebSqlName = "z_web_sql";
    // Gives cacheDir/z_web_sql, the file that ZJsWebDB opens for the name "usesystem" and that the
    // poller watches. Returns null if building the path throws.
    public static File zGetWebDBFile(Context context){
        File f;
        try{
            f = new File(context.getCacheDir().getPath() + "/" + ZWebSqlName);
        }catch (Exception e){
            e.printStackTrace();
            f = null;
        }
        return f;
    }

    // Does its work at most once per view. The non-null poller marks the setup as done, so a
    // second call returns false without adding another db bridge. The first message starts the
    // one-second polling chain.
    @SuppressLint("AddJavascriptInterface")
    private boolean zSetWebDBDefault(File dbfile){
        boolean r = false;
        if((dbfile != null)&&(mZHandlerForCheckDB == null)){
            addJavascriptInterface(new ZJsWebDB(getContext(),dbfile),"db");
            mZHandlerForCheckDB = new ZHandlerForCheckDB(dbfile);
            mZHandlerForCheckDB.handler.sendEmptyMessage(0);
            r = true;
        }

        return r;
    }
    // Non-null once the db bridge exists; the attach and detach callbacks use it to start and stop
    // polling.
    private ZHandler mZHandlerForCheckDB = null;

    //the poll for the database stops while the view is out of a window and starts again when it is back.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If the init message is still queued when the view attaches, two messages 0 are pending.
        // The first one handled removes the other before rescheduling, so only one polling chain
        // runs.
        if(mZHandlerForCheckDB != null)
            mZHandlerForCheckDB.handler.sendEmptyMessage(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        if(mZHandlerForCheckDB != null)
            mZHandlerForCheckDB.handler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    class ZHandlerForCheckDB extends ZHandler{
        private final File mDBFile;
        private long mLastModified = 0;
        public ZHandlerForCheckDB(File dbfile){
            mDBFile = dbfile;
            try{
                // Recording the starting time here means an already existing file does not trigger
                // onDBChange on the first poll. File.lastModified returns 0 for a missing file, so
                // creating the file counts as a change.
                mLastModified = mDBFile.lastModified();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        private static final String ZDSPAD_ONLISTENER_ONDBCHANGE = 	"javascript:zxr.uiOnListener.onDBChange";
        @Override
        public void handleMessage(final Message msg) {
            try{
                // Rescheduling comes before the check so that an exception in the check does not
                // end the polling, and removeMessages keeps just one tick pending. Any difference
                // from the stored time, earlier or later, runs zxr.uiOnListener.onDBChange() in
                // the page through a javascript: URL.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0,1000);
                long lastModified = mDBFile.lastModified();
                if(mLastModified != lastModified){
                    mLastModified = lastModified;
                    loadUrl(ZDSPAD_ONLISTENER_ONDBCHANGE+"()");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    // Pairs each request for the page HTML with its reply through a sequence id. mSeqId is shared
    // by both html variants and incremented under the mHtmlMsg lock; it starts at 1, so the first
    // request uses id 2.
    private class ZIpcJs{
        final ZFromJS mJsEvent = new ZFromJS();

        private int mSeqId = 1;
        private final ZHashMap<Integer,String> mHtmlMsg = new ZHashMap<Integer,String>();
        public String html(){
            final int seqId;
            synchronized (mHtmlMsg){
                seqId = (++mSeqId);
            }
            // The markup is read and concatenated inside the page, so quotes in the HTML cannot
            // break this injected script. The page then replies through the me bridge with the
            // same id.
            loadUrl("javascript:window.me.zOnHtml(" + seqId + ",'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            String s;
            synchronized (mHtmlMsg){
                try{
                    // Waits at most 1500 ms, and zOnHtml's notifyAll can end the wait early. A
                    // reply that arrived before the wait began is still found by the lookup; s is
                    // null if no reply for this id has been stored by then.
                    mHtmlMsg.wait(1500);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
                s = mHtmlMsg.getOption(seqId).orNull();
            }
            return s;
        }

        private final ZHashMap<Integer,ZF<String,Void>> mHtmlCall = new ZHashMap<Integer,ZF<String,Void>>();
        private final ZHandler handler = new ZHandler();
        public String html(ZF<String,Void> f){
            final int seqId;
            synchronized (mHtmlMsg){
                seqId = (++mSeqId);
            }
            synchronized (mHtmlCall){
                // Registering f before loadUrl means the reply can never arrive for an id that is
                // not yet in the map.
                mHtmlCall.adQ(Integer.valueOf(seqId),f);
            }
            loadUrl("javascript:window.me.zOnHtmlCall(" + seqId + ",'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            // Returns null at once; the HTML reaches f later through zOnHtmlCall.
            return null;
        }

        class ZFromJS {
            @JavascriptInterface
            public void zOnHtml(int id, String html) { //call from js;
                // Stores the reply under its id and wakes every thread waiting in html().
                synchronized (mHtmlMsg) {
                    mHtmlMsg.adQ(Integer.valueOf(id), html);
                    mHtmlMsg.notifyAll();
                }
            }

            @JavascriptInterface
            public void zOnHtmlCall(final int id, final String html) {
                final ZF<String, Void> f;
                // The entry is looked up and removed under the lock, and an unknown id yields null
                // so nothing is posted. f runs on the handler outside the lock, and any exception
                // it throws is caught and printed.
                synchronized (mHtmlCall) {
                    if (mHtmlCall.containsKey(id))
                        f = mHtmlCall.getOption(id).get();
                    else
                        f = null;
                    mHtmlCall.remove(id);
                }
                if (f != null) {
                    handler.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                f.f(html);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

    }

    //call on the UI thread; the HTML comes to f on the UI thread, and null is returned at once.
    public String html(ZF<String,Void> f){
        return mIpcJs.html(f);
    }

    // Initialized along with the other fields before any constructor body runs, so ZWebViewInit
    // can already register mJsEvent as me.
    private final ZIpcJs mIpcJs = new ZIpcJs();


}
