/*
 * Handles the page's Pay request by running PayTask.payV2 on a new thread, off the UI thread. The
 * result map is posted to baseHandler as SDK_PAY_END with channel alipay. The page's callbackId is
 * then answered on the UI thread: resultStatus 9000 is success with the whole map, and anything
 * else is an error with the status as code and memo as message.
 */
package com.evtalix.h5qp.plugin;

import android.os.Bundle;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.evtalix.h5qp.BaseApp;
import com.evtalix.h5qp.BaseWebViewActivity;

import java.util.Map;

/**
 * 支付宝支付：在后台线程调用支付，结果以 SDK_PAY_END 发给 baseHandler，并回调页面的 callbackId
 */
public class Alipay {
	public static final String CHANNEL = "alipay";

	public void onAlipayEvent(String event, final int callbackId, Map map) {
		final BaseWebViewActivity activity = BaseApp.getInstance().getMainActivity();
		// Any event other than Pay is answered at once with code -1 and function_not_found.
		if (!"Pay".equals(event)) {
			activity.Call3rdError(callbackId, CHANNEL, -1, activity.getResString("function_not_found"));
			return;
		}
		final Object orderInfo = map.get("orderInfo");
		new Thread() {
			public void run() {
				final Map<String, String> result = new PayTask(activity).payV2(orderInfo == null ? "" : orderInfo.toString(), true);
				Message msg = new Message();
				msg.what = BaseWebViewActivity.SDK_PAY_END;
				msg.obj = result;
				Bundle data = new Bundle();
				data.putString("channel", CHANNEL);
				msg.setData(data);
				activity.baseHandler.sendMessage(msg);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						String status = result.get("resultStatus");
						if ("9000".equals(status)) {
							activity.Call3rdSuccess(callbackId, CHANNEL, new JSONObject((Map) result));
						} else {
							// The status is parsed as the error code, so resultStatus must be
							// numeric here.
							activity.Call3rdError(callbackId, CHANNEL, Integer.parseInt(status), result.get("memo"));
						}
					}
				});
			}
		}.start();
	}
}
