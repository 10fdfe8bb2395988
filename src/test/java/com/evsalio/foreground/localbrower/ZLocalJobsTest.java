package com.evsalio.foreground.localbrower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalio.activity.z6.R;
import com.evsalio.activity.z6.ZActivitySettings_z6;
import com.evsalio.activity.z6.ZAppHost;
import com.evsalio.background.module.localplayer.ZTxtHistory;
import com.melritix.zTtsPcmOutHardWare;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import server.ZTestServer;

/**
 * From the main menu's "Local books": a folder of two books, one UTF-8 with a BOM, one
 * GB2312. The audio track plays at twice a device's speed.
 * The title ad's picture needs the native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZLocalJobsTest {
	private final ZAppHost host = new ZAppHost();
	private static volatile long sPlayed = 0;
	private final PrintStream mOut = System.out;
	private final ByteArrayOutputStream mServerLog = new ByteArrayOutputStream();
	private File mDir;

	@Before
	public void setUp() throws Exception {
		ZTestServer.zStart();
		System.setOut(new PrintStream(mServerLog, true));
		host.speed = 2;
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> sPlayed += pcm.length);
		mDir = new File(Environment.getExternalStorageDirectory(), "books");
		mDir.mkdirs();
		StringBuilder a = new StringBuilder("\uFEFF");
		for (int i = 0; i < 200; i++) {
			a.append("Sentence ").append(i).append(" is read aloud. ");
		}
		write("a-utf8.txt", a.toString(), "UTF-8");
		write("b-gb.txt", "第二本书，用国标码写成。这是第二句！", "GB2312");
	}

	@After
	public void tearDown() throws Exception {
		System.setOut(mOut);
		host.close();
	}

	private void write(String name, String text, String charset) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(mDir, name));
		out.write(text.getBytes(charset));
		out.close();
	}

	private void openBooksFolder(File read) throws Exception {
		host.start().waitForText("Local books", 30000);
		if (read != null) {
			ZTxtHistory.zAddToHistory(read, 0, 1);
		}
		host.tap("Local books");
		final String root = Environment.getExternalStorageDirectory().getPath();
		host.waitForText(root, 10000);
		host.tap(root);
		host.waitForText("books/", 5000);
		host.tap("books/");
		host.waitForText("b-gb.txt", 5000);
	}

	private String shown() {
		// none while the title ad shows before the book
		final TextView sentence = host.screen.get().findViewById(R.id.zlocal_player_sentence);
		return sentence == null ? "" : sentence.getText().toString();
	}

	/** The number of the sentence shown, after waiting for one of the first book. */
	private int shownSentence() throws Exception {
		host.waitFor(() -> shown().matches(" ?Sentence \\d+ is read aloud\\."), 10000);
		return Integer.parseInt(shown().replaceAll("\\D", ""));
	}

	@Test
	public void browsesFoldersAndHistoryAndAsksBeforeLeaving() throws Exception {
		openBooksFolder(new File(mDir, "b-gb.txt"));
		assertTrue(host.texts().contains(mDir.getPath()));
		assertTrue(host.texts().contains("a-utf8.txt"));

		host.tap("Back");
		host.waitForText("books/", 5000);
		host.tap("Back");
		host.waitFor(() -> !host.texts().contains("books/"), 5000);
		host.tap("Back");
		host.waitForText("Leave the local books?", 5000);
		host.tap("Cancel");

		host.tap("History");
		host.waitForText("b-gb.txt", 5000);
		host.tap("Settings");
		final Intent set = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ZActivitySettings_z6.class.getName(), set.getComponent().getClassName());
		assertEquals(2, set.getIntExtra("ZMODE_SET", 0));

		// back goes from the history to the folders, then asks
		host.screen.get().onBackPressed();
		host.screen.get().onBackPressed();
		host.waitForText("Leave the local books?", 5000);
		host.tap("OK");
		host.waitForText("Cloud books", 10000);
	}

	@Test
	public void readsABookAloudWithPauseSeekAndNextAndResumesIt() throws Exception {
		openBooksFolder(null);
		host.tap("a-utf8.txt");
		host.waitForText("a-utf8.txt", 10000);
		shownSentence();
		host.waitFor(() -> sPlayed > 0, 5000);

		host.tap("Pause");
		assertTrue(host.texts().contains("Play"));
		// what is queued plays out first (up to half a second with larger chunks)
		host.run(1000);
		final String paused = shown();
		final long played = sPlayed;
		host.run(1000);
		assertEquals(paused, shown());
		assertEquals(played, sPlayed);

		// the bar seeks a page, back and forward step about 100 characters
		host.tap("Next");
		host.waitForText("2 / 2", 5000);
		final int page2 = shownSentence();
		host.tap("Forward");
		host.waitFor(() -> !shown().contains(" " + page2 + " "), 5000);
		assertEquals(page2 + 4, shownSentence());
		host.tap("Back");
		host.waitFor(() -> shown().contains(" " + page2 + " "), 5000);
		host.tap("Forward");
		host.waitFor(() -> shown().contains(" " + (page2 + 4) + " "), 5000);

		host.tap("Play");
		host.waitFor(() -> sPlayed > played, 5000);
		host.tap("Pause");
		host.run(500);
		final int stopped = shownSentence();

		host.tap("Next file");
		host.waitForText("b-gb.txt", 10000);
		host.waitFor(() -> shown().equals("第二本书，") || shown().equals("用国标码写成。"), 10000);
		host.tap("Pause");
		host.screen.get().onBackPressed();
		host.waitForText("a-utf8.txt", 5000);

		// the book reopens three sentences before where it stopped
		host.tap("a-utf8.txt");
		host.waitFor(() -> shown().contains(" " + (stopped - 3) + " "), 10000);
		host.waitFor(() -> mServerLog.toString().contains("/books/b-gb.txt"), 10000);
		assertTrue(mServerLog.toString().contains("ZLocalBook_V1"));
		assertTrue(mServerLog.toString().contains("/books/a-utf8.txt"));
	}

	@Test
	public void booksThatCannotBeDecodedAreTriedOnceAndKeepNoAudioOutput() throws Exception {
		openBooksFolder(null);
		// the decoder's cache folder is a file, so no book can be decoded
		final File cache = ZTxtHistory.zGetCacheDirFile();
		cache.getParentFile().mkdirs();
		assertTrue(cache.createNewFile());
		final long outs = pcmOuts();

		// the tap, then the looper's tasks one by one until it rests (host.tap would wait for that)
		final ListView list = host.screen.get().findViewById(R.id.zlocal_brower_list);
		list.performItemClick(null, 0, 0);
		final ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 100 && !main.isIdle(); i++) {
			main.runOneTask();
		}
		assertTrue(main.isIdle());
		host.waitFor(() -> pcmOuts() <= outs, 5000);
	}

	/** The audio outputs whose threads still run. */
	private static long pcmOuts() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof zTtsPcmOutHardWare).count();
	}
}
