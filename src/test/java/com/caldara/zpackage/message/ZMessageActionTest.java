/*
 * Checks that crash logs and waiting messages reach the server through ZMessageAction. Creating
 * the action picks up crash files of up to 8 KB, deletes them and queues them as one message;
 * larger files stay on disk. A message that a server answers with an empty SOAP body stays queued
 * until the property points at a working server. A third test round-trips zMessage_V1 packages.
 */
package com.caldara.zpackage.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.caldara.terminal.io.zIO;
import com.caldara.zpackage.message.zMessage_V1.zMessage;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.ZTestServer;

/**
 * The crash logs found at start go up to the developers as one message (Message_V1).
 */
@RunWith(RobolectricTestRunner.class)
public class ZMessageActionTest {

	@Test
	public void aCrashLogGoesUpAsAMessageToTheDevelopers() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ZTestServer.zStart();
		final Application app = RuntimeEnvironment.getApplication();
		// Must run before zGetCrashExceptiionPath is used, because the crash files are written to
		// that path.
		zIO.zSystemInit(app);
		final File small = new File(zIO.zGetCrashExceptiionPath(), "crash-1.txt");
		Files.write(small.toPath(), "java.lang.IllegalStateException: boom\n".getBytes());
		// a file over 8 KB is left out, and left where it is
		final File big = new File(zIO.zGetCrashExceptiionPath(), "crash-2.txt");
		// 9 KB is above the 8 KB limit, so this file is neither read nor deleted.
		Files.write(big.toPath(), new byte[9 * 1024]);

		final ZMessageAction action = new ZMessageAction(app);
		// A new ZSendWaitMessages reads the current waiting list, so the queue is visible right
		// after the action is created.
		final zMessage[] waiting = new ZMessageAction.ZSendWaitMessages().zGetMessages();
		assertEquals(1, waiting.length);
		assertEquals("xReaderDevelopers", waiting[0].zReceiver);
		// The message is the file name, a newline, the file text, and one more newline.
		assertEquals("crash-1.txt\njava.lang.IllegalStateException: boom\n\n", waiting[0].zMessage);
		assertFalse(small.exists());
		assertTrue(big.exists());

		// it leaves the waiting list once the server has taken it
		ZTestServer.zAwait("the message sent", () -> new ZMessageAction.ZSendWaitMessages().zGetMessages() == null);
		action.zClose();
	}

	@Test
	public void aMessageTheServerDidNotTakeGoesOutOnTheNextRound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The real server's URL is kept so the property can be switched back to it.
		final String url = ZTestServer.zStart();
		// first a server that answers every call with an empty reply
		final AtomicInteger calls = new AtomicInteger();
		final HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", ex -> {
			calls.incrementAndGet();
			// An envelope with an empty Body gives no usable answer, so the send counts as not
			// taken.
			final byte[] body = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body/></v:Envelope>".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		empty.start();
		System.setProperty("xreader.server", "http://127.0.0.1:" + empty.getAddress().getPort());
		final Application app = RuntimeEnvironment.getApplication();
		zIO.zSystemInit(app);
		// Queued before the action is created, so the action's first round tries to send it.
		ZMessageAction.zSaticSendMessage(new zMessage(0, "xReaderDevelopers", "me", 0, new Date(), "hello"));

		final ZMessageAction action = new ZMessageAction(app);
		// At least one call must reach the empty server before the property is switched, so that
		// the first failed attempt really happened.
		ZTestServer.zAwait("the failed send", () -> calls.get() > 0);
		System.setProperty("xreader.server", url);
		ZTestServer.zAwait("the message sent", () -> {
			// Runs work posted to the main looper, such as a later send round, on each check.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return new ZMessageAction.ZSendWaitMessages().zGetMessages() == null;
		});
		action.zClose();
		empty.stop(0);
	}

	@Test
	public void aMessagePackageReadsBackWhatWasWritten() {
		final zMessage_V1 sent = new zMessage_V1();
		sent.zClientSetMessage(new zMessage(7, "xReaderDevelopers", "me", 0, new Date(), "hello"));
		sent.zServerSetMessage(new zMessage[] { new zMessage(8, "me", "xReaderDevelopers", 7, new Date(), "hi") });
		final zMessage_V1 got = new zMessage_V1();
		// Request and response are each serialized and read into a fresh package.
		assertTrue(got.zGetRequestPackage().zDeserialize(sent.zGetRequestPackage().zSerialize()));
		assertTrue(got.zGetResponsePackage().zDeserialize(sent.zGetResponsePackage().zSerialize()));
		// Read through the server getter, the message is the one the client set on the request,
		// and the client getter gives the server's reply.
		assertEquals("hello", got.zServerGetMessage()[0].zMessage);
		assertEquals("hi", got.zClientGetMessage()[0].zMessage);
	}
}
