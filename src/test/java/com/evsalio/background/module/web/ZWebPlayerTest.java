/*
 * Drives a ZWebPlayer over given HTML and records its status before starting and in the
 * parse-error and read-complete callbacks. It checks the sequence for a page holding an article
 * and for one holding only a link.
 */
package com.evsalio.background.module.web;

import static org.junit.Assert.assertEquals;

import com.caldara.terminal.io.zIO;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ZTestServer;

/**
 * The player's status: preparing until the article is read from the page, playing while it is
 * read aloud, idle when done, an error when the page holds no article.
 */
@RunWith(RobolectricTestRunner.class)
public class ZWebPlayerTest {

	/**
	 * Returns the status before zStart, then the entry from whichever of the error or complete
	 * callbacks fires. It waits for that second entry before closing the player.
	 */
	private static List<String> play(String html) throws Exception {
		final List<String> seen = new ArrayList<String>();
		final ZWebPlayer wp = new ZWebPlayer(RuntimeEnvironment.getApplication(), "http://127.0.0.1/a",
				new ZWebPlayer.ZWebPlayerEvent() {
					public void zOnArticleParseError(ZWebPlayer wp) {
						seen.add("error " + wp.zGetStatus());
					}

					public void zOnArticleReadingUpdate(ZWebPlayer wp) {
					}

					public void zOnArticleReadComplete(ZWebPlayer wp) {
						// The complete entry adds the section count, so a full reading of the test
						// article ends with 5.
						seen.add("done " + wp.zGetStatus() + " " + wp.zSections().length);
					}

					public void zOnArticleNoPermission(ZWebPlayer wp) {
					}
				});
		seen.add("" + wp.zGetStatus());
		wp.zStart(html);
		ZTestServer.zAwait("the end", () -> seen.size() > 1);
		wp.zClose();
		return seen;
	}

	@Test
	public void theStatusFollowsTheArticle() throws Exception {
		// zIO is initialised with the application before any player is built.
		zIO.zSystemInit(RuntimeEnvironment.getApplication());
		final String page = new String(Files.readAllBytes(Paths.get("stubs/server/data/files/article.htm")), "UTF-8");
		assertEquals(Arrays.asList("STATUS_PREPARING", "done STATUS_IDLE 5"), play(page));
		assertEquals(Arrays.asList("STATUS_PREPARING", "error STATUS_ERROR"),
				play("<html><body><a href=\"/\">Home</a></body></html>"));
	}
}
