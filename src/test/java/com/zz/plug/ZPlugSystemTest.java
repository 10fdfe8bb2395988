package com.zz.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZPlugSystemTest {

	private ZPlugSystem plugSystem;

	@Before
	public void setUp() {
		final Application app = RuntimeEnvironment.getApplication();
		final PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		pi.applicationInfo.metaData = new Bundle();
		pi.applicationInfo.metaData.putString("zz.plug", ZTestPlug.class.getName());
		plugSystem = new ZPlugSystem(app);
	}

	@After
	public void tearDown() {
		plugSystem.zClose();
	}

	@Test
	public void atFillsParamsFromQueryAndMapAndReturnsRaw() {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("b", "5");
		assertEquals(7, plugSystem.at("/ZTestPlug/add?a=2", map).get());
	}

	@Test
	public void okJsonReturnsJsonText() {
		assertEquals("{\"name\":\"zz\",\"n\":3}", plugSystem.at("/ZTestPlug/echo?name=zz&n=3").get());
	}

	@Test
	public void unknownUrlGivesNone() {
		assertFalse(plugSystem.at("/ZTestPlug/nothing?a=1").isDefined());
		assertFalse(plugSystem.at("/Other/add?a=1&b=2").isDefined());
	}
}
