/*
 * Starts the app through ZAppHost against the started test server. The first-run test unpacks
 * voices, logs in to the main menu, then goes back, which stops the reader service. Other tests
 * turn the voice folder into a plain file to force a download, and open each menu entry. Two tests
 * skip the host and join the main screen to an in-memory ZProxy pair whose UI system fails to give
 * focus a set number of times. Each test closes the host in tearDown.
 */
package com.evsalio.activity.z6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.caldara.terminal.io.zIO;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.zSystemRemote;
import com.evsalio.common.zUISystemRemote;
import com.evsalio.service.ZXReaderService_z6;
import com.melritix.zRoleInfo;
import com.zallavik.ZComm;
import com.zallavik.ZProxy;
import com.zallavik.ZReceiver;
import com.zallavik.ZSender;
import com.zallavik.ZUnicastRemoteObject;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ZTestServer;

/**
 * The app started as a user starts it: first-run set-up, login and the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ZAppStartTest {
	private final ZAppHost host = new ZAppHost();

	@Before
	public void setUp() throws Exception {
		ZTestServer.zStart();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/**
	 * A set, so the roles are compared without regard to their order.
	 */
	private static Set<String> ids(zRoleInfo[] roles) {
		final Set<String> r = new HashSet<String>();
		for (zRoleInfo role : roles) {
			r.add(role.zGetIds());
		}
		return r;
	}

	@Test
	public void theStartUnpacksTheBundledVoiceLogsInAndBackQuits() throws Exception {
		host.start().waitForText("Cloud books", 30000);
		assertTrue(host.texts().contains("Logged in"));
		assertTrue(host.texts().contains("Local books"));
		assertEquals(new HashSet<String>(Arrays.asList("xiaoyan-ifly00", "xiaofeng-ifly", "haitian-ej")),
				ids(zRoleInfo.zListRoles()));

		host.screen.get().onBackPressed();
		assertTrue(host.screen.get().isFinishing());
		// Closing is what records the service as stopped, so the check on the next line reads it
		// only afterwards.
		host.close();
		final Intent stopped = shadowOf(host.app).getNextStoppedService();
		assertEquals(ZXReaderService_z6.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void withNoVoiceThePackIsFetchedShowingItsProgress() throws Exception {
		// Only launching first returns the main screen's intent, so the voice folder can be
		// spoiled before the screen opens and unpacks into it.
		final Intent main = host.launch();
		// no voice can be unpacked while the voices' folder is a plain file
		final File tts = new File(zIO.zGetPathRole());
		// Clears two levels only, the files in each subfolder and then the subfolder, because
		// File.delete removes a folder only when it is empty.
		for (File f : tts.listFiles()) {
			for (File g : f.listFiles()) {
				g.delete();
			}
			f.delete();
		}
		tts.delete();
		tts.createNewFile();
		host.open(main);
		final Set<String> seen = new HashSet<String>();
		host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Texts are gathered on every poll because progress texts may show only briefly.
				// Once "Voice pack" appears, the plain file is removed so the fetched pack can be
				// unpacked into a folder.
				seen.addAll(host.texts());
				if (seen.contains("Voice pack") && tts.isFile()) {
					tts.delete();
				}
				return host.texts().contains("Cloud books");
			}
		}, 60000);
		// Either progress text is accepted, since a poll can miss one of them.
		assertTrue(seen.toString(), seen.contains("Downloading the voices…") || seen.contains("Download complete"));
		assertTrue(ids(zRoleInfo.zListRoles()).contains("haitian-ej"));
	}

	@Test
	public void eachMenuEntrySwitchesTheService() throws Exception {
		host.start().waitForText("Cloud books", 30000);
		host.tap("Cloud books");
		host.waitForText("Recommended", 10000);
		host.screen.get().onBackPressed();
		// OK is looked for in an open dialog first, then on the screen.
		host.tap("OK");
		host.waitForText("Local books", 10000);
		host.tap("Local books");
		host.waitForText("History", 10000);
		host.screen.get().onBackPressed();
		host.waitForText("Settings", 10000);
		host.tap("Settings");
		// The host does not open the settings screen, so the test checks the intent the app
		// started for it.
		assertEquals(ZActivitySettings_z6.class.getName(),
				shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The service's UI system: asked for the focus, it fails the given number of times. */
	public static class ZFailingUISystem extends ZUnicastRemoteObject implements zUISystemRemote {
		/**
		 * Counts down on each zGetModuleFocus call. With 2, the first two calls throw and the
		 * third returns null.
		 */
		int mFails;

		ZFailingUISystem(int fails) {
			mFails = fails;
		}
		@Override
		public void zSetState(ZDeclare.ZEnumState state) {
		}
		@Override
		public ZDeclare.ZEnumState zGetState() {
			return null;
		}
		@Override
		public void zSetModuleFocus(ZDeclare.ZEnumModule module) {
		}
		@Override
		public ZDeclare.ZEnumModule[] zGetModuleFocus() {
			if (mFails-- > 0) {
				throw new IllegalStateException("no focus yet");
			}
			return null;
		}
	}

	/** Joins the main screen's proxy to a service proxy holding the given UI system. */
	private static ZProxy[] zJoin(ZFailingUISystem ui) {
		// Each side's sender hands the data to the other side's receiver, receivers[1 - side]. So
		// "service" at index 0 and "ui_main" at index 1 talk in memory, with no Android binding.
		final ZReceiver[] receivers = new ZReceiver[2];
		final ZProxy[] r = new ZProxy[2];
		for (int i = 0; i < 2; i++) {
			final int side = i;
			r[i] = new ZProxy(i == 0 ? "service" : "ui_main", new ZComm() {
				@Override
				public void zSetZReceiver(ZReceiver receiver) {
					receivers[side] = receiver;
				}
				@Override
				public ZSender zGetZSenderDefault() {
					return data -> receivers[1 - side].zCallBack(data);
				}
				@Override
				public ZSender zGetZSender(String name) {
					return zGetZSenderDefault();
				}
			});
		}
		r[0].zBind(ui);
		assertTrue(r[1].zConnet("service"));
		return r;
	}

	@Test
	public void aStartThatFailsAgainOnItsRetryEndsTheScreen() throws Exception {
		// Two failures: the first try and its single retry both throw, so the screen finishes.
		final ZProxy[] proxies = zJoin(new ZFailingUISystem(2));
		final ZActivityMainMenu_z6 main = Robolectric.buildActivity(ZActivityMainMenu_z6.class).get();
		main.zOnProxyActivityReady(proxies[1]);
		assertTrue(main.isFinishing());
	}

	@Test
	public void theRetriedStartLeavesNoFirstUISystemBehind() throws Exception {
		// One failure: the retry succeeds. After destroy, no zSystemRemote may be left registered
		// on the service side.
		final ZProxy[] proxies = zJoin(new ZFailingUISystem(1));
		final ActivityController<ZActivityMainMenu_z6> main = Robolectric.buildActivity(ZActivityMainMenu_z6.class);
		main.get().zOnProxyActivityReady(proxies[1]);
		main.destroy();
		assertTrue(proxies[0].zLookup(zSystemRemote.class) == null);
	}
}
