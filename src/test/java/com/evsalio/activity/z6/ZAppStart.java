package com.evsalio.activity.z6;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app in its host as a user does (README): prints what each screen shows and saves its
 * picture in target/, tapping the texts given in -Dzapp.taps (comma separated) one by one; an
 * entry "=text" types the text into the shown text field. A screen the app starts is opened.
 * -Dzapp.plug names plug-in classes to install (ZAppHost.plug); -Dzapp.home opens the home
 * (ZHomeActivity) in place of the main screen; -Dzapp.storage makes a folder the storage card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZAppStart {

	@Test
	public void start() throws Exception {
		final ZAppHost host = new ZAppHost().plug(System.getProperty("zapp.plug"));
		if (System.getProperty("zapp.storage") != null) {
			// the device's storage card is the given folder
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("zapp.storage")));
		}
		if (Boolean.getBoolean("zapp.home")) {
			host.home();
		} else {
			host.start();
		}
		host.run(Long.getLong("zapp.wait", 4000));
		show(host, "screen-0");
		int n = 1;
		for (final String tap : System.getProperty("zapp.taps", "").split(",")) {
			if (tap.length() > 0) {
				System.out.println("== tap: " + tap);
				if (tap.startsWith("=")) {
					host.type(tap.substring(1));
				} else {
					host.tap(tap);
				}
				host.run(Long.getLong("zapp.wait", 4000));
				// a screen the app started comes to the front, as the system would bring it
				Intent started = null;
				for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null;) {
					started = i.getComponent() != null ? i : started;
				}
				if (started != null) {
					host.screen = Robolectric.buildActivity(
							Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
					host.run(Long.getLong("zapp.wait", 4000));
				}
				show(host, "screen-" + n++);
			}
		}
	}

	private static void show(ZAppHost host, String name) throws Exception {
		System.out.println("== screen " + name + ": " + host.texts());
		if (!host.notifications().isEmpty()) {
			System.out.println("== notifications: " + host.notifications());
		}
		System.out.println("== picture: " + host.picture(name).getAbsolutePath());
	}
}
