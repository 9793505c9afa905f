/*
 * Full-screen activity that shows one web page described by the intent extra data, a JSON object
 * with url, gp_code and dir. It keeps the screen on and may switch to the requested orientation.
 * On back it returns result code 999 with gpCode, so the caller can tell which page closed.
 */
package com.evtalix.h5qp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 全屏显示直播等网页，返回键关闭并以 999 带回 gpCode
 */
public class LiveVideoWebView extends Activity {
	private WebView webView;
	private String gpCode;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The starter must put a JSON string in data; fields missing from it read as null.
		JSONObject jo = JSONObject.parseObject(getIntent().getStringExtra("data"));
		gpCode = jo.getString("gp_code");
		String dir = jo.getString("dir");
		// Orientation is forced only when it differs: dir v on a landscape screen goes to sensor
		// portrait, and dir h on a portrait screen goes to sensor landscape. Any other dir, or a
		// screen already matching, is left alone.
		if ("v".equalsIgnoreCase(dir) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if ("h".equalsIgnoreCase(dir) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to an
		// outside browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(jo.getString("url"));
	}

	@Override
	public void onBackPressed() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("gpCode", gpCode);
		setResult(999, resultIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// The view may be null if onCreate failed before creating it; destroying it releases the
		// web engine when the activity closes.
		if (webView != null) webView.destroy();
		super.onDestroy();
	}
}
