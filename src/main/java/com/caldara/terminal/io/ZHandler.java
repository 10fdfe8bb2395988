/*
 * Delivers messages on the Android main looper to an overridable handleMessage. The ZHandler owner
 * is held only through a weak reference, so a queued message does not keep it alive. Subclasses
 * override handleMessage and post through the public handler field.
 */
package com.caldara.terminal.io;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dravono.ZLog;

import java.lang.ref.WeakReference;

import zz.ZCase2;

public class ZHandler {

    static class THandler extends Handler {

        private final ZCase2<Throwable, WeakReference<ZHandler>> mHandler;

        THandler(ZHandler handler) {
            super(Looper.getMainLooper());
            // The Throwable exists only so that its stack trace, printed when the owner has been
            // collected, shows where this handler was built.
            this.mHandler = new ZCase2<>(new Throwable(), new WeakReference<>(handler));
        }

        @Override
        public void handleMessage(Message msg) {
            ZHandler handler = this.mHandler._2.get();
            if (handler == null) {
                ZLog.error("WeakReference Handler is null. " + msg);
                this.mHandler._1.printStackTrace();
            } else {
                handler.handleMessage(msg);
            }
        }
    }

    public final Handler handler;

    public ZHandler() {
        super();
        this.handler = new THandler(this);
    }

    /**
     * Does nothing by default, so messages sent to a plain ZHandler are dropped.
     */
    public void handleMessage(Message msg) {

    }
}
