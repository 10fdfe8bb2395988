/*
 * Drives ZHttpImageView through the local server that ZTestServer.zStart runs, then polls with
 * zAwait, which also runs the main looper, until the view holds a drawable. A listener shared by
 * every view made here records each url the view reports as shown, so a test can check which of
 * several loads got through.
 */
package zz.android.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ZTestServer;

/**
 * The image view loads an image or GIF from the stand-in server, shows it and keeps its bytes
 * in the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ZHttpImageViewTest {
	private final List<String> shown = new ArrayList<String>();

	private ZHttpImageView view() {
		final ZHttpImageView v = new ZHttpImageView(Robolectric.buildActivity(Activity.class).setup().get());
		// Appends the url of each reported image; the second test compares this whole list, so one
		// extra entry fails it.
		v.zSetOnHttpImageListener((iiv, url, bitmap) -> shown.add(url));
		return v;
	}

	@Test
	public void aGifIsShownAndItsBytesCached() throws Exception {
		final String gif = ZTestServer.zStart() + "/files/anim.gif";
		final ZHttpImageView v = view();
		v.zSetUrl(gif);
		ZTestServer.zAwait("the GIF", () -> v.getDrawable() != null);
		// The cached bytes must equal, byte for byte, the file read from the same data folder that
		// zStart hands the server.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/anim.gif")),
				ZHttpImageView.zGetImageDataFromCache(gif));

		// another view of the same url is served from the cache
		final ZHttpImageView again = view();
		again.zSetUrl(gif);
		ZTestServer.zAwait("the cached GIF", () -> again.getDrawable() != null);
	}

	@Test
	public void onlyTheLastUrlSetIsShown() throws Exception {
		final String base = ZTestServer.zStart();
		final ZHttpImageView v = view();
		// Replaced before it can load, so only the second url may reach the listener.
		v.zSetUrl(base + "/ZWsWeb/cloud/bookImg?ids=1-1-1");
		v.zSetUrl(base + "/files/anim.gif");
		ZTestServer.zAwait("the GIF", () -> v.getDrawable() != null);
		assertEquals("[" + base + "/files/anim.gif]", shown.toString());

		// Setting null clears the drawable at once, with no looper run in between.
		v.zSetUrl(null);
		assertNull(v.getDrawable());
	}
}
