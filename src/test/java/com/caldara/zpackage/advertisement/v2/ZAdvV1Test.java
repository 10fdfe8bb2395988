/*
 * Checks the ad client two ways. One test starts the test server and a ZAdvV1, waits until zIO
 * reports a stored path for ad id 1, and then reads the ad's id, type, title and image name back
 * through the client. The other test round-trips a ZAdv_V1 response that carries a download
 * request with no URL.
 */
package com.caldara.zpackage.advertisement.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.caldara.terminal.io.zIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.ZTestServer;

/** The one ad of the stand-in server (stubs/server/data/ad.txt: id 1, an image ad in ad1.zip). */
@RunWith(RobolectricTestRunner.class)
public class ZAdvV1Test {

	@Test
	public void theServersAdIsFetchedAndStoredWhereAdsAreRead() throws Exception {
		// The ad is looked up through zIO, so storage is reported as mounted before the server or
		// the client starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ZTestServer.zStart();
		ZAdvV1 adv = new ZAdvV1(RuntimeEnvironment.getApplication());
		adv.zStart();
		// Only the stored path is polled here, so every field read below comes from the ad as it
		// was stored.
		ZTestServer.zAwait("stored ad", () -> zIO.zGetPathAdvertisement("1") != null);

		ZAdvT ad = adv.zGetTitle();
		assertEquals(1, ad.mIdd);
		assertEquals(ZAdvManager.ZAdType.IMAGE, ad.zGetType());
		assertEquals("Listen to a new story every day", ad.zGetTitle());
		assertEquals("ad.jpg", ad.zGetVideo().getName());
		// zClose ends the client that zStart began.
		adv.zClose();
	}

	@Test
	public void anAdToFetchWithoutAUrlStillGoesOut() {
		final ZAdv_V1 server = new ZAdv_V1();
		// The second argument of ZADDOWN is null, and the other inputs are -1 or null, so nothing
		// but the id is set.
		server.zServerSetInput(new ZAdv_V1.ZADDOWN(2, null), -1, null, -1, -1, null);
		final ZAdv_V1 client = new ZAdv_V1();
		// The response bytes of one instance must deserialize into a fresh one, and id 2 must come
		// back even though the URL is null.
		assertTrue(client.zGetResponsePackage().zDeserialize(server.zGetResponsePackage().zSerialize()));
		assertEquals(2, client.zClientGetADDown().idd);
	}
}
