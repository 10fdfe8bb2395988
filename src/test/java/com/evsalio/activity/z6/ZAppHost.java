package com.evsalio.activity.z6;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsalio.background.ZSystem;
import com.evsalio.service.ZXReaderService_z6;
import com.home.ui.ZHomeActivity;
import com.zallavik.android.ZProxyService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's host under Robolectric: it starts the launcher as a user does, plays the system's part
 * for the service the main screen starts and binds, runs the main looper, and reads, taps and
 * draws what the screen shows.
 */
public class ZAppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public ServiceController<ZXReaderService_z6> service;
	public ActivityController<? extends Activity> screen;
	/**
	 * How many times faster than a device the audio track plays.
	 */
	public int speed = 1;

	public ZAppHost start() throws Exception {
		return open(launch());
	}

	/**
	 * Starts the launcher and gives the intent with which it opens the main screen.
	 */
	public Intent launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the audio track takes the time its sound lasts (16 kHz, 16 bits), as a device's does
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
			try {
				Thread.sleep(pcm.length / (32 * speed));
			} catch (InterruptedException e) {
			}
		});
		// the host's media player plays every sound it is handed for 2 s, standing for the sound's own length
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Robolectric.buildActivity(ZActivityLauncher.class).setup();
		return waitFor(new Callable<Intent>() {
			@Override
			public Intent call() {
				return shadowOf(app).getNextStartedActivity();
			}
		}, 20000);
	}

	/**
	 * Opens the main screen; the service it starts is created and joined to it.
	 */
	public ZAppHost open(Intent main) throws Exception {
		return open(ZActivityMainMenu_z6.class, main);
	}

	/**
	 * Starts the launcher, then opens the home, joined to the service as the main screen is.
	 */
	public ZAppHost home() throws Exception {
		launch();
		return open(ZHomeActivity.class, new Intent(app, ZHomeActivity.class));
	}

	private ZAppHost open(Class<? extends Activity> cls, Intent intent) throws Exception {
		service = Robolectric.buildService(ZXReaderService_z6.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZXReaderService_z6.class),
				service.get().onBind(intent));
		screen = Robolectric.buildActivity(cls, intent).setup();
		return this;
	}

	/**
	 * Installs plug-in classes as README "Plug-ins" says: the app's meta-data "zz.plug" names them
	 * (nothing when null).
	 */
	public ZAppHost plug(String classes) {
		if (classes != null) {
			final PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
			pi.applicationInfo.metaData = new Bundle();
			pi.applicationInfo.metaData.putString("zz.plug", classes);
		}
		return this;
	}

	/**
	 * Ends the app as the end of its process would: the screen goes, the service's system closes
	 * as its onDestroy closes it (which then ends the process) and the proxies are let go.
	 */
	public void close() throws Exception {
		if (screen != null && !screen.get().isDestroyed()) {
			screen.pause().stop().destroy();
		}
		if (service != null) {
			final Field system = ZXReaderService_z6.class.getDeclaredField("mZSystem");
			system.setAccessible(true);
			if (system.get(service.get()) != null) {
				((ZSystem) system.get(service.get())).zClose();
				system.set(service.get(), null);
			}
		}
		ZProxyService.zClose();
	}

	/**
	 * Runs the main looper until the call gives a value other than null or false.
	 */
	public <T> T waitFor(Callable<T> until, long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		while (true) {
			// the looper's clock keeps pace with the time waited
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			final T r = until.call();
			if (r != null && !Boolean.FALSE.equals(r)) {
				return r;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not shown in time; the screen shows: " + texts());
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Waits until the screen shows the text, alone or as the first line of a list row.
	 */
	public void waitForText(final String text, long ms) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (String t : texts()) {
					if (is(t, text)) {
						return true;
					}
				}
				return false;
			}
		}, ms);
	}

	/**
	 * Lets the looper run for the given time.
	 */
	public void run(long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		}, ms + 1000);
	}

	/**
	 * The texts of the shown views of the screen, then those of an open dialog.
	 */
	public List<String> texts() {
		final List<String> r = new ArrayList<String>();
		collect(screen.get().getWindow().getDecorView(), r, null, null);
		final Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			collect(d.getWindow().getDecorView(), r, null, null);
		}
		return r;
	}

	/**
	 * The texts of the notifications shown, each read from its content view.
	 */
	public List<String> notifications() {
		final List<String> r = new ArrayList<String>();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (n.contentView != null) {
				collect(n.contentView.apply(app, new FrameLayout(app)), r, null, null);
			}
		}
		return r;
	}

	/**
	 * Clicks the shown view, on the screen or in an open dialog, whose text (or its first line) is
	 * the given one.
	 */
	public void tap(String text) throws Exception {
		final View[] found = new View[1];
		final Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			collect(d.getWindow().getDecorView(), new ArrayList<String>(), text, found);
		}
		if (found[0] == null) {
			collect(screen.get().getWindow().getDecorView(), new ArrayList<String>(), text, found);
		}
		if (found[0] == null) {
			throw new AssertionError("no '" + text + "' on the screen: " + texts());
		}
		if (!found[0].performClick() && found[0].getParent() instanceof android.widget.AdapterView) {
			final android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) found[0].getParent();
			final int pos = list.getPositionForView(found[0]);
			list.performItemClick(found[0], pos, list.getItemIdAtPosition(pos));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Types the text into the first shown text field of the screen.
	 */
	public void type(String text) {
		final EditText field = field(screen.get().getWindow().getDecorView());
		if (field == null) {
			throw new AssertionError("no text field on the screen: " + texts());
		}
		field.setText(text);
	}

	private static EditText field(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				final EditText r = field(g.getChildAt(i));
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Whether a shown text is the given one, or a list row whose first line it is.
	 */
	private static boolean is(String shown, String text) {
		return shown.equals(text) || shown.startsWith(text + "\n");
	}

	private static void collect(View v, List<String> texts, String find, View[] found) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			final CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				texts.add(t.toString());
				// a list row may hold its title and a second line
				if (found != null && found[0] == null && is(t.toString(), find)) {
					found[0] = v;
				}
			}
		}
		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts, find, found);
			}
		}
	}

	/**
	 * Plays a page's script: calls a method of the web view's JS object as the bridge does (only a
	 * public method marked for JavaScript, on a thread of the bridge's own) and gives its result.
	 */
	public static Object js(WebView view, String name, String method, final Object... args) throws Exception {
		final Object o = shadowOf(view).getJavascriptInterface(name);
		for (final Method m : o.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length
					&& m.isAnnotationPresent(JavascriptInterface.class)) {
				m.setAccessible(true);
				final FutureTask<Object> call = new FutureTask<Object>(() -> m.invoke(o, args));
				new Thread(call, "JavaBridge").start();
				return call.get();
			}
		}
		throw new AssertionError("the page's script finds no " + name + "." + method);
	}

	/**
	 * Draws the screen into a PNG file.
	 */
	public File picture(String name) throws Exception {
		final View root = screen.get().getWindow().getDecorView();
		final int w = root.getWidth() > 0 ? root.getWidth() : 480;
		final int h = root.getHeight() > 0 ? root.getHeight() : 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		final File f = new File("target", name + ".png");
		final FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}
}
