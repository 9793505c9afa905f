package com.evtalix.h5qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import standin.GameServer;

/** OpenWindow and OpenLifeWindow: the in-app browser and the game windows. */
public class WindowsTest extends AppHarness {

	@Before
	public void localGame() {
		// Both files go in root "local" under section "fish", so /res/local/section.txt lists only
		// fish; lifeWindow's url points at this root.
		server.put("local", "index.html", "fish", "<html>fish game</html>");
		server.put("local", "img/fish.txt", "fish", "fish sprites");
	}

	@Test
	public void openWindowBrowsesInsideWithTheReferer() throws Exception {
		MainWebView main = startMain();
		JSONObject extra = new JSONObject();
		extra.put("referer", "https://pay.example.com/");
		event(main, "OpenWindow", "https://pay.example.com/order?id=1", extra);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(InsideWebView.class.getName(), intent.getComponent().getClassName());

		InsideWebView inside = Robolectric.buildActivity(InsideWebView.class, intent).setup().get();
		WebView page = inside.findViewById(id(inside, "insidewebview"));
		assertEquals("https://pay.example.com/order?id=1", url(page));
		// The referer given in the event's extra data is sent as a Referer header with the first
		// load, not only kept on the intent.
		assertEquals("https://pay.example.com/", web(page).getLastAdditionalHttpHeaders().get("Referer"));
		List<String> alert = new ArrayList<>();
		// The alert is answered by confirming its result and returning true, so no dialog waits
		// for the user.
		assertTrue(page.getWebChromeClient().onJsAlert(page, "https://pay.example.com/", "paid", new JsResult() {
			public void cancel() { alert.add("cancel"); }
			public void confirm() { alert.add("confirm"); }
		}));
		assertEquals(List.of("confirm"), alert);

		// An http(s) link is loaded in the same view and reported as handled.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "https://pay.example.com/next"));
		assertEquals("https://pay.example.com/next", url(page));
		// A non-web scheme is not loaded; it is started as an intent whose data is the link
		// itself.
		page.getWebViewClient().shouldOverrideUrlLoading(page, "weixin://dl/business/?t=1");
		assertEquals("weixin://dl/business/?t=1", shadowOf(inside).getNextStartedActivity().getDataString());
		String alipays = "alipays://platformapi/startapp?appId=20000067";
		// Here the app scheme is carried URL-encoded in the "scheme" query parameter; it is
		// decoded and started as a browsable intent with no component, so the system picks the
		// app.
		page.getWebViewClient().shouldOverrideUrlLoading(page, "https://pay.example.com/go?scheme=" + URLEncoder.encode(alipays, "UTF-8"));
		Intent app = shadowOf(inside).getNextStartedActivity();
		assertEquals(alipays, app.getDataString());
		assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(app.getComponent());

		Toolbar toolbar = inside.findViewById(id(inside, "toolbar"));
		// The toolbar's image button, its navigation button, is clicked, and that finishes the
		// browser.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
		}
		assertTrue(inside.isFinishing());
	}

	@Test
	public void aLocalGameIsDownloadedPlayedAndClosedWithItsCode() {
		MainWebView main = startMain();
		// Game "fish/v2" gives path "games/fish", since lifeWindow keeps only the part before the
		// slash.
		event(main, "OpenLifeWindow", lifeWindow("local", "fish/v2", "h"));
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(998, opened.requestCode);
		event(main, "OpenLifeWindow", lifeWindow("local", "fish/v2", "h"));
		// A second OpenLifeWindow while the first window is still open starts nothing.
		assertNull("ignored while one is open", shadowOf(main).getNextStartedActivityForResult());

		LocalGameWebView local = openLocal(opened.intent);
		// The game page is index.html under gamePath, with params "room=3" appended as the
		// fragment "#room=3".
		assertEquals("file://" + local.gamePath + "index.html#room=3", url(local.webView));
		assertEquals("fish sprites", StartUpdateTest.read(local.gamePath + "img/fish.txt"));
		assertTrue(texts.contains(text(local, "load_success") + "...(100%)"));

		View button = local.findViewById(local.getResId("button", "id"));
		// A down at time 0 and an up at time 10 on the same spot make a tap on the close button.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		assertClosedWith(main, local, opened.intent, "GP-7");

		// opened again, the game's files are checked, not downloaded
		server.requested.clear();
		local = openLocal(opened.intent);
		assertEquals("file://" + local.gamePath + "index.html#room=3", url(local.webView));
		// The reopened game asks only for the list, version and section files; the game files
		// themselves are not requested again.
		for (String path : new ArrayList<>(server.requested)) assertTrue(path, path.matches(".*/(filelist.tdf|files.txt.ver|section.txt)"));
	}

	@Test
	public void aFailedGameDownloadIsRetried() {
		// While the sprite file answers 500, the download fails; clearing `broken` further down
		// lets the retry finish.
		server.broken.add("/res/local/img/fish.txt");
		MainWebView main = startMain();
		event(main, "OpenLifeWindow", lifeWindow("local", "fish", "h"));
		LocalGameWebView local = record(Robolectric.buildActivity(LocalGameWebView.class, shadowOf(main).getNextStartedActivity()).setup().get());
		// The download only starts once the loading page reports it has finished, so the callback
		// is made by hand.
		local.loadingWebView.getWebViewClient().onPageFinished(local.loadingWebView, url(local.loadingWebView));
		waitFor("load_fail", () -> texts.contains(text(local, "load_fail") + "..."));
		server.broken.clear();
		waitFor("the game page", () -> url(local.webView) != null);
	}

	@Test
	public void aGameTheListDoesNotHoldIsNotFoundAndBackCloses() {
		MainWebView main = startMain();
		// "crab" is in no section of the "local" root, and dir "v" picks the portrait loading
		// page.
		event(main, "OpenLifeWindow", lifeWindow("local", "crab", "v"));
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		LocalGameWebView local = record(Robolectric.buildActivity(LocalGameWebView.class, opened.intent).setup().get());
		assertEquals("file:///android_asset/release/loading_v.html", url(local.loadingWebView));
		local.loadingWebView.getWebViewClient().onPageFinished(local.loadingWebView, url(local.loadingWebView));
		waitFor("not found", () -> texts.contains("crab files not found"));
		local.onBackPressed();
		assertClosedWith(main, local, opened.intent, "GP-7");
	}

	@Test
	public void anotherModeOpensTheLiveViewWhichBackCloses() {
		MainWebView main = startMain();
		// Any mode other than "local" opens the live view on the given url instead of downloading
		// a game.
		JSONObject data = lifeWindow("live", "fish", "h");
		data.put("url", "https://live.example.com/room/1");
		event(main, "OpenLifeWindow", data);
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LiveVideoWebView.class.getName(), opened.intent.getComponent().getClassName());
		LiveVideoWebView live = Robolectric.buildActivity(LiveVideoWebView.class, opened.intent).setup().get();
		// The live view's web page is the first child of the content view.
		WebView page = (WebView) ((ViewGroup) live.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://live.example.com/room/1", url(page));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, live.getRequestedOrientation());
		live.onBackPressed();
		assertClosedWith(main, live, opened.intent, "GP-7");
	}

	/**
	 * Builds the OpenLifeWindow data: "dir" (h or v) picks the loading page, and "gp_code" is what
	 * the window hands back on closing.
	 */
	private static JSONObject lifeWindow(String mode, String game, String dir) {
		JSONObject data = new JSONObject();
		data.put("mode", mode);
		data.put("game", game);
		data.put("url", GameServer.BASE + "/res/local/");
		data.put("path", "games/" + game.split("/")[0]);
		data.put("dir", dir);
		data.put("gp_code", "GP-7");
		data.put("params", "room=3");
		return data;
	}

	/** Opens the game window and, when its loading page has loaded, waits for the game page. */
	private LocalGameWebView openLocal(Intent intent) {
		LocalGameWebView local = record(Robolectric.buildActivity(LocalGameWebView.class, intent).setup().get());
		// Holds only for callers that pass dir "h".
		assertEquals("file:///android_asset/release/loading_h.html", url(local.loadingWebView));
		// no page runs here: the web engine's callback is made as it would make it
		local.loadingWebView.getWebViewClient().onPageFinished(local.loadingWebView, url(local.loadingWebView));
		waitFor("the game page", () -> url(local.webView) != null);
		return local;
	}

	/** The window finished with 999 and the gp_code, and the page is told so when the result comes back. */
	private static void assertClosedWith(MainWebView main, android.app.Activity window, Intent opened, String gpCode) {
		assertTrue(window.isFinishing());
		assertEquals(999, shadowOf(window).getResultCode());
		// The window's result is delivered to the main activity by hand, and idle() runs whatever
		// that posts. The page's last call must then be onLifeWindowClosed with the gp_code, and
		// bOpenWebView must be cleared.
		shadowOf(main).receiveResult(opened, 999, shadowOf(window).getResultIntent());
		idle();
		assertEquals("onLifeWindowClosed", lastFunction(main).getString("name"));
		assertEquals(gpCode, lastFunction(main).getString("args"));
		assertTrue(!main.bOpenWebView);
	}

	/**
	 * Looks up a view id by its name; getIdentifier answers 0 when no such id exists.
	 */
	private static int id(android.app.Activity activity, String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}
}
