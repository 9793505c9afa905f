package com.evtalix.h5qp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.GameServer;

/** Runs the app as the device does against the stand-in game server, and speaks for the game page. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected GameServer server;
	/** Every loading text the screen showed, in order. */
	protected final List<String> texts = new ArrayList<>();
	/** The controller of the last MainWebView launched. */
	protected ActivityController<MainWebView> controller;
	private int nextCallbackId = 1;

	@Before
	public void startServer() throws Exception {
		Field instance = BaseApp.class.getDeclaredField("mBaseApp");
		instance.setAccessible(true);
		instance.set(null, null);
		server = new GameServer();
		server.put(GameServer.LOBBY, "index.html", "", "<html>lobby 2</html>");
		server.put(GameServer.LOBBY, "js/lobby.js", "", "var lobby = 2;");
		server.put(GameServer.LOBBY, "games/fish/index.html", "fish", "<html>fish</html>");
		server.put(GameServer.LOBBY, "games/fish/fish.js", "fish", "var fish = 1;");
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Launches MainWebView, recording its loading texts; the flow goes on as the looper is driven. */
	protected MainWebView launch() {
		controller = Robolectric.buildActivity(MainWebView.class).create();
		MainWebView main = record(controller.get());
		controller.start().postCreate(null).resume().visible();
		return main;
	}

	/** Records into texts every loading text that the activity's screen shows. */
	protected <T extends BaseWebViewActivity> T record(T activity) {
		TextView text = activity.findViewById(activity.getResId("loading_txt", "id"));
		text.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		return activity;
	}

	/** Launches MainWebView and waits until its game web view has loaded the game page. */
	protected MainWebView startMain() {
		MainWebView main = launch();
		waitFor("the game page", () -> main.webView != null && url(main.webView) != null);
		return main;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean()) return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	protected static ShadowWebView web(WebView x5) {
		return shadowOf((android.webkit.WebView) x5.getView());
	}

	protected static String url(WebView x5) {
		return web(x5).getLastLoadedUrl();
	}

	protected static String lastJs(BaseWebViewActivity activity) {
		String js = web(activity.webView).getLastEvaluatedJavascript();
		return js == null ? "" : js;
	}

	protected String text(BaseWebViewActivity activity, String name) {
		return activity.getResString(name);
	}

	/** The callbackId that the next event will use. */
	protected int nextId() {
		return nextCallbackId;
	}

	/** The game page calls gbxBridge.startEvent; returns the callbackId it used. */
	protected int event(BaseWebViewActivity activity, String name, Object... args) {
		int id = nextCallbackId++;
		JSONObject request = new JSONObject();
		request.put("name", name);
		request.put("callbackId", id);
		request.put("args", args);
		try {
			Object bridge = web(activity.webView).getJavascriptInterface("gbxBridge");
			Method startEvent = bridge.getClass().getMethod("startEvent", String.class);
			startEvent.setAccessible(true);
			startEvent.invoke(bridge, request.toJSONString());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		idle();
		return id;
	}

	/** Calls a bridge function and waits for its answer: {data, code, msg}. */
	protected JSONObject call(BaseWebViewActivity activity, String name, Object... args) {
		int id = event(activity, name, args);
		String prefix = "javascript:gbxBridge.sendCallback(" + id + ",'";
		waitFor("the answer to " + name, () -> lastJs(activity).startsWith(prefix));
		return JSON.parseObject(unescape(lastJs(activity).substring(prefix.length(), lastJs(activity).length() - 2)));
	}

	/** The last event the app sent the page through gbxBridge.callFunction: {name, args}. */
	protected static JSONObject lastFunction(BaseWebViewActivity activity) {
		String prefix = "javascript:gbxBridge.callFunction('";
		String js = lastJs(activity);
		return js.startsWith(prefix) ? JSON.parseObject(unescape(js.substring(prefix.length(), js.length() - 2))) : new JSONObject();
	}

	private static String unescape(String s) {
		return s.replace("\\'", "'").replace("\\n", "\n").replace("\\r", "\r").replace("\\\\", "\\");
	}
}
