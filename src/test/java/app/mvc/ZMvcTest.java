package app.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mvc.annotation.At;
import app.mvc.annotation.Param;

/**
 * ZMvc routes a url to the method its @At paths make and fills the @Param arguments from the
 * query or the JSON given.
 */
@RunWith(RobolectricTestRunner.class)
public class ZMvcTest {

	@At({ "/book", "/b" })
	public static class Books {
		@At({ "/get", "/find" })
		public Map<String, Object> get(@Param("id") int id, @Param("name") String name, @Param("paid") Boolean paid) {
			final Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", id);
			m.put("name", name);
			m.put("paid", paid);
			return m;
		}

		@At("/all")
		public String all(JSONObject request, @Param("day") java.sql.Date day) {
			return request.length() + " " + day.getTime();
		}
	}

	private final ZMvc mvc = new ZMvc();

	@Test
	public void aUrlReachesItsActionWithTheQueryValues() throws Exception {
		mvc.zAddInterface(new Books());
		final JSONObject r = new JSONObject((String) mvc.zDoFilter("/book/get?id=3&name=Fox"));
		assertEquals(3, r.getInt("id"));
		assertEquals("Fox", r.getString("name"));
		// a boxed argument missing from the request is null (left out of the JSON)
		assertEquals(false, r.has("paid"));
	}

	@Test
	public void everyPrefixAndPathIsRoutedAndJsonFillsTheArguments() throws Exception {
		assertEquals(6, mvc.zAddInterface(new Books()));
		assertEquals(0, mvc.zAddInterface(new Books()));
		final JSONObject r = new JSONObject((String) mvc.zDoFilter("/b/find", new JSONObject("{\"id\":4,\"paid\":true}")));
		assertEquals(4, r.getInt("id"));
		assertEquals("", r.getString("name"));
		assertEquals(true, r.getBoolean("paid"));
		// a JSONObject argument without @Param takes the whole request
		assertEquals("1 86400000", mvc.zDoFilter("/book/all?day=86400000"));
		assertNull(mvc.zDoFilter("/book/none?id=1"));
	}
}
