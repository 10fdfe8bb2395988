/*
 * Runs the app with the ZTestPlug classes installed through ZAppHost and drives it as a user
 * would. It covers the cloud player reaching the plug-in's split and history routes, the home
 * showing the plug-in's model and notification, the double back press to exit, and the home when
 * the system is closed. setUp starts the test server and clears ZTestPlug.log; the tests then read
 * that log to see what the plug-in was handed. tearDown closes the host and clears the receiver
 * export property that home sets.
 */
package com.zz.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.caldara.terminal.io.zIO;
import com.evsalio.activity.z6.R;
import com.evsalio.activity.z6.ZActivityLauncher;
import com.evsalio.activity.z6.ZAppHost;
import com.evsalio.service.ZXReaderService_z6;
import com.home.ui.ZHomeActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.ZTestServer;

/**
 * The example plug-in in the running app: the app's routes reach it, and the home shows its model.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZPlugAppTest {
	/**
	 * JUnit makes a new instance per test, so each test gets its own host.
	 */
	private final ZAppHost host = new ZAppHost();

	@Before
	public void setUp() throws Exception {
		ZTestServer.zStart();
		ZTestPlug.log.clear();
		host.plug(ZTestPlug.CLASSES);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
		System.clearProperty("robolectric.validateReceiverExportFlags");
	}

	/**
	 * Opens the home once the app is set up; its receivers must say whether they are exported.
	 */
	private void home() throws Exception {
		// Set only after the host is plugged in setUp; tearDown clears it again so other tests run
		// without the check.
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		host.home().waitForText("Example plug-in", 30000);
	}

	private Callable<Boolean> logged(final String entry) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Iterating a synchronized list needs the list's own lock, or a note added from
				// another thread could break the loop.
				synchronized (ZTestPlug.log) {
					for (String s : ZTestPlug.log) {
						// Matches by prefix, since entries such as the split one go on past the
						// expected text.
						if (s.startsWith(entry)) {
							return true;
						}
					}
				}
				return false;
			}
		};
	}

	@Test
	public void theCloudPlayerSplitsByThePlugInAndHandsItTheHistory() throws Exception {
		host.start().waitForText("Cloud books", 30000);
		assertTrue(ZTestPlug.log.toString(), ZTestPlug.log.contains("load in ZXReaderService_z6"));
		assertTrue(ZTestPlug.log.contains("load in ZActivityMainMenu_z6"));
		// Taps down through the menus to one book; each label is waited for first because screens
		// appear asynchronously.
		for (String tap : new String[] { "Cloud books", "Knowledge", "Nature", "Rivers", "小河的旅行" }) {
			host.waitForText(tap, 10000);
			host.tap(tap);
		}
		// These entries come from ZTestPlug.ZPlugUser and ZPlugHomeView, reached through
		// /ZPlugUser/ttsSplit and /ZPlugHomeView/history; 2-1-1 is the resource id the player
		// passes.
		host.waitFor(logged("split 山顶上有一股清清的泉水"), 30000);
		host.waitFor(logged("history res://channel/2-1-1 Rivers"), 10000);
		assertTrue(ZTestPlug.log.toString(), ZTestPlug.log.contains("ttsSplit 2-1-1"));
		// leaving the player stops the reading
		host.tap("Back");
		host.waitForText("Rivers", 10000);
		host.close();
		// Closing the host unloads the plug-in, whose onDestroy logs destroy.
		assertTrue(ZTestPlug.log.contains("destroy"));
	}

	@Test
	public void theHomeShowsThePlugInModelWhoseNotificationActsAndCloses() throws Exception {
		home();
		assertEquals(Arrays.asList("Example plug-in", "Next"), host.notifications());
		final Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
		// The big content view carries the controller's play and close buttons; applying it into a
		// throwaway parent lets the test click them.
		final View buttons = n.bigContentView.apply(host.app, new FrameLayout(host.app));
		buttons.findViewById(R.id.notification_play).performClick();
		host.waitFor(logged("play"), 5000);
		// Close runs the controller's close callback, finishes the home screen, stops the service
		// and empties the notifications, as checked below.
		buttons.findViewById(R.id.notification_close).performClick();
		host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return host.screen.get().isFinishing();
			}
		}, 5000);
		assertTrue(ZTestPlug.log.contains("close"));
		assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
		assertTrue(host.notifications().isEmpty());
		host.close();
		assertTrue(ZTestPlug.log.toString(), ZTestPlug.log.contains("model destroy"));
		// The stopped service recorded is the reader service in which the model's controller ran.
		assertEquals(ZXReaderService_z6.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void theHomeExitsOnADoubleBackPress() throws Exception {
		home();
		// The first press only shows the toast; host.run(100) lets the posted work run before
		// checking.
		host.screen.get().onBackPressed();
		host.run(100);
		assertFalse(host.screen.get().isFinishing());
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		host.screen.get().onBackPressed();
		host.run(100);
		assertTrue(host.screen.get().isFinishing());
	}

	@Test
	public void theHomeForwardsToTheLauncherWhenNotSetUp() {
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		// With the system closed, the home counts as not set up, forwards to ZActivityLauncher and
		// finishes itself.
		zIO.systemClose();
		final ZHomeActivity home = Robolectric.buildActivity(ZHomeActivity.class).setup().get();
		assertTrue(home.isFinishing());
		assertEquals(ZActivityLauncher.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theHomePassesAResultOnToTheAppAlone() {
		zIO.systemClose();
		final ZHomeActivity home = Robolectric.buildActivity(ZHomeActivity.class).setup().get();
		// The result the home gets is rebroadcast as zz.action.intent, limited to the app's own
		// package.
		shadowOf(home).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		final List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		assertEquals("zz.action.intent", sent.get(sent.size() - 1).getAction());
		assertEquals(host.app.getPackageName(), sent.get(sent.size() - 1).getPackage());
	}
}
