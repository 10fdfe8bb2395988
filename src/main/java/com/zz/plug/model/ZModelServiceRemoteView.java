/*
 * Runs a media-playback notification built from a big and a compact RemoteViews layout. The
 * constructor registers one receiver for four private broadcast actions and wires the layout
 * buttons to PendingIntents that broadcast those actions, carrying the tapped view id. The
 * receiver posts each tap to the handler's thread, where onBtnClick turns the id into a callback
 * key and calls the Callable stored under that key by zAddAction. zAddAction merges new entries
 * into the map and passes only changed ones to zOnAction, which updates the text, cover and
 * play/pause icon and then re-posts the notification. zClose unregisters the receiver and cancels
 * the notification, and should run once after construction.
 */
package com.zz.plug.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.RemoteViews;

import com.evsalio.activity.z6.R;
import com.home.ui.ZHomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.nutz.http.Http;

import zz.ZF;
import zz.android.view.ZHttpImageView;
import zz.collection.immutable.ZIHashMap;
import zz.io.ZHandler;
import zz.io.ZLog;

public class ZModelServiceRemoteView {
	/**
	 * Keys under which zAddAction stores Callables; onBtnClick(String) calls the one that matches
	 * a tapped button.
	 */
	public static final String CALLBACK_PLAY = "callPlay";
	public static final String CALLBACK_PAUSE = "callPause";
	public static final String CALLBACK_CLOSE = "callClose";
	public static final String CALLBACK_PREV = "callPrev";
	public static final String CALLBACK_NEXT = "callNext";

	/**
	 * Keys that change what the notification shows: HTTP_LOGO holds a URL string, DRAWABLE_LOGO a
	 * Drawable, the text keys any object (shown via toString), and BOOL_PAUSE a Boolean.
	 */
	public static final String HTTP_LOGO = "httpLogo";
	public static final String DRAWABLE_LOGO = "drawableLogo";
	public static final String TEXT_TITLE = "textTitle";
	public static final String TEXT_DESC = "textDesc";
	public static final String BOOL_PAUSE = "booleanPause";

	private final Context context;
	private final int notificationId;
	private final Notification notification;

	/**
	 * Registered as not exported, so broadcasts of these actions from other apps are not delivered
	 * to the receiver.
	 */
	private static final String ACTION_PREV = "ZModelServiceRemoteViewPrev";
	private static final String ACTION_NEXT = "ZModelServiceRemoteViewNext";
	private static final String ACTION_PLAY = "ZModelServiceRemoteViewPlay";
	private static final String ACTION_CLOSE = "ZModelServiceRemoteViewClose";

	/**
	 * Extra that carries the tapped view's resource id; the receiver treats a missing extra (read
	 * as 0) as no button.
	 */
	private static final String BTN_ID = "btn_id";
	private final ZHandler handler = new ZHandler();
	private NotificationManager notificationManager;

	public RemoteViews bigContentView;
	public RemoteViews contentView;
	/**
	 * Starts true, so before any BOOL_PAUSE update a tap on play calls CALLBACK_PLAY.
	 */
	private boolean mIsPause = true;
	/**
	 * Map from key to value that is never edited in place; zAddAction swaps in a new one, so
	 * zOnAction's error reports keep the entries they were given.
	 */
	private ZIHashMap<String, Object> map = new ZIHashMap<>();

	public ZModelServiceRemoteView(final Context context, int notificationId,
                                   Notification notification) {
		this.context = context;
		this.notificationId = notificationId;
		this.notification = notification;
		try {
			this.notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// 注册接收器,接收系统自定义action
			context.registerReceiver(receiver, new IntentFilter(ACTION_PREV), Context.RECEIVER_NOT_EXPORTED);
			context.registerReceiver(receiver, new IntentFilter(ACTION_NEXT), Context.RECEIVER_NOT_EXPORTED);
			context.registerReceiver(receiver, new IntentFilter(ACTION_PLAY), Context.RECEIVER_NOT_EXPORTED);
			context.registerReceiver(receiver, new IntentFilter(ACTION_CLOSE), Context.RECEIVER_NOT_EXPORTED);

			// 通知条布局初始化
			bigContentView = new RemoteViews(context.getPackageName(),
					R.layout.z_notification_back_play_big);
			contentView = new RemoteViews(context.getPackageName(),
					R.layout.z_notification_back_play);

			// 增加按钮点击事件
			setBtnClickPendingIntent(bigContentView, R.id.notification_pre,
					ACTION_PREV);
			setBtnClickPendingIntent(bigContentView, R.id.notification_play,
					ACTION_PLAY);
			setBtnClickPendingIntent(bigContentView, R.id.notification_next,
					ACTION_NEXT);
			setBtnClickPendingIntent(bigContentView, R.id.notification_close,
					ACTION_CLOSE);
			setBtnClickPendingIntent(contentView, R.id.notification_play,
					ACTION_PLAY);
			setBtnClickPendingIntent(contentView, R.id.notification_next,
					ACTION_NEXT);
		} catch (Exception e) {
			e.printStackTrace();
			bigContentView = null;
		}
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				final int btnId = intent.getIntExtra(BTN_ID, 0);
				if (btnId != 0) {
					// The tap runs on the handler's thread; if handlerOption is empty, foreach
					// does nothing and the tap is dropped.
					handler.handlerOption().foreach(new ZF<Handler, Void>() {

						@Override
						public Void f(Handler handler) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									try {
										onBtnClick(btnId);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							return null;
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * A second call makes unregisterReceiver throw; the exception is only logged and the cancel is
	 * skipped.
	 */
	public void zClose() {
		try {
			context.unregisterReceiver(this.receiver);
			this.notificationManager.cancel(this.notificationId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 增加按钮点击事件
	private void setBtnClickPendingIntent(RemoteViews rv, int id, String action) {
		// A null action clears the button's click handler.
		if(action == null) {
			rv.setOnClickPendingIntent(id, null);
		}else {
			// Intents that differ only in extras count as equal, so both layouts' play buttons
			// share one PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras, which hold the
			// same id.
			Intent intent = new Intent(action);
			intent.putExtra(BTN_ID, id);
			rv.setOnClickPendingIntent(id, null);
			rv.setOnClickPendingIntent(id, PendingIntent.getBroadcast(context,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
	}

	/**
	 * Maps the view id to a callback key. Example: play tapped while mIsPause is true gives
	 * CALLBACK_PLAY; after BOOL_PAUSE false it gives CALLBACK_PAUSE.
	 */
	private void onBtnClick(int id) {
		ZLog.info(id);
		switch (id) {
		case R.id.notification_pre:
			onBtnClick(CALLBACK_PREV);
			break;
		case R.id.notification_play:
			onBtnClick(mIsPause ? CALLBACK_PLAY : CALLBACK_PAUSE);
			break;
		case R.id.notification_next:
			onBtnClick(CALLBACK_NEXT);
			break;
		case R.id.notification_close:
			// The close callback has its own try, so a failure in it does not stop the teardown
			// below.
			try {
				this.onBtnClick(CALLBACK_CLOSE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Relies on context being a Service; otherwise the cast throws and the remaining
			// teardown steps are skipped and the exception logged.
			try {
				((Service) context).stopForeground(true);
				this.notificationManager.cancel(this.notificationId);
				context.sendBroadcast(new Intent(ZHomeActivity.ACTION_APP_EXIT));
				((Service) context).stopSelf();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	private Object onBtnClick(String btnId) {
		return this.map.getOption(btnId).map(new ZF<Object, Object>() {
			@Override
			public Object f(Object value) {
				if (value instanceof Callable)
					try {
						return ((Callable<Object>) value).call();
					} catch (Exception e) {
						e.printStackTrace();
					}
				return null;
			}
		}).orNull();
	}

	/**
	 * 增加播放事件操作
	 */
	@SuppressWarnings("unchecked")
	public void zAddAction(final Map<String, Object> m) {
		// Copies into a new map and swaps it in, so oldMap keeps the previous contents for the
		// comparison below. Keys in m override the old ones.
		HashMap<String, Object> merged = new HashMap<String, Object>();
		final ZIHashMap<String, Object> oldMap = this.map;
		oldMap.foreach(new ZF<java.util.Map.Entry<String, Object>, Void>() {
			@Override
			public Void f(java.util.Map.Entry<String, Object> entry) {
				merged.put(entry.getKey(), entry.getValue());
				return null;
			}
		});
		merged.putAll(m);
		this.map = new ZIHashMap<String, Object>(merged);
		// Only entries that are new or differ from the old value, by identity or equals, reach
		// zOnAction. Example: with old title "A", passing title "A" and desc "B" updates only
		// desc.
		this.zOnAction((ZIHashMap) new ZIHashMap<String, Object>(m)
				.filterNot(new ZF<java.util.Map.Entry<String, Object>, Boolean>() {
					@Override
					public Boolean f(java.util.Map.Entry<String, Object> entry) {
						boolean unchanged = false;
						if (oldMap.containsKey(entry.getKey())) {
							Object old = oldMap.getOption(entry.getKey()).orNull();
							if (old == entry.getValue() || (old != null)
									&& old.equals(entry.getValue())) {
								unchanged = true;
							}
						}
						return unchanged;
					}
				}));
	}

	private void zOnAction(final ZIHashMap<String, Object> m) {
		if (!m.isEmpty()) {
			// The filter runs each entry's update as a side effect; isUpdate is true when at least
			// one entry was applied, and then the notification is posted once.
			boolean isUpdate = m
					.filter(new ZF<java.util.Map.Entry<String, Object>, Boolean>() {

						@Override
						public Boolean f(java.util.Map.Entry<String, Object> entry) {
							boolean applied = false;

							try {
								Object value = entry.getValue();
								String key = entry.getKey();

								if (TEXT_TITLE.equals(key)) {
									bigContentView.setTextViewText(
											R.id.notification_title,
											value == null ? null : value
													.toString());
									contentView.setTextViewText(
											R.id.notification_title, value == null ? null
													: value.toString());
									applied = true;
								} else if (TEXT_DESC.equals(key)) {
									bigContentView.setTextViewText(
											R.id.notification_secondary,
											value == null ? null : value
													.toString());
									contentView.setTextViewText(
											R.id.notification_secondary,
											value == null ? null : value
													.toString());
									applied = true;
								} else if (DRAWABLE_LOGO.equals(key)) {
									bigContentView.setImageViewBitmap(
											R.id.notification_cover,
											drawableToBitmap((Drawable) value));
									contentView.setImageViewBitmap(
											R.id.notification_cover,
											drawableToBitmap((Drawable) value));

									applied = true;
								} else if (HTTP_LOGO.equals(key)) {
									// A null or empty URL resets the cover to the app icon.
									final String url = value == null ? null
											: value.toString();
									if (url == null || url.isEmpty()) {
										bigContentView.setImageViewResource(
												R.id.notification_cover,
												R.drawable.icon);
										contentView.setImageViewResource(
												R.id.notification_cover,
												R.drawable.icon);
										applied = true;
									} else {
										// HTTP_LOGO with a URL leaves applied false and loads the
										// image on a new thread, which posts the notification
										// itself. Example: if only HTTP_LOGO changed, isUpdate is
										// false and nothing is posted until the image arrives.
										new Thread() {
											public void run() {
												try {
													// Uses the image view cache first and downloads only
													// on a miss.
													byte[] byteData = ZHttpImageView
															.zGetImageDataFromCache(url);
													if (byteData == null) {
														InputStream in = Http
																.get(url)
																.getStream();
														ByteArrayOutputStream os = new ByteArrayOutputStream();
														// 40960-byte buffer; the loop stops when read
														// returns -1 at end of stream.
														byte[] buffer = new byte[10240 * 4];
														int length;
														while ((length = in
																.read(buffer)) > 0) {
															os.write(buffer, 0, length);
														}
														byteData = os
																.toByteArray();
														os.close();
														in.close();
													}

													final Bitmap bitmap = BitmapFactory
															.decodeByteArray(
																	byteData,
																	0,
																	byteData.length);
													// The bitmap is applied and the notification posted
													// on the handler's thread; an empty handlerOption
													// makes get() throw, which the outer catch reports.
													handler.handlerOption()
															.get()
															.post(new Runnable() {

																@Override
																public void run() {
																	try {
																		bigContentView
																				.setImageViewBitmap(
																						R.id.notification_cover,
																						bitmap);
																		contentView
																				.setImageViewBitmap(
																						R.id.notification_cover,
																						bitmap);
																		notificationManager
																				.notify(notificationId,
																						notification);
																	} catch (Throwable e) {
																		e.printStackTrace();
																		// Error reports include the whole change map m, not
																		// just the logo entry.
																		ZLog.errorReport(
																				context,
																				"ZModelServiceRemoteView_imgError",
																				m);
																	}
																}
															});
												} catch (Throwable e) {
													e.printStackTrace();

													ZLog.errorReport(
															context,
															"ZModelServiceRemoteView_imgError2",
															m);
												}

											}

                                        }.start();

									}
								} else if (BOOL_PAUSE.equals(key)) {
									// Only Boolean true (paused) selects the play image, which a tap
									// answers with CALLBACK_PLAY. Null or any other type selects the
									// pause image.
									if (value instanceof Boolean
											&& (Boolean) value) {
										contentView.setImageViewResource(
												R.id.notification_play,
												R.drawable.notification_play_button);
										bigContentView
												.setImageViewResource(
														R.id.notification_play,
														R.drawable.notification_play_button);
										// mIsPause decides whether the next play tap calls
										// CALLBACK_PLAY or CALLBACK_PAUSE.
										mIsPause = true;
									} else {
										contentView.setImageViewResource(
												R.id.notification_play,
												R.drawable.notification_pause_button);
										bigContentView
												.setImageViewResource(
														R.id.notification_play,
														R.drawable.notification_pause_button);
										mIsPause = false;
									}

									applied = true;
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

							return applied;
						}
					}).nonEmpty();

			if (isUpdate) {
				this.notificationManager.notify(this.notificationId,
						this.notification);
			}
		}
	}

	/**
	 * Drawable转换成Bitmap
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {// drawable转换成bitmap
		// Uses the intrinsic size; a drawable without one returns -1, createBitmap throws, and
		// zOnAction's per-entry catch logs it.
		int width = drawable.getIntrinsicWidth();// 取drawable的长宽
		int height = drawable.getIntrinsicHeight();
		// Non-opaque drawables get ARGB_8888 to keep alpha; opaque ones use RGB_565 at two bytes
		// per pixel.
		Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
				: Config.RGB_565;// 取drawable的颜色格式
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);// 建立对应bitmap
		Canvas canvas = new Canvas(bitmap);// 建立对应bitmap的画布
		// Bounds must match the bitmap so draw fills the whole canvas.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);// 把drawable内容画到画布中
		return bitmap;
	}
}
