/*
 * Checks ZTtsAudioSection.zSplit, which turns a text into an array of plain strings and section
 * objects. The parts helper writes each section in brackets by its toString, so one string array
 * shows both where the text was cut and how each tag is written back.
 */
package zz.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Text is cut at each well-formed ttsaudio tag (a uri, or a package and raw id in that order);
 * anything else stays text.
 */
@RunWith(RobolectricTestRunner.class)
public class ZTtsAudioSectionTest {

	private static String[] parts(String text) {
		final Object[] p = ZTtsAudioSection.zSplit(text);
		final String[] r = new String[p.length];
		for (int i = 0; i < p.length; i++) {
			r[i] = p[i] instanceof ZTtsAudioSection ? "[" + p[i] + "]" : (String) p[i];
		}
		return r;
	}

	@Test
	public void textIsCutAtTagsOnly() {
		final Object[] p = ZTtsAudioSection.zSplit("Hi <ttsaudio uri=\"file:///s/a.mp3\"/>bye");
		assertEquals(Uri.parse("file:///s/a.mp3"), ((ZTtsAudioSection) p[1]).zGetSource(null));
		assertArrayEquals(new String[] { "Hi ", "[<ttsaudio uri=\"file:///s/a.mp3\"/>]", "bye" },
				parts("Hi <ttsaudio uri=\"file:///s/a.mp3\"/>bye"));
		assertArrayEquals(new String[] { "[<ttsaudio package=\"a.b\" raw_id=\"12\"/>]" },
				parts("<ttsaudio\n package = \"a.b\"  raw_id=\"12\" />"));
		// A lone < before the tag stays in the text part.
		assertArrayEquals(new String[] { "a<b", "[<ttsaudio uri=\"x\"/>]" }, parts("a<b<ttsaudio uri=\"x\"/>"));
		// Each of these stays one string: reversed attribute order, a non-numeric raw_id and an
		// unclosed quote are not tags.
		for (String text : new String[] { "", "1 < 2", "<b>bold</b>", "<ttsaudio raw_id=\"1\" package=\"a\"/>",
				"<ttsaudio package=\"a\" raw_id=\"one\"/>", "<ttsaudio uri=\"x/>" }) {
			assertArrayEquals(new String[] { text }, parts(text));
		}
	}
}
