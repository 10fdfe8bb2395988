package server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * For tests against the stand-in server: starts ZServer once per JVM on a free loopback port and
 * points the app at it ("xreader.server"); waits for what the app answers on its main looper.
 */
public class ZTestServer {
	private static String sUrl = null;

	public static synchronized String zStart() throws Exception {
		if (sUrl == null) {
			sUrl = zStart("stubs/server/data");
		}
		System.setProperty("xreader.server", sUrl);
		return sUrl;
	}

	/** Starts one more server on the data folder given, and points the app at it. */
	public static String zStart(String data) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		ZServer.main(new String[] { "" + port, data });
		final String url = "http://127.0.0.1:" + port;
		System.setProperty("xreader.server", url);
		return url;
	}

	/** Runs the main looper until done holds; fails after 60 s. */
	public static void zAwait(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + what + " within 60 s");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
