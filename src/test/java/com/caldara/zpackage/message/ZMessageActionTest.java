package com.caldara.zpackage.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.caldara.terminal.io.zIO;
import com.caldara.zpackage.message.zMessage_V1.zMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.ZTestServer;

/**
 * J17: the crash logs found at start go up to the developers as one message (Message_V1).
 */
@RunWith(RobolectricTestRunner.class)
public class ZMessageActionTest {

	@Test
	public void aCrashLogGoesUpAsAMessageToTheDevelopers() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ZTestServer.zStart();
		final Application app = RuntimeEnvironment.getApplication();
		zIO.zSystemInit(app);
		final File small = new File(zIO.zGetCrashExceptiionPath(), "crash-1.txt");
		Files.write(small.toPath(), "java.lang.IllegalStateException: boom\n".getBytes());
		// a file over 8 KB is left out, and left where it is
		final File big = new File(zIO.zGetCrashExceptiionPath(), "crash-2.txt");
		Files.write(big.toPath(), new byte[9 * 1024]);

		final ZMessageAction action = new ZMessageAction(app);
		final zMessage[] waiting = new ZMessageAction.ZSendWaitMessages().zGetMessages();
		assertEquals(1, waiting.length);
		assertEquals("xReaderDevelopers", waiting[0].zReceiver);
		assertEquals("crash-1.txt\njava.lang.IllegalStateException: boom\n\n", waiting[0].zMessage);
		assertFalse(small.exists());
		assertTrue(big.exists());

		// it leaves the waiting list once the server has taken it
		ZTestServer.zAwait("the message sent", () -> new ZMessageAction.ZSendWaitMessages().zGetMessages() == null);
		action.zClose();
	}
}
