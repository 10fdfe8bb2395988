/*
 * Runs ZBooksSearchAction against the test server. Each search result arrives through an event and
 * is stored under its key, and the helper waits for that entry. A second test cuts 8 bytes off
 * serialized search and channel-tree responses and checks that neither reads back.
 */
package com.caldara.zpackage.brower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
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
	/**
	 * The event fires off the test thread. Its key is the trimmed search text, so results are
	 * stored and looked up by the trimmed form.
	 */
	private final Map<String, ZChannelItem[]> mFound = new ConcurrentHashMap<String, ZChannelItem[]>();

	private ZChannelItem[] zSearch(ZBooksSearchAction search, String key) throws InterruptedException {
		// 10 is passed with the key. zSearch must accept the request, which it reports by
		// returning true.
		assertTrue(search.zSearch(key, 10));
		ZTestServer.zAwait("search end", () -> mFound.containsKey(key.trim()));
		// The action keeps the key trimmed: " lantern " is stored as "lantern".
		assertEquals(key.trim(), search.zGetKeyString());
		return mFound.get(key.trim());
	}

	@Test
	public void findsBooksByAKeyInTheirNameOrIntroduction() throws Exception {
		ZTestServer.zStart();
		ZBooksSearchAction search = new ZBooksSearchAction(RuntimeEnvironment.getApplication());
		search.zSetZBooksSearchActionEvent((key, items) -> mFound.put(key, items));

		// The surrounding spaces test the trimming. The title matches while the case differs from
		// the key.
		ZChannelItem[] byName = zSearch(search, " lantern ");
		assertEquals(1, byName.length);
		assertEquals("1-The Lantern Keeper", byName[0].getTitle());
		assertArrayEquals(new int[] { 1, 2 }, byName[0].getIds());

		// "jar" appears in no title, so this book is found only through its introduction.
		ZChannelItem[] byIntroduction = zSearch(search, "jar");
		assertEquals(1, byIntroduction.length);
		assertEquals("2-The Patient Crow", byIntroduction[0].getTitle());
		assertArrayEquals(new int[] { 1, 1 }, byIntroduction[0].getIds());

		// A search with no match still delivers an array, of length 0, not null.
		assertEquals(0, zSearch(search, "submarine").length);
		search.zClose();
	}

	@Test
	public void aCutReplyDoesNotReadBackAsAnAnswer() {
		final ZBooksSearch_V1 search = new ZBooksSearch_V1();
		search.mZRes.mItems = new ZBooksSearch_V1.ZItem[] { new ZBooksSearch_V1.ZItem(new int[] { 1, 2 }, "The Lantern Keeper", "A lamp.") };
		final byte[] found = search.zGetResponsePackage().zSerialize();
		// Dropping the last 8 bytes of a search response makes zDeserialize return false instead
		// of yielding a partial answer.
		assertFalse(new ZBooksSearch_V1().zGetResponsePackage().zDeserialize(Arrays.copyOf(found, found.length - 8)));

		final ZBooksBrower_V3 channels = new ZBooksBrower_V3();
		channels.zServerSetResponse(new ZBooksBrower_V3.SubResponse[] { new ZBooksBrower_V3.SubResponse() });
		final byte[] tree = channels.zGetResponsePackage().zSerialize();
		// The same truncation check is applied to a channel tree holding one empty SubResponse.
		assertFalse(new ZBooksBrower_V3().zGetResponsePackage().zDeserialize(Arrays.copyOf(tree, tree.length - 8)));
	}
}
