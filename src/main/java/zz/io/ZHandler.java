/*
 * Wraps an Android Handler so subclasses can override handleMessage, while the underlying Handler
 * reaches them only through a weak reference. Messages and runnables run on the given Looper, or
 * on the main looper by default. If the wrapper has been collected when a message arrives, the
 * message is logged as an error and the stack captured at construction is printed.
 */
package zz.io;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import zz.ZCase2;
import zz.ZOption;
import zz.ZSome;

public class ZHandler {

	/**
	 * Handler
	 * this inner static class hold no reference to ZHandler, then garbage collector can free the ZHandler object.
	 *
	 */
	static class THandler extends Handler {
		private final ZCase2<Throwable, WeakReference<ZHandler>> mHandler;

		THandler(ZHandler h) {
			// The Throwable records where this handler was created, so that stack can be printed
			// once the referent is gone.
			mHandler = new ZCase2<Throwable, WeakReference<ZHandler>>(new Throwable(), new WeakReference<ZHandler>(h));
		}

		public THandler(Looper looper, ZHandler h) {
			super(looper);
			mHandler = new ZCase2<Throwable, WeakReference<ZHandler>>(new Throwable(), new WeakReference<ZHandler>(h));
		}

		@Override
		public void handleMessage(Message msg) {
			final ZHandler h = mHandler._2.get();
			if(h != null) {
				h.handleMessage(msg);
			} else {
				ZLog.error("WeakReference Handler is null. " + msg);
				mHandler._1.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing by default; subclasses override it to receive messages.
	 */
	public void handleMessage(Message msg) {		
	}

	private final THandler handler;

	public ZHandler(Looper looper) {
		handler = new THandler(looper, this);
	}

	public ZHandler() {
		handler = new THandler(Looper.getMainLooper(), this);
	}

	public final boolean post(Runnable runnable) {
		return handler.post(runnable);
	}

	public final ZOption<Handler> handlerOption() {
		return new ZSome<Handler>(handler);
	}
}
