/*
 * Builds each WeChat callback activity with _wxapi_command_type 5 and checks that it finishes.
 * Then it checks the broadcasts the application recorded: each carries zz.action.intent, is
 * limited to the app's package and wraps the starting intent under "intent".
 */
package com.evsalio.activity.z6.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The WeChat callback screens pass the intent they are started with on to the app as
 * zz.action.intent and close.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	@Test
	public void bothScreensPassTheirIntentOnAndFinish() {
		for (Class<? extends Activity> screen : java.util.Arrays.asList(WXEntryActivity.class, WXPayEntryActivity.class)) {
			final Activity a = Robolectric.buildActivity(screen, new Intent().putExtra("_wxapi_command_type", 5)).setup().get();
			assertTrue(a.isFinishing());
		}
		final List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Broadcasts add up across the loop, so two means exactly one per screen.
		assertEquals(2, sent.size());
		for (Intent i : sent) {
			assertEquals("zz.action.intent", i.getAction());
			assertEquals(RuntimeEnvironment.getApplication().getPackageName(), i.getPackage());
			assertEquals(5, ((Intent) i.getParcelableExtra("intent")).getIntExtra("_wxapi_command_type", 0));
		}
	}
}
