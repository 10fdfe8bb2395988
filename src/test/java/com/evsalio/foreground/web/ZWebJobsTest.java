/*
 * Runs the web reading path end to end under Robolectric. The main screen is switched to its web
 * state through reflection, a page from the local ZTestServer is loaded into ZWebView, and "Read
 * aloud" hands the page's HTML to the background player, which reads the article section by
 * section. The test then checks pausing for a call, pause with Prev and Play, the settings screen,
 * a second reading of the same page, and a list update made while the remote service is
 * disconnected.
 */
package com.evsalio.foreground.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.evsalio.activity.z6.R;
import com.evsalio.activity.z6.ZActivitySettings_z6;
import com.evsalio.activity.z6.ZAppHost;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteWeb;
import com.evsalio.common.module.ZRemoteWebPlayer;
import com.evsalio.foreground.ZUISystem;
import com.zallavik.ZProxy;
import com.zallavik.ZRemoteManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ZTestServer;
import zz.web.xview.ZWebView;

/**
 * A page served on loopback is shown in ZWebView, its HTML goes to the background player and
 * its article is read aloud section by section. The host plays the page's script.
 */
@RunWith(RobolectricTestRunner.class)
public class ZWebJobsTest {
	private final ZAppHost host = new ZAppHost();
	{
		// Set in an instance initializer, so the host uses this speed from its first start.
		host.speed = 8;
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	@Test
	public void aPageIsShownAndItsArticleReadAloudWithPauseAndSeek() throws Exception {
		// zStart returns the server's base URL, to which the article path is appended.
		final String url = ZTestServer.zStart() + "/files/article.htm";
		host.start().waitForText("Cloud books", 30000);
		// the main screen keeps its UI system to itself
		final Field field = host.screen.get().getClass().getDeclaredField("mZUISystem");
		field.setAccessible(true);
		final ZUISystem ui = (ZUISystem) field.get(host.screen.get());
		// The state is switched before the URL is loaded, so the web module is the one asked to
		// load it.
		ui.zSetState(ZDeclare.ZEnumState.ZSTATE_WEB);
		ui.zGetProxy().zLookup(ZRemoteWeb.class).zLoadUrl(url);
		host.waitForText("Read aloud", 10000);
		final ZWebView page = (ZWebView) host.screen.get().findViewById(R.id.z_web_view);
		// The shadow records the last URL given to the view, so this waits until the page itself
		// was loaded.
		host.waitFor(() -> url.equals(shadowOf(page).getLastLoadedUrl()), 10000);

		zReadAloud(page, url);
		host.waitForText("2 / 5", 20000);
		assertTrue(host.texts().contains("The Keeper of the Lamps"));
		// A section row is shown with a leading tab and a trailing CRLF. If the check fails, the
		// message lists every text on screen.
		assertTrue(host.texts().toString(), host.texts().contains("\tEvery evening for forty years, Tomas climbed the hill above the harbour to light the lamps.\r\n"));
		final ZRemoteWebPlayer wp = ui.zGetProxy().zLookup(ZRemoteWebPlayer.class);
		assertEquals(ZRemoteWebPlayer.STATUS.STATUS_PLAYING, wp.zWPGetStatus());
		host.waitForText("3 / 5", 20000);

		// a call that rings twice pauses the reading, its end plays on
		final TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		// The broadcast is sent twice while the phone rings. A single pause must still follow, and
		// one idle broadcast resumes the reading.
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		host.waitForText("Play", 5000);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		host.waitForText("Pause", 5000);

		host.tap("Pause");
		// The pause takes effect within 300 ms. After that the playing section id must not change
		// for 1.5 seconds.
		host.run(300);
		final int at = wp.zWPSectionIDPlaying();
		host.run(1500);
		assertEquals(at, wp.zWPSectionIDPlaying());
		assertTrue(host.texts().contains("Play"));
		host.tap("Prev");
		// The counter shows the section id plus one. If the paused id is 3, the counter reads 4 /
		// 5, Prev shows 3 / 5, and playing on shows 4 / 5.
		host.waitForText(at + " / 5", 5000);
		host.tap("Play");
		host.waitForText((at + 1) + " / 5", 10000);

		host.tap("Settings");
		assertEquals(ZActivitySettings_z6.class.getName(),
				shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		host.tap("Back");
		assertTrue(host.texts().contains("Read aloud"));
		// Back from Settings returns to the web screen with the page still visible.
		assertTrue(page.isShown());

		// the page read aloud again while the first reading goes on: the new reading stays
		assertTrue(wp.zWPSectionIDPlaying() >= 0);
		zReadAloud(page, url);
		host.waitFor(() -> wp.zWPGetStatus() == ZRemoteWebPlayer.STATUS.STATUS_PLAYING, 10000);
		host.run(1000);
		// A second later the status is still playing, so the old reading did not stop the new one.
		assertEquals(ZRemoteWebPlayer.STATUS.STATUS_PLAYING, wp.zWPGetStatus());

		// with the service not connected, the player still updates and builds a new row of its list
		final Field manager = ZProxy.class.getDeclaredField("mZRemoteManager");
		manager.setAccessible(true);
		// The proxy's remote manager is private. Removing its first remote service leaves the UI
		// without that connection.
		final ZRemoteManager remotes = (ZRemoteManager) manager.get(ui.zGetProxy());
		final String service = remotes.zGetRemoteServices()[0].zGetName();
		remotes.zRemoveRemoteService(service);
		// Module 0 of the UI system is cast to the web module, and its player sub-module is
		// updated directly.
		final ZUIModuleSubWebPlayer player = ((ZUIModuleExWeb) ui.zGetModules()[0]).zGetZUIModuleExSub(ZUIModuleSubWebPlayer.class);
		player.zOnUpdateUI();
		final ListView rows = (ListView) host.screen.get().findViewById(R.id.zxplayer_contents);
		// Row 0 of the contents list must still build with a null convertView.
		assertNotNull(rows.getAdapter().getView(0, null, rows));
		// Reconnects the removed service by the name saved above.
		remotes.zConnet(service);
	}

	/**
	 * Taps "Read aloud" and plays the page's script, which hands the page's HTML back.
	 */
	private void zReadAloud(ZWebView page, String url) throws Exception {
		host.tap("Read aloud");
		// The tap loads a javascript: URL that calls window.me.zOnHtmlCall with a numeric id as
		// its first argument. The id is read back here.
		final Matcher script = Pattern.compile("^javascript:window\\.me\\.zOnHtmlCall\\((\\d+),")
				.matcher(shadowOf(page).getLastLoadedUrl());
		assertTrue(script.find());
		try (InputStream in = new URL(url).openStream(); Scanner html = new Scanner(in, "UTF-8")) {
			ZAppHost.js(page, "me", "zOnHtmlCall", Integer.parseInt(script.group(1)), html.useDelimiter("\\A").next());
		}
	}
}
