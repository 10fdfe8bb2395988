/*
 * Runs the cloud-book screens end to end under Robolectric against a local ZTestServer. The tests
 * cover browsing channels, updates and search, the leave prompt, reading a book aloud with its
 * screen and notification controls, resuming, paid books and the product screen, the title ad, and
 * search calls made after leaving. Every test starts the server in setUp and drives the UI through
 * one ZAppHost. Playing is measured by counting PCM bytes handed to ShadowAudioTrack: a growing
 * count means sound, a still count means silence.
 */
package com.evsalio.foreground.cloudchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldara.terminal.io.zIO;
import com.caldara.terminal.settings.data.zSettings;
import com.caldara.zpackage.brower.ZChannelCollection;
import com.evsalio.activity.z6.R;
import com.evsalio.activity.z6.ZActivityProduct;
import com.evsalio.activity.z6.ZActivitySettings_z6;
import com.evsalio.activity.z6.ZAppHost;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZSystem;
import com.evsalio.background.module.ZModuleCloudChannel;
import com.evsalio.common.module.ZRemoteCloudChannel;
import com.evsalio.service.ZXReaderService_z6;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import server.ZTestServer;

/**
 * The cloud books from the app's start, against the stand-in server (stubs/server/data): the root
 * has Stories and Knowledge; Stories has Fables (The Fox and the Well, six sections; The Patient
 * Crow) and Night tales (The Lantern Keeper; The Tide Clock, paid). Receivers must say whether they
 * are exported, as newer Android asks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZCloudJobsTest {
	/**
	 * A new host for each test instance. It holds the application, the current screen controller
	 * and the service, and tearDown closes it.
	 */
	private final ZAppHost host = new ZAppHost();

	@Before
	public void setUp() throws Exception {
		ZTestServer.zStart();
		// The property makes Robolectric check the exported flag of each registered receiver. It
		// is cleared in tearDown so later tests run without it.
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("robolectric.validateReceiverExportFlags");
		// the reading ends with the player, so none goes on into the next test
		if (zShows("Next book")) {
			host.tap("Back");
			host.waitFor(() -> !zShows("Next book"), 10000);
		}
		host.close();
	}

	/** Waits for a text, or a list row whose first line it is. */
	private void zWaitFor(String text) throws Exception {
		// Polls zShows for up to 30 seconds, the longest wait used here for server-backed lists.
		host.waitFor(() -> zShows(text), 30000);
	}

	private boolean zShows(String text) {
		for (String t : host.texts()) {
			// A list row's text joins its lines with newlines, so a row counts when its first line
			// equals the text. For example, "The Patient Crow\n..." matches "The Patient Crow",
			// but "The Patient Crows" does not.
			if (t.equals(text) || t.startsWith(text + "\n")) {
				return true;
			}
		}
		return false;
	}

	private void zOpenChannels() throws Exception {
		// Starts the app, waits for the main menu's Cloud books entry, opens it, and waits for the
		// root channel Stories.
		host.start().waitForText("Cloud books", 30000);
		host.tap("Cloud books");
		zWaitFor("Stories");
	}

	/** Opens a book of the given channel of Stories; the reading goes twice as fast. */
	private void zOpenBook(String channel, String book) throws Exception {
		zOpenChannels();
		// The speed is stored after the channels open and before any book is tapped, so the
		// reading that follows starts with it.
		new zSettings(host.app).zSet(zSettings.ZSET_ROLE_SPEED, 9);
		host.tap("Stories");
		zWaitFor(channel);
		host.tap(channel);
		zWaitFor(book);
		host.tap(book);
	}

	@Test
	public void browsesChannelsUpdatesAndSearchAndAsksBeforeLeaving() throws Exception {
		zOpenChannels();
		host.tap("Latest");
		zWaitFor("The Tide Clock");
		host.tap("Recommended");
		// The wait needs both conditions, so it also proves the Patient Crow row is gone from the
		// Recommended list.
		host.waitFor(() -> zShows("The Lantern Keeper") && !zShows("The Patient Crow"), 10000);

		host.tap("Channels");
		host.tap("Stories");
		zWaitFor("Night tales");
		host.tap("Back");
		// Back from Stories' channel list returns to the root, where Knowledge shows.
		zWaitFor("Knowledge");

		host.tap("Yesterday");
		zWaitFor("The Patient Crow");
		assertTrue(host.texts().contains("Books updated yesterday (long press to remove)"));
		final AdapterView<?> list = (AdapterView<?>) host.screen.get().findViewById(R.id.zchannel_end_list);
		// Calls the list's long-press listener for row 0 directly instead of making a gesture. The
		// wait below expects the Patient Crow row to disappear.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		host.waitFor(() -> !zShows("The Patient Crow"), 10000);
		// Another book still shows, so only the pressed row was removed.
		assertTrue(zShows("小河的旅行"));
		host.tap("Back");
		host.tap("Today");
		zWaitFor("The Fox and the Well");
		host.tap("Back");

		host.tap("Search");
		host.type("lamps");
		host.tap("Find");
		zWaitFor("The Lantern Keeper");
		// The search for "lamps" must leave out the Tide Clock, so results are filtered by the key
		// rather than listing every book.
		assertFalse(zShows("The Tide Clock"));

		host.tap("Settings");
		// zStarted drains the started-activity queue, so a non-null result means Settings started
		// after the last check.
		assertTrue(zStarted(ZActivitySettings_z6.class) != null);

		// back at the top asks first
		host.tap("Channels");
		// The activity's own back handling is called first, then the screen's Back button, and
		// both must raise the same question.
		host.screen.get().onBackPressed();
		host.waitForText("Leave the cloud books?", 10000);
		// Cancel keeps the cloud books open at the channel root.
		host.tap("Cancel");
		assertTrue(zShows("Stories"));
		host.tap("Back");
		host.waitForText("Leave the cloud books?", 10000);
		host.tap("OK");
		// OK leaves for the main menu, identified by its Local books entry.
		host.waitForText("Local books", 10000);
	}

	@Test
	public void readsABookAloudWithPausePlaySectionsAndTheNextBook() throws Exception {
		final AtomicLong pcm = new AtomicLong();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.addAndGet(data.length));
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		zOpenBook("Fables", "The Fox and the Well");
		// The counter "1 / 6" means the first of the book's six sections.
		host.waitForText("1 / 6", 20000);
		zWaitFor("A fox ran across the field one summer morning, very pleased with himself.");

		host.tap("Pause");
		zAssertSilent(pcm);
		host.tap("Play");
		zAssertSounds(pcm);

		// the notification's buttons
		final View note = zNotification();
		assertEquals("The Fox and the Well", ((TextView) note.findViewById(R.id.notification_title)).getText().toString());
		// A click on the play button of the applied notification view pauses the reading. The
		// screen then offers Play, the notification shows the play image, and the PCM count stops.
		note.findViewById(R.id.notification_play).performClick();
		host.waitForText("Play", 5000);
		host.waitFor(() -> zButtonShows(R.drawable.notification_play_button), 5000);
		zAssertSilent(pcm);
		// A second click resumes, and the screen label and the notification image both return to
		// their pause state.
		note.findViewById(R.id.notification_play).performClick();
		host.waitForText("Pause", 5000);
		host.waitFor(() -> zButtonShows(R.drawable.notification_pause_button), 5000);

		// an incoming call pauses, its end plays on
		final TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// The call state is set on the shadow TelephonyManager, then the broadcast is sent by hand
		// so the app's receiver reads the new state.
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		host.waitForText("Play", 5000);
		zAssertSilent(pcm);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		host.waitForText("Pause", 5000);
		zAssertSounds(pcm);

		// a section from the list, the last by the bar, then the next book of the channel
		host.tap("The goat jumped in. The fox climbed onto his back, then onto his horns, and out of the well.");
		host.waitForText("5 / 6", 5000);
		// Next moves to the last section. Once it is read, the player goes on to the channel's
		// next book, the Patient Crow.
		host.tap("Next");
		host.waitForText("6 / 6", 5000);
		host.waitForText("The Patient Crow", 30000);
		// The first history entry must be the Fables channel, with the Patient Crow as its last
		// item. Titles carry the numbered prefix the history stores.
		final ZChannelCollection.ZChannelHistory last = ZChannelCollection.zGetHistory()[0];
		assertEquals("1-Fables", last.getTitle());
		assertEquals("2-The Patient Crow", last.zGetLastItem().getTitle());

		// a book read to its end starts again from its first section
		host.tap("Back");
		zWaitFor("The Fox and the Well");
		host.tap("The Fox and the Well");
		zWaitFor("A fox ran across the field one summer morning, very pleased with himself.");
		// The finished book reopens at section 1 of 6, not at its last section.
		assertTrue(host.texts().contains("1 / 6"));
	}

	private View zNotification() {
		final NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Only the notification built from the player layout is used; any others are skipped.
			if (n.contentView != null && n.contentView.getLayoutId() == R.layout.z_notification_back_play) {
				// The RemoteViews are applied into a fresh FrameLayout so the test can read and
				// click the views the notification shows.
				return n.contentView.apply(host.app, new FrameLayout(host.app));
			}
		}
		throw new AssertionError("no player notification");
	}

	/** Whether the notification's play button shows the image. */
	private boolean zButtonShows(int image) {
		final ImageView button = (ImageView) zNotification().findViewById(R.id.notification_play);
		// Both drawables are cast to BitmapDrawable and compared pixel by pixel with
		// Bitmap.sameAs.
		return ((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(((BitmapDrawable) host.app.getDrawable(image)).getBitmap());
	}

	/**
	 * What is queued plays out (up to a second with the engines that hand on larger chunks), then
	 * nothing more comes.
	 */
	private void zAssertSilent(AtomicLong pcm) throws Exception {
		// The first 1.2 seconds let queued audio drain. Only the following second must add no
		// bytes.
		host.run(1200);
		final long before = pcm.get();
		host.run(1000);
		assertEquals(before, pcm.get());
	}

	private void zAssertSounds(final AtomicLong pcm) throws Exception {
		final long before = pcm.get();
		// Any new PCM byte within five seconds counts as sound.
		host.waitFor(() -> pcm.get() > before, 5000);
	}

	@Test
	public void aBookResumesAtItsBreakPoint() throws Exception {
		zOpenBook("Fables", "The Fox and the Well");
		host.waitForText("1 / 6", 20000);
		// Tapping the third section moves the break point there before the book is left.
		host.tap("He jumped in without looking. The water was cool, but the walls were high and smooth.");
		host.waitForText("3 / 6", 5000);
		host.tap("Back");
		// Back lands on the Fables list, recognised by its Patient Crow row.
		zWaitFor("The Patient Crow");
		host.tap("The Fox and the Well");
		// The book reopens at the section where it was left, not at section 1.
		zWaitFor("He jumped in without looking. The water was cool, but the walls were high and smooth.");
		assertTrue(host.texts().contains("3 / 6"));
	}

	@Test
	public void aPaidNextBookIsReadiedWithoutStoppingTheBookPlaying() throws Exception {
		// the book after the Lantern Keeper is the paid Tide Clock
		zOpenBook("Night tales", "The Lantern Keeper");
		host.waitForText("1 / 12", 20000);
		// The book reads for four seconds. No product screen must start, and the player must still
		// show, so readying the paid next book does not interrupt the current one.
		host.run(4000);
		assertNull(zStarted(ZActivityProduct.class));
		assertTrue(zShows("Next book"));
	}

	/** The screen of the given class the app started since last asked, or null. */
	private Intent zStarted(Class<?> cls) {
		// Each getNextStartedActivity call removes its intent from the queue. Intents that do not
		// match are discarded, so a later call sees only newer starts.
		for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void thePaidBookOpensTheProductsWhosePaymentStaysUnpaid() throws Exception {
		zOpenBook("Night tales", "The Tide Clock");
		// waitFor yields the supplier's non-null value, here the intent that would start the
		// product screen.
		final Intent product = host.waitFor(() -> zStarted(ZActivityProduct.class), 20000);
		// the book is left for the menu
		host.waitForText("Local books", 10000);

		final ActivityController<?> main = host.screen;
		// The product screen is built by hand from that intent. host.screen is swapped to it so
		// tap and texts act on it, and the main screen is put back afterwards.
		final ActivityController<ZActivityProduct> screen = Robolectric.buildActivity(ZActivityProduct.class, product).setup();
		host.screen = screen;
		host.waitForText("Monthly membership", 20000);
		// A row's title and subtitle are joined by a newline.
		assertTrue(host.texts().contains("Buy this one book\nYours to keep"));
		host.tap("Pay");
		// The payment service answers unpaid, so the screen reports the membership as not paid.
		assertTrue(host.texts().contains("Monthly membership is not paid: the payment service answered unpaid."));
		// The product activity was built outside the host, so it is paused, stopped and destroyed
		// here.
		screen.pause().stop().destroy();
		host.screen = main;
	}

	@Test
	public void theTitleAdPlaysBeforeTheBook() throws Exception {
		zOpenChannels();
		// Waits until the ad stored under key "1" has a local path, so the ad is on hand before
		// any book opens.
		host.waitFor(() -> zIO.zGetPathAdvertisement("1") != null, 30000);
		host.tap("Stories");
		zWaitFor("Fables");
		host.tap("Fables");
		zWaitFor("The Patient Crow");
		host.tap("The Patient Crow");
		// The ad's text shows first, then the book's first section.
		host.waitForText("Listen to a new story every day", 5000);
		host.waitForText("1 / 6", 20000);
	}

	/** The service's module of the given class in the state shown. */
	private <T extends ZModule> T zModule(Class<T> cls) throws Exception {
		// The service keeps its ZSystem in a private field, read by reflection. The module is then
		// looked up in the system's current state.
		final Field system = ZXReaderService_z6.class.getDeclaredField("mZSystem");
		system.setAccessible(true);
		return ((ZSystem) system.get(host.service.get())).zGetState().zGetModule(cls);
	}

	@Test
	public void theChannelsLeftAnswerSearchCallsWithNothing() throws Exception {
		zOpenChannels();
		// The proxy is taken while the cloud books are open and used after they are left.
		final ZRemoteCloudChannel channels = (ZRemoteCloudChannel) zModule(ZModuleCloudChannel.class).zGetProxyService();
		host.screen.get().onBackPressed();
		host.waitForText("Leave the cloud books?", 10000);
		host.tap("OK");
		host.waitForText("Local books", 10000);
		// After leaving, a search returns false, starts nothing, and leaves a null key and an
		// empty result.
		assertFalse(channels.zSearchChannel("lamps", 50));
		assertFalse(channels.zIsSearching());
		assertNull(channels.zGetSearchKeyString());
		assertEquals(0, channels.zGetSearchResult().zSize());
	}
}
