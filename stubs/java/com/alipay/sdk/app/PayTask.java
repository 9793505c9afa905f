package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's payment client, which no registry serves. No money moves here:
 * every order is answered unpaid (6001, cancelled) unless a test's own call sets answerPaid.
 */
public class PayTask {
	private static final String TAG = "AlipayStandIn";
	private static volatile boolean answerPaid = false;

	public PayTask(Activity activity) {
	}

	/** For tests only: make the stand-in answer the next orders as paid (true) or unpaid (false). */
	public static void answerPaid(boolean paid) {
		answerPaid = paid;
	}

	/** Runs off the main thread, as the real client must; answers resultStatus, result and memo. */
	public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
		Map<String, String> result = new HashMap<String, String>();
		if (orderInfo == null || orderInfo.isEmpty()) {
			result.put("resultStatus", "4000");
			result.put("memo", "订单信息为空");
			result.put("result", "");
		} else if (answerPaid) {
			result.put("resultStatus", "9000");
			result.put("memo", "");
			result.put("result", orderInfo);
		} else {
			result.put("resultStatus", "6001");
			result.put("memo", "用户中途取消");
			result.put("result", "");
		}
		Log.i(TAG, "payV2 " + orderInfo + " -> " + result.get("resultStatus"));
		return result;
	}
}
