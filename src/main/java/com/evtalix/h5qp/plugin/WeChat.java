/*
 * Bridges page requests to the WeChat SDK. onWeChatEvent turns Login, Pay, Share or
 * OpenMiniProgram into an SDK request, stores the page's callbackId in its transaction and sends
 * it. The answer comes back through handleIntent into onResp, which reads the callbackId from
 * transaction and calls Call3rdSuccess or Call3rdError. Errors found before sending use code 1
 * when WeChat is not installed, -1 for an unknown event and 2 when sendReq returns false.
 */
package com.evtalix.h5qp.plugin;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.BaseApp;
import com.evtalix.h5qp.BaseWebViewActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * 微信登录、支付、分享、小程序。请求的 transaction 为页面的 callbackId，
 * 微信的回应经 WXEntryActivity / WXPayEntryActivity 回到 handleIntent，再回调该 callbackId
 */
public class WeChat implements IWXAPIEventHandler {
	public static final String CHANNEL = "wx";
	private final IWXAPI api;

	public WeChat(String appId) {
		// The API is created on the main activity and registered with the app id once, in this
		// constructor.
		api = WXAPIFactory.createWXAPI(BaseApp.getInstance().getMainActivity(), appId, false);
		api.registerApp(appId);
	}

	public void onWeChatEvent(String event, int callbackId, Map map) {
		BaseWebViewActivity activity = BaseApp.getInstance().getMainActivity();
		if (!api.isWXAppInstalled()) {
			activity.Call3rdError(callbackId, CHANNEL, 1,
					activity.getResString("phone_no_install") + "微信，" + activity.getResString("install_use"));
			return;
		}
		BaseReq req;
		switch (event) {
			case "Login":
				SendAuth.Req auth = new SendAuth.Req();
				// Values absent from the map use defaults: Login asks for snsapi_userinfo with
				// state h5qp.
				auth.scope = get(map, "scope", "snsapi_userinfo");
				auth.state = get(map, "state", "h5qp");
				req = auth;
				break;
			case "Pay":
				PayReq pay = new PayReq();
				// Pay fields come from the map under lower-case keys; only package has a default,
				// Sign=WXPay, and the others stay null when absent.
				pay.appId = get(map, "appid", null);
				pay.partnerId = get(map, "partnerid", null);
				pay.prepayId = get(map, "prepayid", null);
				pay.packageValue = get(map, "package", "Sign=WXPay");
				pay.nonceStr = get(map, "noncestr", null);
				pay.timeStamp = get(map, "timestamp", null);
				pay.sign = get(map, "sign", null);
				req = pay;
				break;
			case "Share":
				WXMediaMessage message;
				String url = get(map, "url", null);
				// A url makes a web-page share; without one the text is shared as a plain text
				// message.
				if (url != null) {
					WXWebpageObject page = new WXWebpageObject();
					page.webpageUrl = url;
					message = new WXMediaMessage(page);
				} else {
					WXTextObject text = new WXTextObject();
					text.text = get(map, "text", "");
					message = new WXMediaMessage(text);
				}
				message.title = get(map, "title", null);
				// The description falls back to the text value when none is given.
				message.description = get(map, "description", get(map, "text", null));
				SendMessageToWX.Req share = new SendMessageToWX.Req();
				share.message = message;
				// scene 1 posts to the timeline; any other value, default 0, sends to a chat.
				share.scene = "1".equals(get(map, "scene", "0")) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				req = share;
				break;
			case "OpenMiniProgram":
				WXLaunchMiniProgram.Req mini = new WXLaunchMiniProgram.Req();
				mini.userName = get(map, "userName", null);
				mini.path = get(map, "path", null);
				// miniprogramType is parsed as an int and defaults to 0 when absent.
				mini.miniprogramType = Integer.parseInt(get(map, "miniprogramType", "0"));
				req = mini;
				break;
			default:
				activity.Call3rdError(callbackId, CHANNEL, -1, activity.getResString("function_not_found"));
				return;
		}
		// The callbackId travels in transaction so onResp can answer the right page call.
		req.transaction = String.valueOf(callbackId);
		// sendReq returning false is reported as incomplete parameters with code 2.
		if (!api.sendReq(req)) {
			activity.Call3rdError(callbackId, CHANNEL, 2, activity.getResString("incomplete_parameters"));
		}
	}

	public void handleIntent(Intent intent) {
		api.handleIntent(intent, this);
	}

	/**
	 * Requests started from the WeChat side are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		int callbackId;
		try {
			// A null transaction also throws NumberFormatException, so responses without one are
			// dropped as well.
			callbackId = Integer.parseInt(resp.transaction);
		} catch (NumberFormatException e) {
			return; // 不是本应用发起的请求
		}
		BaseWebViewActivity activity = BaseApp.getInstance().getMainActivity();
		// Any non-OK result, including user cancel or denial, passes WeChat's own errCode and
		// errStr to the page.
		if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
			activity.Call3rdError(callbackId, CHANNEL, resp.errCode, resp.errStr);
			return;
		}
		JSONObject data = new JSONObject();
		// Login success returns the auth code and a mini-program launch returns extMsg; pay and
		// share succeed with an empty object.
		if (resp instanceof SendAuth.Resp) {
			data.put("code", ((SendAuth.Resp) resp).code);
		} else if (resp instanceof WXLaunchMiniProgram.Resp) {
			data.put("extMsg", ((WXLaunchMiniProgram.Resp) resp).extMsg);
		}
		activity.Call3rdSuccess(callbackId, CHANNEL, data);
	}

	/**
	 * Missing keys give def; other values are turned into strings, so numbers sent by the page
	 * work too.
	 */
	private static String get(Map map, String key, String def) {
		Object value = map.get(key);
		return value == null ? def : value.toString();
	}
}
