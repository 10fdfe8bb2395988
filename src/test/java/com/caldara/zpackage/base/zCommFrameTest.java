/*
 * Sends one ZBooksBrower_V3 package through zCommStation to a loopback HTTP peer, and checks the
 * frame in both directions. The peer pulls the Base64 text of the SOAP data element, decrypts it
 * with zCommEncrypt and reads the request frame. It answers with a SOAP envelope that holds an
 * encrypted reply frame. The test then checks the path the peer saw, the error code passed to the
 * callback, and the response the package now holds. The setup points the xreader.server property
 * at the peer, and teardown puts the earlier value back.
 */
package com.caldara.zpackage.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caldara.zpackage.brower.ZBooksBrower_V3;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A package sent through zComm reaches a loopback SOAP peer as a keyed frame, and the peer's keyed
 * reply frame fills the package's response. The setting xreader.server points the app at the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class zCommFrameTest {
	/**
	 * This peer is bound to a free loopback port for each test.
	 */
	private HttpServer server;
	/**
	 * The peer's handler thread writes this and the test thread reads it, hence volatile.
	 */
	private volatile String seenPath;
	/**
	 * Holds the earlier value of xreader.server, or null if it was unset, so that teardown can
	 * restore it.
	 */
	private String server0;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port. The chosen port is read back below to build the
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The \A delimiter makes next() return the whole request body as one token.
			String soap = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			// Matches a data element with or without a namespace prefix and with any attributes,
			// and captures its text up to the next tag.
			Matcher m = Pattern.compile("<(?:\\w+:)?data[^>]*>([^<]*)<").matcher(soap);
			byte[] reply;
			try {
				// If nothing matches, group(1) throws, and the catch below answers with an empty
				// body.
				m.find();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(
						zCommEncrypt.zDecryptV1(Base64.getMimeDecoder().decode(m.group(1)))));
				// The request frame is an int 1, the package name as UTF, a body length and then
				// the body.
				assertEquals(1, in.readInt());
				ZBooksBrower_V3 pack = new ZBooksBrower_V3();
				assertEquals(ZBooksBrower_V3.NAME, in.readUTF());
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				pack.zGetRequestPackage().zDeserialize(body);
				// Records the requested directory so the test can check it after the round trip.
				seenPath = ((ZBooksBrower_V3.sRequest) pack.zGetRequestPackage()).mDirBrower;

				ZBooksBrower_V3.SubResponse sub = new ZBooksBrower_V3.SubResponse();
				sub.mDirBrower = seenPath;
				sub.mItems.add(sub.zNewItem());
				// The peer echoes the requested path and adds one item named "3:Title", which the
				// test expects to find in the client's response.
				sub.mItems.get(0).Name = "3:Title";
				pack.zServerSetResponse(new ZBooksBrower_V3.SubResponse[] { sub });
				byte[] out = pack.zGetResponsePackage().zSerialize();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(1);
				dos.writeUTF(ZBooksBrower_V3.NAME);
				// The reply frame has one more int, 0, between the name and the body length. The
				// request frame has no such field.
				dos.writeInt(0);
				dos.writeInt(out.length);
				dos.write(out);
				dos.close();
				// The reply frame is encrypted, Base64-encoded and sent as the return element of a
				// commV1Response inside a SOAP envelope.
				reply = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
						+ "<ns:commV1Response xmlns:ns=\"http://comm.example\"><ns:return>"
						+ Base64.getEncoder().encodeToString(zCommEncrypt.zEncryptV1(baos.toByteArray()))
						+ "</ns:return></ns:commV1Response></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
			} catch (Throwable e) {
				// Any failure, including a failed assertion on the handler thread, becomes an
				// empty reply. The asserts in the test then catch the problem.
				e.printStackTrace();
				reply = new byte[0];
			}
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		server0 = System.getProperty("xreader.server");
		// Set after the server has started, so the URL holds the port that was really bound.
		System.setProperty("xreader.server", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		if (server0 == null) {
			// If the property was unset before the test, it is cleared again rather than left
			// pointing at a stopped port.
			System.clearProperty("xreader.server");
		} else {
			System.setProperty("xreader.server", server0);
		}
		server.stop(0);
	}

	@Test
	public void aPackageGoesOutAndItsAnswerComesBackThroughTheKeyedFrame() throws Exception {
		final ZBooksBrower_V3 pack = new ZBooksBrower_V3();
		((ZBooksBrower_V3.sRequest) pack.zGetRequestPackage()).mDirBrower = "/0/1";
		final CountDownLatch done = new CountDownLatch(1);
		// -1 means no callback has arrived yet.
		final int[] err = { -1 };
		zCommStation station = new zCommStation(RuntimeEnvironment.getApplication(), pack) {
			@Override
			protected void OnCallBack(int PackageID, int ErrId) {
				// Only the first callback's error code is kept, so later callbacks cannot
				// overwrite it.
				if (err[0] == -1) {
					err[0] = ErrId;
				}
				done.countDown();
			}
		};
		// zSendPackage must return a positive value for a send that was started.
		assertTrue(station.zSendPackage() > 0);
		// The callback runs off the test thread, so the test waits up to 20 seconds for it before
		// checking anything.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		station.zRelease();

		assertEquals("/0/1", seenPath);
		assertEquals(ZPackageDef.zOK, err[0]);
		assertEquals("/0/1", pack.zClientGetResponse()[0].mDirBrower);
		// The item name comes from the peer, which shows the reply frame filled the package's
		// response.
		assertEquals("3:Title", pack.zClientGetResponse()[0].mItems.get(0).Name);
	}
}
