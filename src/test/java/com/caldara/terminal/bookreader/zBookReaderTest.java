package com.caldara.terminal.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.caldara.terminal.io.zIO;
import com.melritix.zTtsManager;
import com.melritix.zTtsPcmOutHardWare;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import server.ZTestServer;

/**
 * zBookReader opens a cloud book through zBooksRead_V1 (sections count from 1) and hands its
 * sections over in order, to be read aloud.
 */
@RunWith(RobolectricTestRunner.class)
public class zBookReaderTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private zBookReader open(String path, int section) throws Exception {
		ZTestServer.zStart();
		return new zBookReader(app, path, section, 0, 0, 0, 0);
	}

	/** The next section, once it has come. */
	private static String next(zBookReader book) throws Exception {
		final String[] s = new String[1];
		ZTestServer.zAwait("the next section", () -> {
			try {
				s[0] = book.zGetNextSection();
				return true;
			} catch (zBookReader.SectionNotReadyException e) {
				return false;
			}
		});
		return s[0];
	}

	@Test
	public void aCloudBookIsReadAloudSectionBySection() throws Exception {
		// the bundled voice, xiaoyan-ifly00, is the speaker's default
		zIO.zSystemInit(app);
		assertTrue(zIO.zFileDirXReader(app));
		final AtomicLong pcm = new AtomicLong();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.addAndGet(data.length));
		final zTtsPcmOutHardWare out = new zTtsPcmOutHardWare(app);
		final zTtsManager tts = new zTtsManager(app, out, 0);

		final zBookReader book = open("/1/1/1-The Fox and the Well", 1);
		final List<String> read = new ArrayList<String>();
		for (String s; (s = next(book)) != null; read.add(s)) {
			assertTrue(tts.zTtsSayText(s));
		}
		tts.zClose();
		out.zRelease();
		book.zClose();

		assertEquals(6, read.size());
		assertEquals("A fox ran across the field one summer morning, very pleased with himself.", read.get(0));
		assertTrue(read.get(5).startsWith("\"Next time,\" the fox called down"));
		assertTrue(pcm.get() > 0);
	}

	@Test
	public void theLastSectionCanBeOpenedAndAPaidBookHasNone() throws Exception {
		// the first page holds sections 1 to 10, the 12th is asked for after it
		final zBookReader book = open("/1/2/1-The Lantern Keeper", 12);
		assertEquals("Tomas watched from his window, counting quietly to twelve.", next(book));
		assertNull(book.zGetNextSection());

		final zBookReader paid = open("/1/2/2-The Tide Clock", 1);
		assertNull(next(paid));
		assertEquals(0, paid.zSections());
		try {
			paid.zSetSection(1);
			fail("a book without sections has none to set");
		} catch (zBookReader.SectionNotReadyException e) {
			// as while its sections are on their way
		}
	}
}
