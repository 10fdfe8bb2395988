package com.caldara.zpackage.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.ZTestServer;

/**
 * A book's sections from the stand-in server (stubs/server/data): "The Lantern Keeper" is free and
 * has 12 sections, "The Tide Clock" is paid. The first page of a book is five sections, or as many
 * as reach the section it is opened at.
 */
@RunWith(RobolectricTestRunner.class)
public class zBooksGetTest {
	private final List<Integer> mEvents = new CopyOnWriteArrayList<Integer>();

	private zBooksGet zOpen(String path) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ZTestServer.zStart();
		zBooksGet book = new zBooksGet(RuntimeEnvironment.getApplication(), path, 0, 0, 0, 0, 0);
		book.zSetBookReaderEvent(mEvents::add);
		return book;
	}

	@Test
	public void theSectionsOfAFreeBookArrivePageByPage() throws Exception {
		final zBooksGet book = zOpen("/1/2/1-The Lantern Keeper");
		// more than one page comes, each told as the book's news
		ZTestServer.zAwait("all sections", () -> book.zReadySections() == 12 && mEvents.size() >= 2);
		assertEquals(12, book.zSections());
		assertTrue(book.zSectionContent(0).startsWith("Every evening for forty years"));
		assertEquals("Three, four, five, said the twins from the mill.", book.zSectionContent(6));
		assertEquals("Tomas watched from his window, counting quietly to twelve.", book.zSectionContent(11));
		for (int e : mEvents) {
			assertEquals(zBooksGet.zBookReaderEvent.EVENT_NEW, e);
		}
		book.zClose();
	}

	@Test
	public void aBookOpenedAtALaterSectionGetsItWithTheFirstPage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ZTestServer.zStart();
		final zBooksGet book = new zBooksGet(RuntimeEnvironment.getApplication(), "/1/2/1-The Lantern Keeper", 10, 0, 0, 0, 0);
		final int[] first = { -1 };
		book.zSetBookReaderEvent(e -> first[0] = first[0] < 0 ? book.zReadySections() : first[0]);
		// the news is taken as soon as it comes, before a further page can
		final long end = System.currentTimeMillis() + 60000;
		while (first[0] < 0 && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(1);
		}
		assertTrue("ready with the first page: " + first[0], first[0] >= 11);
		book.zClose();
	}

	@Test
	public void aPaidBookIsRefusedWithNoPermission() throws Exception {
		final zBooksGet book = zOpen("/1/2/2-The Tide Clock");
		ZTestServer.zAwait("no permission", () -> mEvents.contains(zBooksGet.zBookReaderEvent.EVENT_NO_PERMISSION));
		assertEquals(0, book.zSections());
		book.zClose();
	}
}
