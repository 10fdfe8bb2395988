/*
 * Calls ZLog.errorReport under Robolectric and reads back, through ShadowLog, what was logged
 * under the StatService and MobclickAgent tags. Each tag's messages are joined one per line, so a
 * test can search them as one string.
 */
package zz.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import zz.ZCase2;

/**
 * An error report goes to both analytics stand-ins (which write to the Android log).
 */
@RunWith(RobolectricTestRunner.class)
public class ZLogTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static String events(String tag) {
		String r = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			r += item.msg + "\n";
		}
		return r;
	}

	@Test
	public void anErrorReportReachesBothAnalytics() {
		ZLog.errorReport(app, "play", new ZCase2<String, Object>("book", "/1/1/1-Fox"), new ZCase2<String, Object>("err", 3));
		// Both tags must show the same text: a leading errorReport {, the label as label=play and
		// each pair as key=value.
		for (String tag : new String[] { "StatService", "MobclickAgent" }) {
			final String e = events(tag);
			assertTrue(e, e.startsWith("errorReport {") && e.contains("label=play") && e.contains("book=/1/1/1-Fox")
					&& e.contains("err=3"));
		}
	}

	@Test
	public void aSinkThatFailsDoesNotStopTheOthers() {
		// Tencent's properties refuse the null label; Umeng still gets the event
		ZLog.errorReport(app, null, new ZCase2<String, Object>("err", 3));
		assertEquals("", events("StatService"));
		assertTrue(events("MobclickAgent").contains("err=3"));
	}
}
