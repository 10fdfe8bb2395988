/*
 * Writes voice description files named intr into role directories under zIO.zGetPathRole. It then
 * lists the roles zRoleInfo parses from them, together with the bundled ones. The tests check
 * which blocks are accepted, how fields and arguments are read, which engine zTtsStd.zCreateByRole
 * picks for a voice, and how engine speeds are clamped and scaled. setUp must run zIO.zSystemInit
 * before any role path is used, and fills mRoles once from zListRoles so each test looks roles up
 * by ids.
 */
package com.melritix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caldara.terminal.io.zIO;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The voices' intr files, the engine each voice's provider picks, and the speed each engine asks of
 * its stand-in (200 ms of 16 kHz 16-bit PCM a character at normal speed).
 */
@RunWith(RobolectricTestRunner.class)
public class zVoiceRulesTest {
	/**
	 * Roles keyed by their ids; a later role with the same ids would replace an earlier one.
	 */
	private final Map<String, zRoleInfo> mRoles = new HashMap<String, zRoleInfo>();

	@Before
	public void setUp() throws Exception {
		zIO.zSystemInit(RuntimeEnvironment.getApplication());
		// The first line carries a version. Per the test below, only a-1, a-3 and a-4 come out of
		// this file: a-2 has no provider and a-5 never closes its block. a-1 also holds a
		// non-numeric argi and a description with a single quote.
		intr("mine", "my voices <v1.01>\n<vinfo>\nids=\"a-1\"\nvoice_name=\"Anna\"\nprovider=\"ej\"\nargi=\"7\"\n"
				+ "argi=\"x\"\nargi=\"9\"\nargs=\"cn.dat\"\nargs=\"dm.dat\"\ndescription=\"lone quote\n</vinfo>\n"
				+ "<vinfo>\nids=\"a-2\"\nname=\"No provider\"\n</vinfo>\n"
				+ "<vinfo>\nids=\"a-3\"\nprovider=\"festival\"\nargs=\"f.dat\"\n</vinfo>\n"
				+ "<vinfo>\nids=\"a-4\"\nprovider=\"iflytek\"\n</vinfo>\n"
				+ "<vinfo>\nids=\"a-5\"\nprovider=\"ej\"\n");
		// The first line here has no version, and b-1 is not among the expected roles.
		intr("old", "old voices\n<vinfo>\nids=\"b-1\"\nprovider=\"ej\"\n</vinfo>\n");
		// A role directory with no intr file, which adds no role.
		new File(zIO.zGetPathRole(), "empty").mkdirs();
		for (zRoleInfo r : zRoleInfo.zListRoles()) {
			mRoles.put(r.zGetIds(), r);
		}
	}

	private static void intr(String dir, String text) throws Exception {
		final File d = new File(zIO.zGetPathRole(), dir);
		d.mkdirs();
		final FileWriter w = new FileWriter(new File(d, "intr"));
		w.write(text);
		w.close();
	}

	@Test
	public void intrBlocksNeedIdsProviderAndTheirEndInAVersionedFile() {
		// the bundled voices and a-1, a-3, a-4
		assertEquals(new HashSet<String>(
				Arrays.asList("xiaoyan-ifly00", "xiaofeng-ifly", "haitian-ej", "a-1", "a-3", "a-4")), mRoles.keySet());
		final zRoleInfo a = mRoles.get("a-1");
		assertEquals("Anna", a.zGetName());
		assertNull(a.zGetDescription());
		assertEquals("ej", a.zGetProvider());
		// The non-numeric argi x is dropped, leaving 7 and 9; the unclosed quote left the
		// description null.
		assertArrayEquals(new int[] { 7, 9 }, a.zGetArgi());
		assertArrayEquals(new String[] { "cn.dat", "dm.dat" }, a.zGetArgs());
		assertEquals(new File(zIO.zGetPathRole(), "mine").getPath(), a.zGetPath());
		assertEquals(0, mRoles.get("a-4").zGetArgs().length);
	}

	@Test
	public void anUnknownVoiceGetsTheFirstVoicesEngineAndABadVoiceNone() {
		// Null or unknown ids fall back to the engine of the first listed role's provider.
		final String first = zRoleInfo.zListRoles()[0].zGetProvider();
		for (String ids : new String[] { null, "nobody" }) {
			final zTtsStd tts = zTtsStd.zCreateByRole(ids, (ai, pcm, len) -> {});
			assertEquals(first, tts.zName());
			// an engine is let go once it has started
			tts.zSayText(".");
			tts.zRelease();
		}
		// a-3, whose provider is festival, and a-4, an iflytek voice with no args, both get no
		// engine: null.
		assertNull(zTtsStd.zCreateByRole("a-3", null));
		assertNull(zTtsStd.zCreateByRole("a-4", null));
	}

	@Test
	public void speedsAreHeldTo0To9AndGoFromTwiceAsSlowToTwiceAsFast() throws Exception {
		final AtomicLong bytes = new AtomicLong();
		for (String ids : new String[] { "xiaoyan-ifly00", "xiaofeng-ifly", "haitian-ej" }) {
			final zTtsStd tts = zTtsStd.zCreateByRole(ids, (ai, pcm, len) -> bytes.addAndGet(len));
			// 3 characters: 1200 ms at speed 0, 300 ms at 9
			final int[][] speeds = { { -1, 1200 * 32 }, { 12, 300 * 32 } };
			for (int[] s : speeds) {
				bytes.set(0);
				tts.zSetSpeed(s[0]);
				tts.zSayText("Hi.");
				final long end = System.currentTimeMillis() + 5000;
				// Waits up to 5 s for the target, then 50 ms more, so any extra bytes would show
				// in the equality check.
				while (bytes.get() < s[1] && System.currentTimeMillis() < end) {
					Thread.sleep(10);
				}
				Thread.sleep(50);
				assertEquals(ids + " at " + s[0], s[1], bytes.get());
			}
			tts.zRelease();
		}
	}
}
