/*
 * Checks how the bridge hands login, pay, share and related requests to WeChat, Alipay and a
 * channel SDK chosen by the appinfo.sdk metadata. Each test launches MainWebView, sends requests
 * through the harness and reads the answer the app sends back with gbxBridge.sendCallback. WeChat
 * answers are delivered the way WeChat returns them, by creating the app's entry activities with
 * an intent whose transaction holds the pending callbackId. The channel plug-in's activity is read
 * back from its log tag, one line per call it received.
 */
package com.evtalix.h5qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.galtanix.fish.wxapi.WXEntryActivity;
import com.galtanix.fish.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** WeChat, Alipay and the channel SDK plug-ins. */
public class PluginTest extends AppHarness {

	@Test
	public void weChatRequestsAreRefusedAtOnceWithoutWeChat() {
		MainWebView main = startMain();
		String notInstalled = text(main, "phone_no_install") + "微信，" + text(main, "install_use");
		// All four WeChat requests get the same immediate refusal: code 1, the not-installed text
		// and data.channel wx.
		for (JSONObject answer : new JSONObject[]{
				call(main, "UnifiedLogin", Map.of("channel", "wx")),
				call(main, "UnifiedPay", "wx", Map.of("prepayid", "wx201")),
				call(main, "UnifiedShare", Map.of("channel", "wx", "url", "https://example.com/", "title", "来玩")),
				call(main, "openWXMiniProgram", Map.of("userName", "gh_0123", "path", "pages/index"))}) {
			assertEquals(1, answer.getIntValue("code"));
			assertEquals(notInstalled, answer.getString("msg"));
			assertEquals("wx", answer.getJSONObject("data").getString("channel"));
		}
	}

	@Test
	public void weChatsResponsesAnswerThePendingCallbacks() {
		// Installing a package named com.tencent.mm before launch makes the app treat WeChat as
		// present.
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
		MainWebView main = startMain();

		int login = event(main, "UnifiedLogin", Map.of("channel", "wx"));
		// With WeChat present, the login request is sent on and its callback is not answered yet.
		assertFalse("sent to WeChat, not refused", lastJs(main).contains("sendCallback(" + login + ","));
		SendAuth.Resp auth = new SendAuth.Resp();
		auth.code = "AUTH-CODE";
		// Creating the entry activity with the response delivers it; the answer then arrives on
		// the callback whose id was put in the transaction.
		Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(auth, login)).create();
		JSONObject answer = lastCallback(main, login);
		assertEquals(0, answer.getIntValue("code"));
		assertEquals("AUTH-CODE", answer.getJSONObject("data").getString("code"));

		int pay = event(main, "UnifiedPay", "wx", Map.of("appid", "wx0123456789abcdef", "partnerid", "1900000109",
				"prepayid", "wx201410272009395522657a690389285100", "noncestr", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS",
				"timestamp", "1412000000", "sign", "C380BEC2BFD727A4B6845133519F3AD6"));
		PayResp cancelled = new PayResp();
		// A cancelled payment passes WeChat's errCode through as code and errStr as msg.
		cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		cancelled.errStr = "用户取消";
		Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(cancelled, pay)).create();
		answer = lastCallback(main, pay);
		assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, answer.getIntValue("code"));
		assertEquals("用户取消", answer.getString("msg"));
	}

	@Test
	public void alipayAnswersUnpaidUnlessTheStandInIsSetPaid() {
		MainWebView main = startMain();
		// bDebug is set before the call; the test later waits for the alipay result line in
		// main.TAG's log.
		main.bDebug = true;
		JSONObject unpaid = call(main, "UnifiedPay", "alipay", Map.of("orderInfo", "out_trade_no=70501111111&total_amount=6.00"));
		// An unpaid result answers code 6001 with data.channel alipay.
		assertEquals(6001, unpaid.getIntValue("code"));
		assertEquals("alipay", unpaid.getJSONObject("data").getString("channel"));
		waitFor("the logged result", () -> ShadowLog.getLogsForTag(main.TAG).stream().anyMatch(l -> l.msg.startsWith("alipay result:")));
		// answerPaid is a static switch, so it is turned back off in finally to keep other tests
		// on the unpaid answer.
		PayTask.answerPaid(true);
		try {
			JSONObject paid = call(main, "UnifiedPay", "alipay", Map.of("orderInfo", "out_trade_no=70501111112&total_amount=6.00"));
			assertEquals(0, paid.getIntValue("code"));
			// A paid result answers code 0 and carries resultStatus 9000 in data.
			assertEquals("9000", paid.getJSONObject("data").getString("resultStatus"));
		} finally {
			PayTask.answerPaid(false);
		}
	}

	@Test
	public void theChannelPluginGetsEveryRequestAndAnswersIt() {
		MainWebView main = startWithChannel();
		// Code 3 comes back for login, pay, share and switch through the channel plug-in.
		assertEquals(3, call(main, "UnifiedLogin", Map.of("channel", "ddl")).getIntValue("code"));
		assertEquals(3, call(main, "UnifiedPay", "ddl", Map.of("pay", Map.of("amount", 6))).getIntValue("code"));
		// A pay request whose args lack the pay object is refused with code 1 and the
		// missing-parameters message.
		JSONObject missing = call(main, "UnifiedPay", "ddl", Map.of("amount", 6));
		assertEquals(1, missing.getIntValue("code"));
		assertEquals("参数不全！", missing.getString("msg"));
		assertEquals(3, call(main, "UnifiedShare", Map.of("channel", "ddl")).getIntValue("code"));
		assertEquals(3, call(main, "UnifiedSwitch", Map.of("channel", "ddl")).getIntValue("code"));
		assertEquals(0, call(main, "UnifiedLogout").getIntValue("code"));
		// The args carry the same callbackId the event itself will use, read beforehand with
		// nextId.
		assertEquals(0, call(main, "UnifiedSendUserInfo", Map.of("callbackId", nextId(), "role", "captain")).getIntValue("code"));
		assertTrue(plugin().containsAll(List.of("Login", "Pay", "Share", "Switch", "Logout")));
	}

	@Test
	public void aSecondChannelRequestWhileOneIsPendingIsRefused() {
		MainWebView main = startWithChannel();
		// The login is sent as a bare event so it stays pending while the pay call below is made.
		int login = event(main, "UnifiedLogin", Map.of("channel", "ddl"));
		JSONObject refused = call(main, "UnifiedPay", "ddl", Map.of("pay", Map.of("amount", 6)));
		assertEquals(1, refused.getIntValue("code"));
		assertEquals("上一操作未完成", refused.getString("msg"));
		// The pending login is still answered afterwards with code 3.
		assertEquals(3, lastCallback(main, login).getIntValue("code"));
		assertEquals(0, call(main, "UnifiedLogout").getIntValue("code"));
	}

	@Test
	public void backAndTheLifecycleReachTheChannelPlugin() {
		MainWebView main = startWithChannel();
		// One full pause, stop, restart, start and resume cycle, so each lifecycle hook reaches
		// the plug-in's log.
		controller.pause().stop().restart().start().resume();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(text(main, "again_touch_quit") + "！", ShadowToast.getTextOfLatestToast());
		assertTrue(plugin().containsAll(List.of("OnCreate", "OnStart", "OnResume", "OnPause", "OnStop", "OnRestart", "OnBackPressed", "OnKeyDown")));
	}

	private MainWebView startWithChannel() {
		// The metadata is changed before startMain because the app reads appinfo.sdk as it starts.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.galtanix.fish").applicationInfo.metaData.putString("appinfo.sdk", "ddl");
		return startMain();
	}

	/** What the channel plug-in logged, one call a line. */
	private static List<String> plugin() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DDLPlugin")) calls.add(item.msg);
		return calls;
	}

	private JSONObject lastCallback(MainWebView main, int id) {
		// Waits for the answer to this id; the substring drops the closing quote and parenthesis
		// after the JSON.
		String prefix = "javascript:gbxBridge.sendCallback(" + id + ",'";
		waitFor("the answer to " + id, () -> lastJs(main).startsWith(prefix));
		// Only escaped single quotes are undone here, unlike the harness's own unescape.
		return com.alibaba.fastjson.JSON.parseObject(lastJs(main).substring(prefix.length(), lastJs(main).length() - 2).replace("\\'", "'"));
	}

	/** A response as WeChat sends it back to the app's entry activities. */
	private static Intent fromWeChat(BaseResp resp, int callbackId) {
		// The transaction holds the callbackId, which is how the entry activity's answer finds the
		// pending callback.
		resp.transaction = String.valueOf(callbackId);
		Bundle bundle = new Bundle();
		// toBundle writes the response's fields into the extras.
		resp.toBundle(bundle);
		String content = "weixin://sendresp?appid=wx0123456789abcdef";
		int sdkVersion = 0x27000D00;
		Intent intent = new Intent().putExtras(bundle);
		intent.putExtra("_mmessage_content", content);
		intent.putExtra("_mmessage_sdkVersion", sdkVersion);
		intent.putExtra("_mmessage_appPackage", "com.tencent.mm");
		intent.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
		intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
		// The command type is taken from the response so the entry activity handles it as that
		// kind of response.
		intent.putExtra("_wxapi_command_type", resp.getType());
		return intent;
	}
}
