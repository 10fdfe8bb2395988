/*
 * Covers ZChannelManager's conversions between id arrays, "0-3" id strings and "/0/3" paths, and
 * one channel write that must fail. It also browses the test server: root, child and end channels,
 * a parent step back, the today and yesterday updates, and removing a book from the updates. The
 * manager reports by callbacks; zAwait arms a latch for one event name, runs an action, and waits
 * for that event. The last test copies the server data into a temporary folder, adds a first-level
 * channel holding one book, and serves that copy.
 */
package com.caldara.zpackage.brower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.caldara.terminal.io.zIO;
import com.caldara.terminal.io.zObject2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The path rules, and browsing the stand-in server (stubs/server, its data in stubs/server/data):
 * root "/0" has "1-Stories" and "2-Knowledge"; "/1" has "1-Fables" and "2-Night tales"; "/1/2" is
 * an end channel of two books; today's books are two, yesterday's two.
 */
@RunWith(RobolectricTestRunner.class)
public class ZChannelManagerTest {
	/**
	 * Gives a fresh folder for each test, used for the edited copy of the server data.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	/**
	 * The callbacks run on other threads, so these fields are volatile.
	 */
	private volatile String mWaitFor;
	private volatile CountDownLatch mDone;
	/**
	 * The channel given by the last zOnCurrChannelUpdateComplete, compared with zGetChannelCurr
	 * below.
	 */
	private volatile ZChannelCommon mCurrEvent;

	/**
	 * Each callback turns into one event name for zSeen. zOnCurrChannelUpdateComplete also records
	 * its channel.
	 */
	private final ZChannelManager.ZChannelManagerEvent mEvent = new ZChannelManager.ZChannelManagerEvent() {
		@Override
		public void zOnCurrChannelUpdateComplete(ZChannelCommon ch) {
			mCurrEvent = ch;
			zSeen("curr");
		}

		@Override
		public void zOnLatestUpdateComplete() {
			zSeen("latest");
		}

		@Override
		public void zOnRecommendUpdateComplete() {
			zSeen("recommend");
		}

		@Override
		public void zOnBooksUpdateComplete() {
			zSeen("books");
		}
	};

	/**
	 * Events other than the one awaited are ignored, so a latest or recommend callback cannot
	 * release a wait for "curr".
	 */
	private void zSeen(String event) {
		if (event.equals(mWaitFor)) {
			mDone.countDown();
		}
	}

	/**
	 * The event name and a new latch are set before the action runs, so an event fired during the
	 * action itself is still counted.
	 */
	private void zAwait(String event, Runnable action) throws InterruptedException {
		mWaitFor = event;
		mDone = new CountDownLatch(1);
		action.run();
		assertTrue("no " + event + " event", mDone.await(60, TimeUnit.SECONDS));
	}

	@After
	public void tearDown() {
		// Cleared after each test, whether or not a test set the property.
		System.clearProperty("xreader.server");
	}

	@Test
	public void idsAndPaths() {
		// Ids are joined with "-" for a string and with "/" for a path: {0, 3} gives "0-3" and
		// then "/0/3".
		assertEquals("0-3", ZChannelManager.zIds2String(new int[] { 0, 3 }));
		assertEquals("/0/3", ZChannelManager.zStringIds2Path("0-3"));
		assertEquals("/1/2/1", ZChannelManager.zStringIds2Path(ZChannelManager.zIds2String(new int[] { 1, 2, 1 })));
		assertArrayEquals(new int[] { 1, 2, 3 }, ZChannelManager.zStringIds2Ids("1-2-3"));
		// A string that is not made of numbers gives null rather than throwing.
		assertNull(ZChannelManager.zStringIds2Ids("Chapter 1"));
		assertArrayEquals(new int[] { 0, 3 }, ZChannelManager.zPath2Ids("/0/3"));
		// A path segment keeps only its number before the dash: "2-Night tales" becomes 2.
		assertArrayEquals(new int[] { 1, 2 }, ZChannelManager.zPath2Ids("/1/2-Night tales"));
		// The index is the leading number: 12 from "12-Title-2", and the whole string when there
		// is no dash, as with "7".
		assertEquals(12, ZChannelManager.zGetIndexOfPath("12-Title-2"));
		assertEquals(7, ZChannelManager.zGetIndexOfPath("7"));
	}

	@Test
	public void aChannelThatCannotBeWrittenIsNotReportedAsStored() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a folder stands where the file would go
		assertTrue(new File(zIO.zGetPathData(), "channe/0-3").mkdirs());
		assertFalse(zObject2.zSave("0-3", "Travel", "channe"));
	}

	@Test
	public void browsesChannelsAndUpdatesOfTheServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.ZTestServer.zStart();
		final ZChannelManager m = new ZChannelManager(RuntimeEnvironment.getApplication(), mEvent);

		// The root brings the latest and recommended channels along.
		zAwait("curr", () -> m.zOpenChannels(new ZChannelItem(new int[] { 0 }, null, null)));
		// Opening root "/0" fires "curr" only once its two items are in, with updating already
		// finished.
		ZChannelCommon root = m.zGetChannelCurr();
		assertEquals(root, mCurrEvent);
		assertFalse(root.zIsUpdating());
		assertEquals(2, root.zSize());
		assertArrayEquals(new int[] { 1 }, root.zGetChannelItem(0).getIds());
		assertEquals("Stories", root.zGetChannelItem(0).getSimpleTitle());

		ZChannelLatest latest = m.zGetChannelLatest();
		assertEquals(5, latest.zSize());
		assertArrayEquals(new int[] { 1, 1 }, latest.zGetChannelItem(0).getIds());
		assertEquals("1-The Fox and the Well", latest.zGetChannelItem(0).getTitle());
		// The root open also loads 5 latest and 3 recommended items, with no separate request for
		// them.
		assertEquals(3, m.zGetZChannelRecommend().zSize());
		// Stored where ZModulePlayerCloud reads it, and read back by the next manager.
		assertEquals(latest.zGetVesion(), ((ZChannelLatest) zObject2.zLoad(ZChannelLatest.class, "channe")).zGetVesion());
		// A second manager, created without opening anything, already has the 3 recommended items,
		// so they come from storage.
		assertEquals(3, new ZChannelManager(RuntimeEnvironment.getApplication(), mEvent).zGetZChannelRecommend().zSize());

		zAwait("curr", () -> m.zOpenChannels(root.zGetChannelItem(0)));
		assertArrayEquals(new int[] { 1 }, m.zGetChannelCurr().zGetIds());
		// Index 1 of channel "/1" is "2-Night tales", with ids {1, 2}.
		final ZChannelItem night = m.zGetChannelCurr().zGetChannelItem(1);
		assertArrayEquals(new int[] { 1, 2 }, night.getIds());

		zAwait("curr", () -> m.zOpenChannels(night));
		ZChannelCommon end = m.zGetChannelCurr();
		// "/1/2" holds books, so it is an end channel and its items are books.
		assertTrue(end.zIsEnd());
		assertEquals("2-Night tales", end.zGetTitle());
		assertEquals(2, end.zSize());
		assertArrayEquals(new int[] { 1, 2 }, end.zGetChannelItem(0).getIds());
		assertEquals("1-The Lantern Keeper", end.zGetChannelItem(0).getTitle());

		// Going to the parent of "/1/2" reloads "/1" as a normal channel with its 2 children.
		zAwait("curr", () -> m.zOpenChannelParent());
		assertArrayEquals(new int[] { 1 }, m.zGetChannelCurr().zGetIds());
		assertEquals(2, m.zGetChannelCurr().zSize());
		assertFalse(m.zGetChannelCurr().zIsEnd());

		// Type 1 gives today's books and type 2 gives yesterday's, and each change fires "books".
		zAwait("books", () -> m.zSetBookUpdateType(1));
		ZAbsChannel today = m.zGetBooksUpdate();
		assertFalse(today.zIsUpdating());
		assertEquals(2, today.zSize());
		assertEquals("1-The Fox and the Well", today.zGetChannelItem(0).getTitle());
		assertArrayEquals(new int[] { 1, 1 }, today.zGetChannelItem(0).getIds());

		zAwait("books", () -> m.zSetBookUpdateType(2));
		ZAbsChannel yesterday = m.zGetBooksUpdate();
		assertEquals(2, yesterday.zSize());
		assertEquals("2-The Patient Crow", yesterday.zGetChannelItem(0).getTitle());

		// A removed book stays away when the same updates come again.
		ZChannelItem crow = yesterday.zGetChannelItem(0);
		// Removing succeeds once. A second call for the same item returns false.
		assertTrue(m.zRemoveBookItemForUpdate(crow));
		assertFalse(m.zRemoveBookItemForUpdate(crow));
		// Reloading yesterday's updates leaves 1 of the 2 books, so the removal holds across
		// refetches.
		zAwait("books", () -> m.zSetBookUpdateType(2));
		assertEquals(1, m.zGetBooksUpdate().zSize());
		assertEquals("1-小河的旅行", m.zGetBooksUpdate().zGetChannelItem(0).getTitle());
		m.zClose();
	}

	@Test
	public void aFirstLevelEndChannelHasItsTitle() throws Exception {
		// The stand-in's data with one more first-level channel that holds a book itself.
		File data = new File(mFolder.getRoot(), "data");
		// Relative to the working directory, so the test must run from the project root.
		Path from = Paths.get("stubs/server/data");
		// Files.walk lists a directory before its contents, so each folder is copied, as an empty
		// directory, before the files inside it.
		for (Path f : (Iterable<Path>) Files.walk(from)::iterator) {
			Files.copy(f, data.toPath().resolve(from.relativize(f).toString()));
		}
		// Appends a first-level channel 3 in the pipe-separated form of channels.txt.
		Files.write(new File(data, "channels.txt").toPath(), "/3|Travel|Roads and journeys\n".getBytes("UTF-8"),
				StandardOpenOption.APPEND);
		// Appends a book placed directly in channel "/3".
		Files.write(new File(data, "books.txt").toPath(), "fox.txt|/3|The Long Road|A walk.|0|0|3\n".getBytes("UTF-8"),
				StandardOpenOption.APPEND);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The server is started on the edited copy instead of its default data.
		server.ZTestServer.zStart(data.getPath());
		final ZChannelManager m = new ZChannelManager(RuntimeEnvironment.getApplication(), mEvent);

		zAwait("curr", () -> m.zOpenChannels(new ZChannelItem(new int[] { 0 }, null, null)));
		// The root channel's title is empty, not null.
		assertEquals("", m.zGetChannelCurr().zGetTitle());
		// Index 2 is the third root item, after the two channels that were already there, which
		// makes it the appended Travel channel.
		final ZChannelItem travel = m.zGetChannelCurr().zGetChannelItem(2);
		zAwait("curr", () -> m.zOpenChannels(travel));
		assertTrue(m.zGetChannelCurr().zIsEnd());
		// A first-level end channel gets its id and name joined as its title.
		assertEquals("3-Travel", m.zGetChannelCurr().zGetTitle());
		assertEquals("1-The Long Road", m.zGetChannelCurr().zGetChannelItem(0).getTitle());
		m.zClose();
	}
}
