/*
 * Checks resource downloads through ZXReaderResource. Creating it fetches the server's resource
 * list, which arrives through an event; zDownLoad fetches one pack and reports its file, or null
 * when the download fails. After the download, the voices listed by zRoleInfo must be the pack's
 * three. A third test round-trips a zResource_V1 list with a null entry.
 */
package com.caldara.zpackage.resourcedown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.caldara.terminal.io.zIO;
import com.melritix.zRoleInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.ZTestServer;

/** The voice pack the stand-in server lists (three voices), downloaded where the voices are read. */
@RunWith(RobolectricTestRunner.class)
public class ZXReaderResourceTest {

	@Test
	public void theVoicePackIsListedDownloadedAndItsVoicesFound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ZTestServer.zStart();
		Context context = RuntimeEnvironment.getApplication();
		// Sets up the app's storage paths before the resource class uses them.
		zIO.zSystemInit(context);

		// The events come on other threads, so each result is passed back through an
		// AtomicReference.
		final AtomicReference<ArrayList<ZXReaderResource.zResourceData>> list = new AtomicReference<>();
		// The list is requested by the constructor itself, so the test only waits for the event.
		ZXReaderResource res = new ZXReaderResource(context, new ZXReaderResource.zXReaderResourceEvent() {
			@Override
			public void zXReaderResourceGet(ArrayList<ZXReaderResource.zResourceData> items) {
				list.set(items);
			}

			@Override
			public void zXReaderResourceConnectErr(boolean rec) {
			}
		});
		ZTestServer.zAwait("resource list", () -> list.get() != null);
		assertEquals(1, list.get().size());
		ZXReaderResource.zResourceData pack = list.get().get(0);
		// The single pack listed is of type 0.
		assertEquals(0, pack.type);

		final AtomicReference<File> done = new AtomicReference<>();
		res.zDownLoad(pack, new ZXReaderResource.zXReaderResourceDownEvent() {
			@Override
			public void zXReaderResourceDownCompleted(ZXReaderResource.zResourceData r, File path) {
				done.set(path);
			}

			@Override
			public void zXReaderResourceDownProgress(ZXReaderResource.zResourceData r, long len, long total) {
			}
		});
		// Waits until the completion event gives a non-null file.
		ZTestServer.zAwait("download end", () -> done.get() != null);
		assertTrue(done.get().isFile());
		res.zClose();

		// A TreeSet sorts the entries, so the string compared below does not depend on the listing
		// order.
		Set<String> voices = new TreeSet<String>();
		for (zRoleInfo role : zRoleInfo.zListRoles()) {
			// Each entry is a voice's ids and provider, joined by a space.
			voices.add(role.zGetIds() + " " + role.zGetProvider());
		}
		assertEquals("[haitian-ej ej, xiaofeng-ifly iflytek, xiaoyan-ifly00 iflytek00]", voices.toString());
	}

	@Test
	public void aPackThatCannotBeFetchedIsNotReportedAsDownloaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final String url = ZTestServer.zStart();
		Context context = RuntimeEnvironment.getApplication();
		zIO.zSystemInit(context);
		ZXReaderResource res = new ZXReaderResource(context, new ZXReaderResource.zXReaderResourceEvent() {
			@Override
			public void zXReaderResourceGet(ArrayList<ZXReaderResource.zResourceData> items) {
			}

			@Override
			public void zXReaderResourceConnectErr(boolean rec) {
			}
		});
		// The path is wrapped in an array, so a completed download with a null file still shows as
		// finished; a bare null would look the same as no event.
		final AtomicReference<File[]> done = new AtomicReference<>();
		// The URL names a file the server does not have, and it is given directly without fetching
		// the list.
		res.zDownLoad(new ZXReaderResource.zResourceData(new zResource_V1.zResourceData("tts_v1.01", url + "/files/none.zip", ".zip", 0, "", "")),
				new ZXReaderResource.zXReaderResourceDownEvent() {
					@Override
					public void zXReaderResourceDownCompleted(ZXReaderResource.zResourceData r, File path) {
						done.set(new File[] { path });
					}

					@Override
					public void zXReaderResourceDownProgress(ZXReaderResource.zResourceData r, long len, long total) {
					}
				});
		ZTestServer.zAwait("download end", () -> done.get() != null);
		// A failed download is reported as completed with a null file.
		assertNull(done.get()[0]);
		res.zClose();
	}

	@Test
	public void aListWithAnEmptyEntryReadsBackWithoutIt() {
		final zResource_V1 server = new zResource_V1();
		// The null entry comes first, so its handling cannot be hidden behind a valid entry.
		server.zSetData(new zResource_V1.zResourceData[] { null, new zResource_V1.zResourceData("tts_v1.01", "u", ".zip", 0, "", "") });
		final zResource_V1 client = new zResource_V1();
		assertTrue(client.zGetResponsePackage().zDeserialize(server.zGetResponsePackage().zSerialize()));
		assertEquals("tts_v1.01", client.zGetClientResource()[0].name);
		// The null entry is left out, so only one entry is read back.
		assertEquals(1, client.zGetClientResource().length);
	}
}
