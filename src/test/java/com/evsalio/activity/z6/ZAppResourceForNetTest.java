package com.evsalio.activity.z6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ZTestServer;

/**
 * J17: zGetLog fetches the log the server names as the newest into files/log, drops older ones
 * and returns it.
 */
@RunWith(RobolectricTestRunner.class)
public class ZAppResourceForNetTest {

	@After
	public void tearDown() {
		ZAppResourceForNet.zClose();
	}

	@Test
	public void theNewestLogTheServerNamesIsFetchedAndReturned() throws Exception {
		ZTestServer.zStart();
		final Application app = RuntimeEnvironment.getApplication();
		final File old = new File(app.getFilesDir(), "log/zlog-0.log");
		old.getParentFile().mkdirs();
		new FileWriter(old).append("old").close();

		final File log = ZAppResourceForNet.zGetLog(app);
		assertEquals(new File(app.getFilesDir(), "log/zlog-1.log"), log);
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/log/zlog-1.log")), Files.readAllBytes(log.toPath()));
		assertFalse(old.exists());
	}
}
