package com.zz.plug;

import java.util.LinkedHashMap;
import java.util.Map;

import zz.plug.ZIPlug;
import zz.plug.ZPlugContext;
import zz.plug.annotation.At;
import zz.plug.annotation.Ok;
import zz.plug.annotation.Param;

/**
 * A plug-in for ZPlugSystemTest, named in the app's meta-data "zz.plug" by the test.
 */
@At
public class ZTestPlug implements ZIPlug {

	@Override
	public void onLoad(final ZPlugContext context) {
	}

	@Override
	public void onDestroy() {
	}

	@At("/add")
	@Ok(Ok.RAW)
	public int add(@Param("a") final int a, @Param("b") final Integer b) {
		return a + b;
	}

	@At
	@Ok(Ok.JSON)
	public Map<String, Object> echo(@Param("name") final String name, @Param("n") final long n) {
		final Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("name", name);
		r.put("n", n);
		return r;
	}
}
