package com.haowan99.ddz.ddl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.BaseWebViewActivity;
import com.evtalix.h5qp.plugin.C3rdParty;
import com.evtalix.h5qp.plugin.ThirdParty;

import java.util.Map;

/**
 * Stand-in for the "ddl" channel's plug-in, whose sign-in and billing SDK is not rebuilt here.
 * It holds every method that C3rdParty calls by reflection and logs each call (tag DDLPlugin).
 * Each request is answered through the activity, which frees C3rdParty's slot, a moment later as the
 * channel's own screen would answer: sign-in and pay answer that the service isn't available here
 * (nothing is paid), logout succeeds.
 */
public class DDLPluginActivity extends ThirdParty {
	private static final String TAG = "DDLPlugin";
	private static final int NOT_AVAILABLE = 3;
	private static final long ANSWER_AFTER_MS = 300;
	private C3rdParty thirdParty;
	private BaseWebViewActivity mActivity;

	public void Set3rdParty(C3rdParty thirdparty, BaseWebViewActivity activity) {
		thirdParty = thirdparty;
		mActivity = activity;
		Log.i(TAG, "Set3rdParty");
	}

	private void notAvailable(final String what) {
		Log.i(TAG, what);
		final int callbackId = thirdParty.getCallbackID();
		handler.postDelayed(new Runnable() {
			public void run() {
				mActivity.Call3rdError(callbackId, mActivity.sdk, NOT_AVAILABLE, what + ": 渠道服务在此不可用");
			}
		}, ANSWER_AFTER_MS);
	}

	public void Init() { Log.i(TAG, "Init"); }

	public void OnCreate(Bundle savedInstanceState) { Log.i(TAG, "OnCreate"); }

	public void OnStart() { Log.i(TAG, "OnStart"); }

	public void OnRestart() { Log.i(TAG, "OnRestart"); }

	public void OnPause() { Log.i(TAG, "OnPause"); }

	public void OnResume() { Log.i(TAG, "OnResume"); }

	public void OnStop() { Log.i(TAG, "OnStop"); }

	public void OnDestroy() { Log.i(TAG, "OnDestroy"); }

	public void Action(Map<String, Object> params) { notAvailable("Action"); }

	public void Login(Map<String, Object> params) { notAvailable("Login"); }

	public void Switch(Map<String, Object> params) { notAvailable("Switch"); }

	public void Pay(Map<String, Object> params) { notAvailable("Pay"); }

	public void Share(Map<String, Object> params) { notAvailable("Share"); }

	public void Logout() {
		Log.i(TAG, "Logout");
		final int callbackId = thirdParty.getCallbackID();
		handler.postDelayed(new Runnable() {
			public void run() {
				mActivity.Call3rdSuccess(callbackId, mActivity.sdk, new JSONObject());
			}
		}, ANSWER_AFTER_MS);
	}

	/** Claims no slot: answered under the callbackId that the page puts in its data. */
	public void SDKGetUserInfo(Map<String, Object> params) {
		Log.i(TAG, "SDKGetUserInfo " + params);
		Object id = params.get("callbackId");
		if (id instanceof Integer) mActivity.toSendJsCallback((Integer) id, "", 0, "");
	}

	public void onNewIntent(Activity activity, Intent intent) { Log.i(TAG, "onNewIntent"); }

	public void onActivityResult(int requestCode, int resultCode, Intent data) { Log.i(TAG, "onActivityResult " + requestCode); }

	/** No exit dialog of the channel here: the app's own exit runs. */
	public void OnBackPressed() {
		Log.i(TAG, "OnBackPressed");
		mActivity.exitGame();
	}

	public void OnKeyDown() { Log.i(TAG, "OnKeyDown"); }
}
