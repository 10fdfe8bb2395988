/*
 * Builds a ZPlugSystem over an app in which ZAppHost has installed ZTestPlug's classes, then
 * checks its routing rules. These cover how a URL picks a class and method, how query and map
 * parameters are converted, when an answer is defined, and how package changes are noticed. They
 * also cover how model URLs, views and controllers behave when calls pass as byte arrays. setUp
 * keeps the package's live PackageInfo so a test can change its update time and meta-data;
 * tearDown closes the system after each test.
 */
package com.zz.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.evsalio.activity.z6.ZAppHost;
import com.home.ui.ZPlugTags;
import com.zz.plug.model.ZManagerModelController;
import com.zz.plug.model.ZManagerModelView;
import com.zz.plug.model.ZPlugModelInvoke;
import com.zz.plug.model.ZPlugModelUrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zz.ZOption;

/**
 * The rules of the plug-in system, with the example plug-in ZTestPlug installed in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ZPlugSystemTest {

	/**
	 * The shadow package manager's own mutable instance, so edits to it are what isHasPlugUpdate
	 * reads.
	 */
	private PackageInfo pi;
	private ZPlugSystem plugSystem;

	@Before
	public void setUp() {
		ZTestPlug.log.clear();
		final Application app = new ZAppHost().plug(ZTestPlug.CLASSES).app;
		pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		plugSystem = new ZPlugSystem(app);
	}

	@After
	public void tearDown() {
		plugSystem.zClose();
	}

	/**
	 * A mutable HashMap, since callers add further entries.
	 */
	private static Map<String, Object> map(String key, Object value) {
		final Map<String, Object> r = new HashMap<String, Object>();
		r.put(key, value);
		return r;
	}

	@Test
	public void atFillsParamsFromQueryAndMapAndReturnsRaw() {
		// The query gives a=2 and b=1, the map b=5. The result 7 = 2 + 5 shows that the map's
		// value wins over the query's (2 + 1 would be 3).
		assertEquals(7, plugSystem.at("/ZTestPlug/add?a=2&b=1", map("b", "5")).get());
	}

	@Test
	public void okJsonReturnsJsonText() {
		// The JSON keeps the insertion order of echo's LinkedHashMap, name then n, and writes n as
		// a number.
		assertEquals("{\"name\":\"zz\",\"n\":3}", plugSystem.at("/ZTestPlug/echo?name=zz&n=3").get());
	}

	@Test
	public void aUrlIsTheClassAtThenTheMethodAtWholly() {
		// Defined only for a known class segment followed by exactly one method segment. Extra
		// segments, a missing or unknown class, an unknown method and a null URL all give an empty
		// result.
		assertTrue(plugSystem.at("/ZPlugUser/ttsSplit?resId=1").isDefined());
		assertFalse(plugSystem.at("/ZTestPlug/nothing?a=1").isDefined());
		assertFalse(plugSystem.at("/Other/add?a=1&b=2").isDefined());
		assertFalse(plugSystem.at("/add?a=1&b=2").isDefined());
		assertFalse(plugSystem.at("/ZTestPlug/add/more?a=1&b=2").isDefined());
		assertFalse(plugSystem.at("/ZTestPlug").isDefined());
		assertFalse(plugSystem.at(null).isDefined());
	}

	@Test
	public void paramsAreConvertedToTheTypeTaken() {
		// a as a Long and b as a String both convert, to int and Integer: 3 + 4 = 7.
		final Map<String, Object> numbers = map("a", 3L);
		numbers.put("b", "4");
		assertEquals(7, plugSystem.at("/ZTestPlug/add", numbers).get());
		// a primitive without a value, or with one that does not convert, takes 0
		assertEquals("{\"name\":\"zz\",\"n\":0}", plugSystem.at("/ZTestPlug/echo?name=zz").get());
		// The unparsable x leaves n at 0, the same as no n at all.
		assertEquals("{\"name\":\"zz\",\"n\":0}", plugSystem.at("/ZTestPlug/echo?name=zz&n=x").get());
		// a boxed one takes null, here failing the method: nothing is answered
		assertFalse(plugSystem.at("/ZTestPlug/add?a=2").isDefined());
		// a value of the type taken is handed on as it is
		assertTrue(plugSystem.at("/ZPlugHomeView/history?resId=r", map("args", map("title", "T"))).isDefined());
		// The args map reached history as given, so its title T shows in the log.
		assertTrue(ZTestPlug.log.contains("history r T"));
	}

	@Test
	public void aChangedPlugInPackageIsTold() {
		assertFalse(plugSystem.isHasPlugUpdate());
		// Any change of lastUpdateTime from the value seen at construction counts as an update,
		// and so does losing the meta-data.
		pi.lastUpdateTime++;
		assertTrue(plugSystem.isHasPlugUpdate());
		pi.lastUpdateTime--;
		pi.applicationInfo.metaData = null;
		assertTrue(plugSystem.isHasPlugUpdate());
	}

	@Test
	public void modelUrlsAreEqualByValueAlsoAcrossTheProxy() throws Exception {
		// A null path equals an empty one: these URLs compare and hash the same, while a different
		// param, controller or path does not.
		final ZPlugModelUrl u = new ZPlugModelUrl(null, "c", map("a", 1));
		assertEquals(new ZPlugModelUrl("", "c", map("a", 1)), u);
		assertEquals(new ZPlugModelUrl("", "c", map("a", 1)).hashCode(), u.hashCode());
		assertNotEquals(new ZPlugModelUrl("", "c", map("a", 2)), u);
		assertNotEquals(new ZPlugModelUrl("", "d", map("a", 1)), u);
		assertNotEquals(new ZPlugModelUrl("/m", "c", map("a", 1)), u);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Serializing and reading back yields an equal URL, which lets a URL cross the proxy.
		new ObjectOutputStream(bytes).writeObject(u);
		assertEquals(u, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
	}

	@Test
	public void aModelViewCallsItsControllerAcrossTheProxy() throws Exception {
		// The controller side; its UI event does nothing here.
		final ZManagerModelController controller = new ZManagerModelController(ZPlugTags.TAG_APP, plugSystem,
				new ZManagerModelController.ZEvent() {
					@Override
					public void zUpdateUI() {
					}
				});
		final View[] shown = new View[1];
		// The view hands each invoke, as bytes, straight to the controller, in place of the proxy
		// that carries them in the app.
		final ZManagerModelView view = new ZManagerModelView(ZPlugTags.TAG_APP, plugSystem, new ZManagerModelView.ZEvent() {
			@Override
			public void zOnNewPlugView(final View v) {
				shown[0] = v;
			}

			@Override
			public ZOption<byte[]> zInvokeFromController(final byte[] invoke) {
				return controller.zManagerModelInterface(invoke);
			}
		});
		// Requests the model. Only after zUpdateUI is the Screen shown, its text fetched from the
		// controller's zTitle over the invoke path.
		view.zOnPlugModelRequest("/ZTestPlug/model");
		view.zUpdateUI();
		assertEquals("Example plug-in", ((TextView) shown[0]).getText().toString());
		// The controller keeps the requested path, with no controller name and empty params.
		assertEquals(new ZPlugModelUrl("/ZTestPlug/model", null, Collections.<String, Object>emptyMap()), controller.zPlugModelUrl());

		// a call the controller fails is answered, with null; one naming no known class is not answered
		final ZOption<byte[]> failed = controller.zManagerModelInterface(new ZPlugModelInvoke(ZTestPlug.ZIPlayer.class.getName(),
				"zTitle", new Class<?>[] { String.class }, new Object[] { "x" }).asBytes());
		// zTitle takes no arguments, so an invoke passing a String fails in the controller; the
		// answer is still defined, but null.
		assertTrue(failed.isDefined());
		assertNull(failed.get());
		// An interface class that cannot be found gives an empty option instead.
		assertFalse(controller.zManagerModelInterface(new ZPlugModelInvoke("com.zz.plug.ZNoSuch", "zTitle",
				new Class<?>[0], new Object[0]).asBytes()).isDefined());

		// Finishing the view passes null to zOnNewPlugView, clears the controller's URL and
		// destroys the model, which logs model destroy.
		view.zFinishView();
		assertNull(shown[0]);
		assertNull(controller.zPlugModelUrl());
		assertTrue(ZTestPlug.log.contains("model destroy"));
		controller.zClose();
	}
}
