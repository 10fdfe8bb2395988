/*
 * Defines the example plug-in: a top-level plug-in class with routed methods and home manager
 * hooks, a model pairing a service-side Controller with a UI-side Screen, and two nested route
 * classes. @At annotations choose the routes, @Param the parameters and @Ok the form of the
 * answer. Every hook and button writes a line to the static log through note, and the tests read
 * it to see what the app handed the plug-in. OnHomeManagerStart must come before
 * OnHomeManagerClose, which uses the models it creates.
 */
package com.zz.plug;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravono.ZLog;
import com.evsalio.common.module.ZRemoteInitForPlug;
import com.evsalio.foreground.ZUISystem;
import com.home.ui.ZPlugTags;
import com.home.ui.ZProxyHomeManager;
import com.zz.plug.model.ZManagerModelView;
import com.zz.plug.model.ZModelServiceRemoteView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import zz.ZCase2;
import zz.ZOption;
import zz.plug.ZIPlug;
import zz.plug.ZPlugApp;
import zz.plug.ZPlugContext;
import zz.plug.annotation.At;
import zz.plug.annotation.Ok;
import zz.plug.annotation.Param;
import zz.plug.module.ZPlugModel;
import zz.plug.module.ZPlugModelController;
import zz.plug.module.ZPlugModelView;
import zz.tts.ZTtsAudioSection;
import zz.tts.ZTtsSplit;

/**
 * The example plug-in. A package installs it by naming its classes in its manifest's meta-data
 * "zz.plug" (README "Plug-ins"), the value of {@link #CLASSES}; the tests, and ZAppStart with
 * -Dzapp.plug, put them in the app's own meta-data.
 * <p>
 * It answers /ZTestPlug/add, /ZTestPlug/echo and /ZTestPlug/model, and the app's own routes
 * /ZPlugUser/ttsSplit and /ZPlugHomeView/history. In ZHomeActivity it sets itself as the home
 * manager and opens its model there: the view shows what it asks of its controller, and the
 * controller, in the service, goes to the foreground with a notification. What it is handed and
 * what its buttons do goes to {@link #log}.
 */
@At
public class ZTestPlug extends ZPlugApp implements ZProxyHomeManager.ZIProxyHomeManager {

	/**
	 * Comma-separated binary class names; nested classes need the $ form to be loadable by name.
	 */
	public static final String CLASSES = "com.zz.plug.ZTestPlug,com.zz.plug.ZTestPlug$ZPlugUser,com.zz.plug.ZTestPlug$ZPlugHomeView";
	/**
	 * Shared across tests and cleared in their setUp. It is a synchronized list because notes can
	 * come from threads other than the test's.
	 */
	public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private ZManagerModelView models;

	/**
	 * Also logged (ZLog), seen with -Drobolectric.logging=stdout.
	 */
	static void note(final String entry) {
		log.add(entry);
		ZLog.info("plug-in: " + entry);
	}

	@Override
	public void onLoad(final ZPlugContext context) {
		// Names the host that loaded it, such as ZXReaderService_z6 or ZActivityMainMenu_z6, as
		// ZPlugAppTest expects.
		note("load in " + context.hostContext().getClass().getSimpleName());
		// Only a host that can take a home manager gets this plug-in as one; other hosts just load
		// it.
		if (context.hostContext() instanceof ZProxyHomeManager.ZIProxyHomeManagerHost) {
			((ZProxyHomeManager.ZIProxyHomeManagerHost) context.hostContext()).setHomeManager(this);
		}
	}

	@Override
	public void onDestroy() {
		note("destroy");
	}

	/**
	 * RAW hands back the int itself. Because b is boxed, a missing b arrives as null and a + b
	 * throws on unboxing, so the route gives no answer.
	 */
	@At("/add")
	@Ok(Ok.RAW)
	public int add(@Param("a") final int a, @Param("b") final Integer b) {
		return a + b;
	}

	/**
	 * With no path given, the method name makes the route /ZTestPlug/echo. JSON turns the map into
	 * text, and the primitive n takes 0 when absent or unparsable.
	 */
	@At
	@Ok(Ok.JSON)
	public Map<String, Object> echo(@Param("name") final String name, @Param("n") final long n) {
		final Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("name", name);
		r.put("n", n);
		return r;
	}

	@At
	public ZPlugModel model() {
		// Each call builds a fresh model.
		return getModel();
	}

	@Override
	public String getLabel() {
		return "Example plug-in";
	}

	@Override
	public Drawable getIcon() {
		return null;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public ZPlugModel getModel() {
		return new Model();
	}

	@Override
	public void OnHomeManagerStart(final ZUISystem uiSystem, final ViewGroup viewGroup) {
		// The view's invokes reach the service through the proxy's ZRemoteInitForPlug, tagged
		// TAG_APP, where the model's controller answers them.
		models = new ZManagerModelView(ZPlugTags.TAG_APP, uiSystem.zGetPlugSystem(), new ZManagerModelView.ZEvent() {
			@Override
			public void zOnNewPlugView(final View view) {
				// Each new view replaces whatever the group held, and a null view just empties it.
				viewGroup.removeAllViews();
				if (view != null) {
					viewGroup.addView(view);
				}
			}

			@Override
			public ZOption<byte[]> zInvokeFromController(final byte[] invoke) {
				return uiSystem.zGetProxy().zLookup(ZRemoteInitForPlug.class).zManagerModelInterface(ZPlugTags.TAG_APP, invoke);
			}
		});
		// The view is built only at zUpdateUI, so this call shows the Screen right away.
		models.zOnPlugModelRequest("/ZTestPlug/model");
		models.zUpdateUI();
	}

	@Override
	public void OnHomeManagerClose() {
		// Finishing first tears down the model and its controller; only then is the manager
		// closed.
		models.zFinishView();
		models.zClose();
	}

	/**
	 * What the model's view asks of its controller.
	 */
	public interface ZIPlayer {
		String zTitle();
	}

	public static class Model extends ZPlugModel {
		@Override
		public ZCase2<Class<? extends ZPlugModelController>, Class<? extends ZPlugModelView>> zGetModelClass() {
			// Pairs the service-side Controller with the UI-side Screen.
			return new ZCase2<Class<? extends ZPlugModelController>, Class<? extends ZPlugModelView>>(Controller.class, Screen.class);
		}
	}

	public static class Controller extends ZPlugModelController implements ZIPlayer {

		@Override
		public void zOnStart(final ZPlugContext context, final Map<String, Object> params) {
			// Enters the foreground before the notification args are set; the app test sees the
			// title and buttons set here.
			zSetForeground(true);
			final Map<String, Object> args = new HashMap<String, Object>();
			args.put(ZModelServiceRemoteView.TEXT_TITLE, zTitle());
			// Each button callback only logs its name, which the app test waits for.
			args.put(ZModelServiceRemoteView.CALLBACK_PLAY, button("play"));
			args.put(ZModelServiceRemoteView.CALLBACK_PAUSE, button("pause"));
			args.put(ZModelServiceRemoteView.CALLBACK_CLOSE, button("close"));
			zSetNotificationArgs(args);
		}

		@Override
		public void zOnDestroy() {
			// Leaves the foreground entered in zOnStart before logging.
			zSetForeground(false);
			note("model destroy");
		}

		@Override
		public String zTitle() {
			return "Example plug-in";
		}

		private static Callable<Object> button(final String name) {
			return new Callable<Object>() {
				@Override
				public Object call() {
					note(name);
					return null;
				}
			};
		}
	}

	public static class Screen extends ZPlugModelView {
		private TextView text;

		@Override
		public void zOnStart(final ZPlugContext context, final Map<String, Object> params) {
			text = new TextView(context.hostContext());
			// zGetInterface reaches the Controller's ZIPlayer over the invoke path, so the title
			// comes from the controller side.
			text.setText(zGetInterface(ZIPlayer.class).zTitle());
		}

		@Override
		public View zView() {
			return text;
		}

		@Override
		public void zOnDestroy() {
		}

		@Override
		public void zOnUpdateUI() {
		}
	}

	@At
	public static class ZPlugUser implements ZIPlug {
		@Override
		public void onLoad(final ZPlugContext context) {
		}

		@Override
		public void onDestroy() {
		}

		@At
		public ZTtsSplit ttsSplit(@Param("resId") final String resId) {
			// Logs the resource id, 2-1-1 in the app test, before handing back a splitter.
			note("ttsSplit " + resId);
			return new ZTtsSplit() {
				@Override
				public Object[] zSplit(final String text) {
					note("split " + text);
					// Logs each text, then leaves the splitting itself to ZTtsAudioSection.
					return ZTtsAudioSection.zSplit(text);
				}

				@Override
				public void zRelease() {
				}
			};
		}
	}

	@At
	public static class ZPlugHomeView implements ZIPlug {
		@Override
		public void onLoad(final ZPlugContext context) {
		}

		@Override
		public void onDestroy() {
		}

		@At
		public void history(@Param("resId") final String resId, @Param("args") final Map<String, Object> args) {
			// args comes in as the map the caller passed; its title is logged after the id, for
			// example history r T.
			note("history " + resId + " " + args.get("title"));
		}
	}
}
