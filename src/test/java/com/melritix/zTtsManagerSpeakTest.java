package com.melritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.caldara.terminal.io.zIO;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Text handed to zTtsManager is synthesized by the engine that the voice's intr file names and
 * played by zTtsPcmOutHardWare.
 */
@RunWith(RobolectricTestRunner.class)
public class zTtsManagerSpeakTest {

	@Test
	public void textIsSpokenByTheVoicesEngineIntoTheAudioTrack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		zIO.zSystemInit(context);
		File role = new File(zIO.zGetPathRole(), "test");
		role.mkdirs();
		FileWriter intr = new FileWriter(new File(role, "intr"));
		intr.write("test voice <v1.01>\n<vinfo>\nids=\"test-ej\"\nname=\"Test\"\nprovider=\"ej\"\nargs=\"cn.dat\"\n</vinfo>\n");
		intr.close();
		new FileWriter(new File(role, "cn.dat")).append("voice data").close();

		final AtomicLong bytes = new AtomicLong();
		final AtomicInteger rate = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			bytes.addAndGet(data.length);
			rate.set(format.getSampleRate());
		});
		zTtsPcmOutHardWare out = new zTtsPcmOutHardWare(context);
		zTtsManager manager = new zTtsManager(context, out, 0);
		assertTrue(manager.zTtsSetRole("test-ej"));
		assertTrue(manager.zTtsSayText("Hello there."));
		manager.zClose();
		out.zRelease();
		out.join(10000);

		assertTrue(bytes.get() > 0);
		assertEquals(16000, rate.get());
	}
}
