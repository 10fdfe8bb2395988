/*
 * Tests zGetLog against a local test server. One test seeds an older log under files/log, then
 * checks the path and bytes of the returned file and that the older log is gone. The other sends
 * all HTTP through a local socket proxy that names a new log but cuts its body short, and expects
 * null. tearDown closes ZAppResourceForNet after each test.
 */
package com.evsalio.activity.z6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nutz.http.Http;
import org.nutz.http.ProxySwitcher;
import org.nutz.http.Request;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ZTestServer;

/**
 * zGetLog fetches the log the server names as the newest into files/log, drops older ones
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
		// Compared byte for byte with the stub file, so a shortened or re-encoded download fails
		// here and not only a wrong name.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/log/zlog-1.log")), Files.readAllBytes(log.toPath()));
		assertFalse(old.exists());
	}

	@Test
	public void aDownloadBrokenOffIsNotTakenForTheLog() throws Exception {
		ZTestServer.zStart();
		// a proxy on the way names a new log, then breaks off its download after a few bytes
		final ServerSocket proxy = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			for (int i = 0; i < 2; i++) {
				try (Socket s = proxy.accept()) {
					final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					final String get = in.readLine();
					// Reads past the header lines up to the blank line, so the reply is written
					// only after the whole request has arrived.
					while (!in.readLine().isEmpty()) {
					}
					// The name reply counts its JSON exactly, 17 bytes. Any other request gets a
					// chunked body with one 4-byte chunk and no closing zero-size chunk before the
					// socket closes, so that download ends unfinished.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + (get.contains("appLog/name")
							? "Content-Length: 17\r\n\r\n{\"name\":\"zlog-2\"}" : "Transfer-Encoding: chunked\r\n\r\n4\r\npart\r\n")).getBytes("UTF-8"));
				} catch (IOException e) {
				}
			}
		}).start();
		final Proxy to = new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress());
		Http.setProxySwitcher(new ProxySwitcher() {
			@Override
			public Proxy getProxy(URL url) {
				return to;
			}
			@Override
			public Proxy getProxy(Request req) {
				return to;
			}
		});
		try {
			assertNull(ZAppResourceForNet.zGetLog(RuntimeEnvironment.getApplication()));
		} finally {
			// Runs even when the assertion fails, so later tests connect directly and the proxy's
			// port is freed.
			Http.setProxySwitcher(null);
			proxy.close();
		}
	}
}
