package com.caldara.zpackage.brower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ZTestServer;

/** Searching the stand-in server's books (stubs/server/data/books.txt) by title or introduction. */
@RunWith(RobolectricTestRunner.class)
public class ZBooksSearchActionTest {
	private final Map<String, ZChannelItem[]> mFound = new ConcurrentHashMap<String, ZChannelItem[]>();

	private ZChannelItem[] zSearch(ZBooksSearchAction search, String key) throws InterruptedException {
		assertTrue(search.zSearch(key, 10));
		ZTestServer.zAwait("search end", () -> mFound.containsKey(key.trim()));
		assertEquals(key.trim(), search.zGetKeyString());
		return mFound.get(key.trim());
	}

	@Test
	public void findsBooksByAKeyInTheirNameOrIntroduction() throws Exception {
		ZTestServer.zStart();
		ZBooksSearchAction search = new ZBooksSearchAction(RuntimeEnvironment.getApplication());
		search.zSetZBooksSearchActionEvent((key, items) -> mFound.put(key, items));

		ZChannelItem[] byName = zSearch(search, " lantern ");
		assertEquals(1, byName.length);
		assertEquals("1-The Lantern Keeper", byName[0].getTitle());
		assertArrayEquals(new int[] { 1, 2 }, byName[0].getIds());

		ZChannelItem[] byIntroduction = zSearch(search, "jar");
		assertEquals(1, byIntroduction.length);
		assertEquals("2-The Patient Crow", byIntroduction[0].getTitle());
		assertArrayEquals(new int[] { 1, 1 }, byIntroduction[0].getIds());

		assertEquals(0, zSearch(search, "submarine").length);
		search.zClose();
	}
}
