/*
 * Drives the app through ZAppHost from its start screen down to reading a book in the cloud
 * player, and then opens the settings screen from there. Choosing another voice must replace the
 * running engine threads with those of the chosen engine. Picking reading mode VTM_READ_NONE must
 * make the player leave the book. Reopening the settings must show the chosen voice, a speed of 9
 * and that mode.
 */
package com.evsalio.activity.z6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.caldara.terminal.settings.data.zSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import server.ZTestServer;

/**
 * The settings screen opened from the cloud player while a book is read. The bundled voices
 * are one of each engine: Xiaoyan (iflytek00), Xiaofeng (iflytek), Haitian (ej).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZActivitySettingsTest {
	/**
	 * Holds the running app and its current screen. The tests replace host.screen when they move
	 * between the player and the settings.
	 */
	private final ZAppHost host = new ZAppHost();

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** Threads that were there before the app. */
	private final Set<Thread> mOthers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());

	/** The app's engines running now, each a thread of its own class. */
	private Set<Thread> engines() {
		// Only threads started after the test object was created count, and only when their class
		// is one of the three engine classes.
		final Set<Thread> r = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && !mOthers.contains(t)
					&& Arrays.asList("zTtsIflytek0", "zTtsIflytek", "zTtsEj").contains(t.getClass().getSimpleName())) {
				r.add(t);
			}
		}
		return r;
	}

	private ActivityController<? extends Activity> openSettings() throws Exception {
		// Tapping Settings in the player starts an intent. The settings activity is built from
		// that intent so it gets the player's extras.
		host.tap("Settings");
		return Robolectric.buildActivity(ZActivitySettings_z6.class, shadowOf(host.app).getNextStartedActivity()).setup();
	}

	@Test
	public void aVoiceSpeedAndModeChosenReachTheReaderAndAreKept() throws Exception {
		ZTestServer.zStart();
		host.start().waitForText("Cloud books", 30000);
		for (String tap : new String[] { "Cloud books", "Stories", "Fables", "The Fox and the Well" }) {
			host.waitForText(tap, 20000);
			host.tap(tap);
		}
		// The player shows "1 / 6" once the book is open. After that at least one engine thread
		// must be running.
		host.waitForText("1 / 6", 20000);
		host.waitFor(() -> !engines().isEmpty(), 10000);
		// Kept so the player can be made the current screen again after the settings close.
		final ActivityController<? extends Activity> player = host.screen;

		host.screen = openSettings();
		assertTrue(host.texts().containsAll(Arrays.asList("Xiaoyan", "Xiaofeng", "Haitian")));
		final RadioGroup voices = (RadioGroup) host.screen.get().findViewById(R.id.zsettings_roles);
		// The voice to pick is whichever of Xiaofeng or Xiaoyan is not checked, so the tap always
		// changes the voice.
		final String other = ((RadioButton) voices.findViewById(voices.getCheckedRadioButtonId())).getText()
				.equals("Xiaofeng") ? "Xiaoyan" : "Xiaofeng";
		// The engine threads running before the tap are recorded, so the wait can tell they have
		// all gone.
		final Set<Thread> reading = engines();
		host.tap(other);
		final String engine = other.equals("Xiaofeng") ? "zTtsIflytek" : "zTtsIflytek0";
		// None of the old threads may remain, and every new one must be of the chosen engine's
		// class.
		host.waitFor(() -> Collections.disjoint(reading, engines()) && !engines().isEmpty()
				&& engines().stream().allMatch(t -> t.getClass().getSimpleName().equals(engine)), 10000);
		((SeekBar) host.screen.get().findViewById(R.id.zsettings_speed)).setProgress(9);
		// the cloud player leaves the book when a reading mode changes
		final Spinner trans = (Spinner) host.screen.get().findViewById(R.id.zsettings_vtm_trans);
		// The spinner's listener is called directly with position VTM_READ_NONE instead of going
		// through a UI selection.
		trans.getOnItemSelectedListener().onItemSelected(trans, null, zSettings.VTM_READ_NONE, 0);
		// The settings screen is closed through its whole lifecycle before the player is checked.
		host.screen.pause().stop().destroy();
		host.screen = player;
		host.waitForText("Fables", 10000);
		// Once the player shows "Fables" and no longer shows "1 / 6", it has left the book.
		assertFalse(host.texts().contains("1 / 6"));

		// the next time the screen shows what was chosen
		host.screen = openSettings();
		final RadioGroup kept = (RadioGroup) host.screen.get().findViewById(R.id.zsettings_roles);
		assertEquals(other, ((RadioButton) kept.findViewById(kept.getCheckedRadioButtonId())).getText().toString());
		assertEquals(9, ((SeekBar) host.screen.get().findViewById(R.id.zsettings_speed)).getProgress());
		assertEquals(zSettings.VTM_READ_NONE,
				((Spinner) host.screen.get().findViewById(R.id.zsettings_vtm_trans)).getSelectedItemPosition());
		host.screen.pause().stop().destroy();
		// The player becomes the current screen again, so tearDown closes the host with the player
		// as its screen.
		host.screen = player;
	}
}
