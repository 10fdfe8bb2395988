/*
 * Drives a ZWebView built in a Robolectric activity. ZAppHost.js calls the JS objects the view
 * exposes, by object and method name, as the page's script would, and tick advances the main
 * looper's clock so posted work runs. Robolectric runs no page, so loaded urls are read back from
 * the shadow WebView, and the last test fires the view's WebViewClient error callback by hand.
 */
package zz.web.xview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.evsalio.activity.z6.ZAppHost;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ZTestServer;

/**
 * What ZWebView offers the page it loads: the JS objects kv, db and me (ZAppHost.js plays the
 * page's script), onDBChange, and the app's page for its own host when that host is unreachable.
 */
@RunWith(RobolectricTestRunner.class)
public class ZWebViewTest {
	private final ZWebView view = new ZWebView(Robolectric.buildActivity(Activity.class).setup().get());

	private void tick(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void kvKeepsThePagesValues() throws Exception {
		ZAppHost.js(view, "kv", "putString", "font", "large");
		ZAppHost.js(view, "kv", "putInt", "size", 3);
		// The last argument is a fallback; the stored values win over small and 0.
		assertEquals("large", ZAppHost.js(view, "kv", "getString", "font", "small"));
		assertEquals(3, ZAppHost.js(view, "kv", "getInt", "size", 0));
		ZAppHost.js(view, "kv", "remove", "font");
		assertEquals(false, ZAppHost.js(view, "kv", "contains", "font"));
	}

	@Test
	public void dbRunsThePagesSqlInOneTransactionInTheCache() throws Exception {
		// zOpen returns a JSON object describing the database, and later zSql and zSelect calls
		// take that object back as their handle.
		final Object db = ZAppHost.js(view, "db", "zOpen", "notes", "1.0", "notes");
		assertEquals("notes", ((JSONObject) db).getString("name"));
		// As the asserts here show, zSql gives 0 on success, -1 when a statement fails and -2 for
		// a null handle.
		assertEquals(0, ZAppHost.js(view, "db", "zSql", db,
				new String[] { "CREATE TABLE n(id INTEGER, t TEXT, v REAL)", "INSERT INTO n VALUES(1, 'a', 0.5)" }));
		// a failing statement undoes the whole list
		assertEquals(-1, ZAppHost.js(view, "db", "zSql", db,
				new String[] { "INSERT INTO n VALUES(2, 'b', 1)", "INSERT INTO none VALUES(1)" }));
		// The row comes back as JSON under rows, keeping INTEGER, TEXT and REAL types; id 2 is
		// absent because its list was rolled back.
		assertEquals("{\"rows\":[{\"id\":1,\"t\":\"a\",\"v\":0.5}]}", ZAppHost.js(view, "db", "zSelect", db, "SELECT * FROM n"));
		assertNull(ZAppHost.js(view, "db", "zSelect", db, "SELECT * FROM none"));
		assertEquals(-2, ZAppHost.js(view, "db", "zSql", null, new String[] { "DELETE FROM n" }));
		// only databases in the app's cache
		assertNull(ZAppHost.js(view, "db", "zOpen", "../../shared_prefs/x", "1.0", ""));
	}

	@Test
	public void aChangeOfTheDefaultDatabaseCallsOnDBChange() throws Exception {
		view.loadUrl("http://127.0.0.1/page");
		tick(2000);
		assertEquals("http://127.0.0.1/page", shadowOf(view).getLastLoadedUrl());
		// Changing the schema of usesystem is what the view turns, after a delay that tick covers,
		// into a javascript: url calling onDBChange.
		final Object db = ZAppHost.js(view, "db", "zOpen", "usesystem", "1.0", "");
		ZAppHost.js(view, "db", "zSql", db, new String[] { "CREATE TABLE n(id INTEGER)" });
		tick(1000);
		assertEquals("javascript:zxr.uiOnListener.onDBChange()", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void aDetachedViewCallsOnDBChangeOnlyWhenBackInAWindow() throws Exception {
		final Activity screen = (Activity) view.getContext();
		screen.setContentView(view);
		view.loadUrl("http://127.0.0.1/page");
		tick(2000);
		((ViewGroup) view.getParent()).removeView(view);
		final Object db = ZAppHost.js(view, "db", "zOpen", "usesystem", "1.0", "");
		ZAppHost.js(view, "db", "zSql", db, new String[] { "CREATE TABLE n(id INTEGER)" });
		tick(2000);
		assertEquals("http://127.0.0.1/page", shadowOf(view).getLastLoadedUrl());
		screen.setContentView(view);
		tick(1000);
		assertEquals("javascript:zxr.uiOnListener.onDBChange()", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void anUnreachablePageOfTheAppsHostShowsTheNetPage() throws Exception {
		// the setting points the app's host at the stand-in
		final String[] urls = { ZTestServer.zStart() + "/files/news.htm", "https://www.app-host.example/news",
				"http://127.0.0.2/news" };
		final String[] shown = { "file:///android_asset/html/net_404.htm", "file:///android_asset/html/net_404.htm",
				"http://127.0.0.2/news" };
		for (int i = 0; i < urls.length; i++) {
			view.loadUrl(urls[i]);
			// The local server url and the app-host url both switch to the bundled net_404 page,
			// while another loopback address keeps its own url.
			shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, "unreachable", urls[i]);
			assertEquals(shown[i], shadowOf(view).getLastLoadedUrl());
		}
	}
}
