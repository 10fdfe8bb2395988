/*
 * Wraps Android logging so each line carries the caller's class, method, file and line. Error
 * reports fan out to two analytics SDKs plus the local error log. server() queues labeled
 * messages, with the current user name, on a singleton. Its background thread sends each message
 * as an HTTP GET with Base64-encoded data and waits five seconds after a failed send.
 */
package zz.io;

import android.content.Context;
import android.util.Log;

import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import it.sauronsoftware.base64.Base64;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;

import org.nutz.http.Http;
import org.nutz.json.Json;

import zz.ZCase2;
import zz.ZF;
import zz.collection.immutable.ZIHashMap;

/**
 * 
 * 封装Log库, 以及日志上传服务器备份
 * 
 *
 */
public class ZLog {
	private final static String tag = "zLog";
	private static String zGetTag() {
		// Index 0 is this method and index 1 is the public log method, so index 2 is the code that
		// called debug, info, error or warn.
		final StackTraceElement[] stacks = new Throwable().getStackTrace();
		if(stacks == null || stacks.length <= 2 || stacks[2] == null) {
			return "unkown";
		} else {
			return "at " + stacks[2].getClassName() + "." + stacks[2].getMethodName() + "(" + stacks[2].getFileName() + ":" + stacks[2].getLineNumber() + ")\n";
		}
	}

	public static void debug(Object str) {
		Log.d(tag, zGetTag() + str);
	}

	public static void info(Object str) {
		Log.i(tag, zGetTag() + str);
	}

	public static void error(Object str) {
		Log.e(tag, zGetTag() + str);
	}

	public static void warn(Object str) {
		Log.w(tag, zGetTag() + str);
	}

	/**
	 * 错误报告,  每个错误都会分为多种日志记录
	 */
	public static void errorReport(Context ctx, String label, ZIHashMap<String, Object> kvs) {
		// The same event id goes to both analytics services, with the label and every key-value
		// pair as properties.
		final String eventId = "errorReport";
		final Map<String, String> props = new HashMap<String,String>();
		props.put("label", label);
		if(kvs != null) {
			for(Entry<String, Object> kv : kvs) {
				// Values are stringified with "" + value, so a null value becomes the text "null".
				props.put(kv.getKey(), "" + kv.getValue());
			}
		}

		/*
		 * 腾讯日志
		 */
		try {
			Properties prop = new Properties();
			prop.putAll(props);
			// Each sink has its own try, so a failure in one does not stop the others.
			StatService.trackCustomKVEvent(ctx, eventId, prop);
		} catch(Exception e) {
			e.printStackTrace();
		}

		/*
		 * 友盟日志
		 */
		try {
			MobclickAgent.onEvent(ctx, eventId, props);
		} catch(Exception e) {
			e.printStackTrace();
		}

		/*
		 * 本地日志
		 */
		try {
			// Logs "errorReport label: [k->v,...]", or "[]" when the map is null.
			ZLog.error("errorReport "
							+ label
							+ ": "
							+ (kvs != null ? kvs
									.map(new ZF<Entry<String,Object>,Object>() {
											@Override
											public Object f(
													java.util.Map.Entry<String, Object> entry) {
												return entry.getKey() + "->" + entry.getValue();
											}
										})
										.mkString("[", ",", "]")
								: "[]"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 错误报告,  每个错误都会分为多种日志记录
	 */
	public static void errorReport(Context ctx, String label, ZCase2<String, Object>... kvs) {
		final Map<String, String> props = new HashMap<String,String>();
		if(kvs != null) {
			for(ZCase2<String, Object> kv : kvs) {
				// A later pair with the same key replaces an earlier one.
				props.put(kv._1, "" + kv._2);
			}
		}
		ZLog.errorReport(ctx, label, new ZIHashMap<String, Object>(props));
	}

	static class ZServerLog {
		/**
		 * Created when ZServerLog is first used, which starts the sending thread once per process.
		 */
		private static final ZServerLog me = new ZServerLog();

		private static class Msg {
			final String username;
			final String label;
			final String msg;
			private Msg(String username, String label, String msg) {
				this.username = username;
				this.label = label;
				this.msg = msg;
			}
		}

		/**
		 * push adds at the head and the thread reads the head, so the most recently queued message
		 * is sent first.
		 */
		private final LinkedBlockingDeque<Msg> queue = new LinkedBlockingDeque<Msg>();
		private final ZThread thread = new ZThread() {
			boolean send(Msg msg) {
				// A message with an empty label is treated as sent and dropped.
				if(msg.label != null && msg.label.length() > 0) {
					String url = "https://www.log-server.example:8088/ZWsWeb/log";
					final String user = msg.username;
					try {
						// If encoding fails, the URL is still requested without that part.
						url += "?label=" + URLEncoder.encode(msg.label, "UTF-8");
						if(user != null) {
							url += "&username=" + URLEncoder.encode(user, "UTF-8");
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					if(msg.msg != null && msg.msg.length() > 0) {
						try {
							url += "&data=" + URLEncoder.encode(Base64.encode(msg.msg, "UTF-8"), "UTF-8");
						} catch(Exception e) {
							e.printStackTrace();
						}
					}

					try {
						// Only an exception from the request counts as failure; the response is
						// not inspected.
						Http.get(url);
					} catch(Exception e) {
						e.printStackTrace();
						return false;
					}
					return true;
				} else {
					// nothing to send, let the message be dropped
					return true;
				}
			}

			@Override
			public void run() {
				while(true) {
					final int size = queue.size();
					if(size <= 0) {
						synchronized (this) {
							try {
								// Waits up to one second or until push notifies, then rechecks the
								// queue.
								this.wait(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						final Msg msg = queue.getFirst();
						if(send(msg)) {
							// A message is removed only after a successful send; otherwise the
							// thread waits five seconds and tries the head again.
							queue.remove(msg);
						} else {
							synchronized(this) {
								try {
									this.wait(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		};

		ZServerLog() {
			thread.start();
		}

		private boolean push(String username, String label, String msg) {
			// Returns false and queues nothing when the label is null or empty.
			if(label != null && label.length() > 0) {
				queue.push(new Msg(username, label, msg));
				synchronized(thread) {
					thread.notifyAll();
				}
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 上传到远程服务器
	 */
	public static boolean server(Context ctx, String label, String data) {
		// The user name is null when no ZUserHost is registered.
		return ZServerLog.me.push(ZUserUtils.username(ctx), label, data);
	}
	
	public static boolean server(Context ctx, String label, Map<Object, Object> map) {
		// The map is serialized to JSON and then sent like a plain data string.
		return ZServerLog.me.push(ZUserUtils.username(ctx), label, Json.toJson(map));
	}
}
