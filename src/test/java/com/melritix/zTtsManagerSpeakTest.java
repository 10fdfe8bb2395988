package com.melritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.caldara.terminal.io.zIO;
import com.caldara.terminal.settings.data.zSettings;
import com.melritix.ej.zTtsEj;
import com.sinovoice.ejtts.TTSEngine;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Text handed to zTtsManager is spoken by the engine of the voice's provider (the bundled
 * voices: iflytek00, iflytek, ej), into zTtsPcmOutHardWare. The engine stand-ins give 200 ms of
 * 16 kHz 16-bit PCM a character at normal speed, twice as fast at speed 9.
 */
@RunWith(RobolectricTestRunner.class)
public class zTtsManagerSpeakTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	/** The PCM bytes each engine hands on, by the engine's class. */
	private final Map<String, AtomicLong> mBytes = new ConcurrentHashMap<String, AtomicLong>();
	private zTtsPcmOutHardWare mOut;

	@Before
	public void setUp() {
		// the settings are kept on the storage card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		zIO.zSystemInit(mContext);
		mOut = new zTtsPcmOutHardWare(mContext) {
			@Override
			public void zAddPackagePcmData(zTtsManager ztm, zTtsStd.zTtsStdCallBack.zAudioInfo ai, byte[] pcm, long len) {
				// the engine's output thread is a class of the engine's own
				final String engine = Thread.currentThread().getClass().getEnclosingClass().getSimpleName();
				mBytes.computeIfAbsent(engine, k -> new AtomicLong()).addAndGet(len);
				super.zAddPackagePcmData(ztm, ai, pcm, len);
			}
		};
	}

	private long bytes(String engine) {
		final AtomicLong b = mBytes.get(engine);
		return b == null ? 0 : b.get();
	}

	/** The PCM of a text at speed 5 (5 * 7281 - 32768 in the engine) or 9 (32761). */
	private static long pcm(String text, int speed) {
		final int value = -32768 + speed * (65535 / 9);
		return (long) (text.length() * 200 * Math.pow(2, -value / 32768.0)) * 32;
	}

	/** Runs the main looper, its clock with it, until done holds. */
	private void until(BooleanSupplier done) throws Exception {
		final long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("not in time; PCM so far " + mBytes, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	private static FutureTask<Boolean> say(final zTtsManager tts, final String text) {
		final FutureTask<Boolean> said = new FutureTask<Boolean>(() -> tts.zTtsSayText(text));
		new Thread(said).start();
		return said;
	}

	private void set(int cmd, Object value) {
		new zSettings(mContext).zSet(cmd, value);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static zRoleInfo role(String ids) {
		for (zRoleInfo r : zRoleInfo.zListRoles()) {
			if (r.zGetIds().equals(ids)) {
				return r;
			}
		}
		throw new AssertionError(ids);
	}

	@Test
	public void eachVoiceSpeaksThroughItsEngineWithAudioStopPauseAndChanges() throws Exception {
		final zTtsManager tts = new zTtsManager(mContext, mOut, 0);
		final String hello = "Hello there.";
		final String[][] voices = { { "xiaoyan-ifly00", "zTtsIflytek0" }, { "xiaofeng-ifly", "zTtsIflytek" },
				{ "haitian-ej", "zTtsEj" } };
		for (String[] v : voices) {
			set(zSettings.ZSET_ROLE, role(v[0]));
			assertEquals(v[0], tts.zGetRole());
			assertTrue(tts.zTtsSayText(hello));
			until(() -> bytes(v[1]) == pcm(hello, 5));
		}

		// a sound between two texts plays through the media player
		final File sound = new File(mContext.getFilesDir(), "ding.mp3");
		sound.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		final long start = SystemClock.uptimeMillis();
		final FutureTask<Boolean> said = say(tts, "One.<ttsaudio uri=\"file://" + sound.getPath() + "\"/>Two.");
		until(said::isDone);
		assertTrue(SystemClock.uptimeMillis() - start >= 5000);
		final long spoken = pcm(hello, 5) + pcm("One.", 5) + pcm("Two.", 5);
		until(() -> bytes("zTtsEj") == spoken);

		// pause holds the sound back, resume lets it on, stop ends the text
		final String story = "A long story, told slowly, one word after the other, to the very end.";
		final FutureTask<Boolean> told = say(tts, story);
		until(() -> bytes("zTtsEj") > spoken);
		tts.zPause();
		Thread.sleep(200);
		final long paused = bytes("zTtsEj");
		Thread.sleep(300);
		assertEquals(paused, bytes("zTtsEj"));
		tts.zResume();
		until(() -> bytes("zTtsEj") > paused);
		tts.zTtsStop();
		until(told::isDone);
		assertTrue(bytes("zTtsEj") < spoken + pcm(story, 5));

		// a voice and speed chosen while a text is spoken: the new engine speaks it again, faster
		set(zSettings.ZSET_ROLE, role("xiaoyan-ifly00"));
		final FutureTask<Boolean> again = say(tts, story);
		until(() -> bytes("zTtsIflytek0") > pcm(hello, 5));
		set(zSettings.ZSET_ROLE_SPEED, 9);
		set(zSettings.ZSET_ROLE, role("xiaofeng-ifly"));
		until(again::isDone);
		until(() -> bytes("zTtsIflytek") == pcm(hello, 5) + pcm(story, 9));
		tts.zClose();
		mOut.zRelease();
	}

	@Test
	public void aSoundPausedGoesOnAtResumeAndACloseEndsTheText() throws Exception {
		final zTtsManager tts = new zTtsManager(mContext, mOut, 0);
		final File sound = new File(mContext.getFilesDir(), "ding.mp3");
		sound.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		final AtomicReference<MediaPlayer> player = new AtomicReference<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(mp));
		final String text = "One.<ttsaudio uri=\"file://" + sound.getPath() + "\"/>Two.";

		// paused while it plays, the sound goes on to its end at resume
		final long start = SystemClock.uptimeMillis();
		final FutureTask<Boolean> said = say(tts, text);
		until(() -> player.get() != null && player.get().isPlaying());
		tts.zPause();
		Thread.sleep(300);
		tts.zResume();
		until(said::isDone);
		assertTrue(SystemClock.uptimeMillis() - start >= 5000);

		// closed from another thread while the text is spoken, the text ends there
		mBytes.clear();
		final FutureTask<Boolean> closed = say(tts, text);
		until(() -> !mBytes.isEmpty());
		tts.zClose();
		until(closed::isDone);
		closed.get();
		mOut.zRelease();
	}

	@Test
	public void anEjEngineClosedBeforeItsInitEnds() throws Exception {
		final zRoleInfo r = role("haitian-ej");
		final zTtsEj ej;
		// the stand-in's init waits for this lock, so the close comes first
		synchronized (TTSEngine.class) {
			ej = new zTtsEj(r.zGetPath() + "/" + r.zGetArgs()[0], null, null, null);
			ej.zClose();
		}
		ej.join(5000);
		assertFalse(ej.isAlive());
	}
}
