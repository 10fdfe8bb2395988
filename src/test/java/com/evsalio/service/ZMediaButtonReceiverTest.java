/*
 * Sends a media button broadcast through Robolectric and checks that the receiver registered for
 * it sends a second broadcast, ZMediaButtonReceiver.ACTION_REMOTE_MEDIA_BUTTON, carrying the same
 * key code.
 */
package com.evsalio.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A media button press, delivered to the receiver the manifest names, goes on as
 * ZActon.remote.media.button with the same key.
 */
@RunWith(RobolectricTestRunner.class)
public class ZMediaButtonReceiverTest {

	@Test
	public void aPressGoesOnWithItsKey() {
		final Application app = RuntimeEnvironment.getApplication();
		final KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key));
		// Broadcasts are delivered on the main looper. It must be idled before the receiver has
		// run and its own broadcast is recorded.
		shadowOf(Looper.getMainLooper()).idle();

		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The recorded list holds the test's own broadcast first and the receiver's second, hence
		// two entries and index 1.
		assertEquals(2, sent.size());
		assertEquals(ZMediaButtonReceiver.ACTION_REMOTE_MEDIA_BUTTON, sent.get(1).getAction());
		final KeyEvent passed = sent.get(1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, passed.getKeyCode());
	}
}
