/*
 * Drives the game page's bridge through a launched MainWebView. Each test waits for the game page
 * with startMain, then sends bridge events or calls through the harness and checks the answer, a
 * toast, a started intent or the last JavaScript the app evaluated. Only the last evaluated script
 * is visible, so a test that expects several page events polls it and collects each one as it
 * appears. Device state such as ANDROID_ID, permissions, installed activities and process
 * importance is set through Robolectric shadows before the step that reads it.
 */
package com.evtalix.h5qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The game page's bridge: BaseApp's functions. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeTest extends AppHarness {

	@Test
	public void gameReadyShowsTheGameView() {
		MainWebView main = startMain();
		// The game page is loaded from a file URL, so the test checks that such pages cannot reach
		// other origins.
		assertFalse("file pages reach no other origin", ((android.webkit.WebView) main.webView.getView()).getSettings().getAllowUniversalAccessFromFileURLs());
		// The web view stays hidden after loading until the page sends gameReady.
		assertEquals(View.INVISIBLE, main.webView.getVisibility());
		event(main, "gameReady");
		assertEquals(View.VISIBLE, main.webView.getVisibility());
	}

	@Test
	public void queriesAnswerFromTheConfigAndThePackage() {
		MainWebView main = startMain();
		// Each answer is {data, code, msg}; these expected values are the ones the server config
		// and the app's package give in this setup.
		assertEquals(5, call(main, "getVersion").getIntValue("data"));
		assertEquals("android", call(main, "getDeviceType").getString("data"));
		assertEquals("wx", call(main, "getSupportedLoginType").getString("data"));
		assertEquals("wx,alipay", call(main, "getSupportedPayType").getString("data"));
		assertEquals("wx", call(main, "getSupportedShareType").getString("data"));
		assertTrue(call(main, "getParticleDownloadEnabled").getBooleanValue("data"));
		// Before any game download the fish entry is 0; the download test below expects it to
		// become 1.
		assertEquals("{\"fish\":0}", call(main, "getDownloadGameConfig").getJSONObject("data").toJSONString());
		assertEquals("", call(main, "getSDK").getString("data"));
		assertEquals(1001, call(main, "getAgentId").getIntValue("data"));
		assertEquals(1000, call(main, "getSuperAgentId").getIntValue("data"));
		assertEquals("127.0.0.1", call(main, "getDomain").getString("data"));
		assertEquals("standin", call(main, "getMark").getString("data"));
		assertEquals("lobby", call(main, "getAppConfig").getJSONObject("data").getString("gameName"));
		assertEquals("1.1.2", call(main, "getAppVer").getString("data"));
		JSONObject bundle = call(main, "getBundleAndAppname").getJSONObject("data");
		assertEquals("com.galtanix.fish", bundle.getString("bundleid"));
		assertEquals("捕鱼", bundle.getString("appname"));
		assertEquals(0, call(main, "getSafeInset").getJSONObject("data").getIntValue("safeInsetLeft"));
		// A name the bridge does not know still gets an answer, with code -1 and the
		// function_not_found text as msg.
		JSONObject unknown = call(main, "noSuchFunction");
		assertEquals(-1, unknown.getIntValue("code"));
		assertEquals(text(main, "function_not_found"), unknown.getString("msg"));
	}

	@Test
	public void deviceInfoCarriesTheIdsAndLeavesImeiOutWithoutThePermission() {
		// ANDROID_ID is written before launch so that the device info the app builds already
		// carries it.
		Settings.Secure.putString(appContext().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		MainWebView main = startMain();
		// The OAID is filled in later than start-up, so the test waits for it before comparing it
		// with the answer.
		waitFor("the OAID", () -> !main.oaid.isEmpty());
		JSONObject info = call(main, "getDeviceInfo").getJSONObject("data");
		assertEquals("a1b2c3", info.getString("android_id"));
		assertEquals(main.oaid, info.getString("oaid"));
		// The app is granted no phone permission here, so both IMEI fields are expected to be
		// empty strings.
		assertEquals("", info.getString("imei"));
		assertEquals("", info.getString("imei2"));
		assertFalse(info.getString("ua").isEmpty());
		// Only the key is checked; the mac value itself is not compared.
		assertTrue(info.containsKey("mac"));
	}

	@Test
	public void exitAndTheBackKeyAskForASecondPress() {
		MainWebView main = startMain();
		// The toast is the resource text followed by a full-width exclamation mark.
		String again = text(main, "again_touch_quit") + "！";
		event(main, "exit");
		assertEquals(again, ShadowToast.getTextOfLatestToast());
		// bExit is set by the first press and cleared after the wait; waiting here makes the back
		// key below count as a new first press, so it shows the toast again and does not quit.
		waitFor("the 2 s to pass", () -> !main.bExit);
		// Clearing the toast makes the next assertion see only the toast from the back key, not
		// the one left by the exit event.
		ShadowToast.reset();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(again, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void vibratingAlertVibrates() {
		MainWebView main = startMain();
		event(main, "vibratingAlert");
		assertTrue(shadowOf(main.vibrator).isVibrating());
		assertEquals(500, shadowOf(main.vibrator).getMilliseconds());
	}

	@Test
	public void theClipboardKeepsWhatThePageSets() {
		MainWebView main = startMain();
		// With nothing set, GetClipboard answers code 2 and the no_data text.
		JSONObject empty = call(main, "GetClipboard");
		assertEquals(2, empty.getIntValue("code"));
		assertEquals(text(main, "no_data"), empty.getString("msg"));
		assertEquals(0, call(main, "SetClipboard", "邀请码 8848").getIntValue("code"));
		JSONObject got = call(main, "GetClipboard").getJSONObject("data");
		assertEquals("text", got.getString("type"));
		assertEquals("邀请码 8848", got.getString("value"));
	}

	@Test
	public void theSystemBrowserAndOtherAppsAreOpened() {
		MainWebView main = startMain();
		event(main, "OpenSystemBrowser", "https://example.com/rule.html");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/rule.html", view.getDataString());
		// WeChat is not installed in this test, so the app shows the not-installed toast in place
		// of opening it.
		event(main, "OpenClient", "wechat");
		assertEquals(text(main, "phone_no_install") + "微信，" + text(main, "install_use"), ShadowToast.getTextOfLatestToast());

		// Registering a launcher activity for this package lets OpenClient qq find something to
		// start.
		ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(qq);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(qq, launcher);
		event(main, "OpenClient", "qq");
		assertEquals(qq, shadowOf(main).getNextStartedActivity().getComponent());
	}

	@Test
	public void saveImageSavesADecodedImageWhenStorageIsAllowed() throws IOException {
		MainWebView main = startMain();
		// A 4 by 4 PNG, base64-encoded, is the one image the app is expected to accept.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		String base64 = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);

		// Codes by case: 1 with neither base64Data nor imgpath, 2 for this base64Data value, 3 for
		// a valid PNG while storage permission is missing.
		assertEquals(1, call(main, "saveImage", Collections.emptyMap()).getIntValue("code"));
		assertEquals(2, call(main, "saveImage", Map.of("base64Data", "bm90IGFuIGltYWdl")).getIntValue("code"));
		assertEquals(3, call(main, "saveImage", Map.of("base64Data", base64)).getIntValue("code"));

		// Once WRITE_EXTERNAL_STORAGE is granted, the same PNG is saved and answers 0.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals(0, call(main, "saveImage", Map.of("base64Data", base64)).getIntValue("code"));
		// imgpath is given relative to gamePath, so the file is written there first.
		try (FileOutputStream out = new FileOutputStream(main.gamePath + "shot.png")) {
			out.write(png.toByteArray());
		}
		assertEquals(0, call(main, "saveImage", Map.of("imgpath", "shot.png")).getIntValue("code"));
		// Only the two successful saves reach the media scanner; the three refused calls add no
		// path.
		assertEquals(2, ShadowMediaScannerConnection.getSavedPaths().size());
	}

	@Test
	public void talkingDataGetsTheIdsTheAppBuilds() {
		MainWebView main = startMain();
		event(main, "initTalkingData", "TD-APP-1");
		event(main, "usrReg");
		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TalkingData")) logged.add(item.msg);
		// The channel part of the init line is empty after the gbx_ prefix, and the account is the
		// device id TalkingData itself reports for this context.
		assertEquals(List.of("init appId=TD-APP-1 channel=gbx_", "setAccount " + TalkingDataGA.getDeviceId(main)), logged);
	}

	@Test
	public void downloadGameReportsProgressThenFinishAndIsNotQueuedTwice() {
		MainWebView main = startMain();
		// A delay on the server keeps the first download running long enough for the second
		// request to meet its queue.
		server.delay = 300;
		event(main, "downloadGame", "fish");
		// The queue for this game is named game/fish; the second request is only sent once it
		// exists.
		waitFor("the game's queue", () -> queues(main, "game/fish") == 1);
		event(main, "downloadGame", "fish");
		List<JSONObject> events = new ArrayList<>();
		// Progress events replace one another as the last evaluated script, so each distinct one
		// is collected while polling until an event with args.finish true appears.
		waitFor("the finish event", () -> {
			JSONObject f = lastFunction(main);
			if ("onDownloadGameProgress".equals(f.getString("name")) && !events.contains(f)) events.add(f);
			return f.getJSONObject("args") != null && f.getJSONObject("args").getBooleanValue("finish");
		});
		// Still one queue after the second request: a game already downloading is not queued
		// again.
		assertEquals(1, queues(main, "game/fish"));
		assertTrue(events.size() >= 2);
		assertEquals("fish", events.get(0).getJSONObject("args").getString("name"));
		// The first collected event names the game and the last reports 100.
		assertEquals(100, events.get(events.size() - 1).getJSONObject("args").getIntValue("progress"));
		assertEquals("<html>fish</html>", StartUpdateTest.read(main.gamePath + "games/fish/index.html"));
		// After the download the game's entry in getDownloadGameConfig changes from 0 to 1.
		assertEquals(1, call(main, "getDownloadGameConfig").getJSONObject("data").getIntValue("fish"));
	}

	@Test
	public void screenAndActivityChangesTellThePageItsVisibility() {
		MainWebView main = startMain();
		// Screen off tells the page it is hidden (args true); screen on tells it it is visible
		// again (false).
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals("{\"args\":true,\"name\":\"onVisibilityChange\"}", lastFunction(main).toJSONString());
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertEquals(false, lastFunction(main).getBoolean("args"));

		// The process is reported as cached so that pausing and stopping the activity counts as
		// going to the background and sends args true.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(main.getPackageName(), 1, null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
		controller.pause().stop();
		assertEquals(true, lastFunction(main).getBoolean("args"));
		controller.restart().resume();
		assertEquals(false, lastFunction(main).getBoolean("args"));
	}

	/**
	 * Counts download queues whose name matches; 1 means the game was queued once.
	 */
	private static int queues(MainWebView main, String name) {
		int n = 0;
		for (int i = 0; i < main.downloadQues.size(); i++) if (main.downloadQues.get(i).getName().equals(name)) n++;
		return n;
	}

	private static Context appContext() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}
}
