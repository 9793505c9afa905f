/*
 * Main activity: registers itself with BaseApp, points its paths at filePath/release, and builds
 * the optional third-party SDK objects. The first picture drawn by the loading page sends
 * SPLASH_END. splashEnd then copies the bundled assets when index.html is missing, or else
 * requests the config. The downloaded file list is validated with TDF. When invalid, the config
 * request is repeated after 3 s; when valid, the check thread runs. Finished lobby updates lead to
 * waitingForEnterGame, and finished game downloads are reported to the page through
 * onDownloadGameProgress.
 */
package com.evtalix.h5qp;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Picture;
import android.os.Bundle;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.tools.TDF;
import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.evtalix.h5qp.plugin.Alipay;
import com.evtalix.h5qp.plugin.C3rdParty;
import com.evtalix.h5qp.plugin.WeChat;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainWebView extends DynamicBaseWebViewActivity {
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BaseApp.getInstance().init(getApplication(),this);
		BaseApp.getInstance().setMainActivity(this);
		super.onCreate(savedInstanceState);
		// The third-party object is created only for a non-empty sdk name and receives
		// savedInstanceState.
		if (sdk != null && !sdk.isEmpty()) m3rdParty = new C3rdParty(sdk, this, savedInstanceState);

		// All paths sit under filePath/release; downloads are staged in Cache/release before being
		// moved.
		gamePath = filePath + "/release/";
		checkFile = gamePath+copyFilename;
		localConfig = gamePath+"localConfig.cfg";
		downloadPath = filePath+"/Cache/release/";

		File f = new File(checkFile);
		if ( f.exists() ) bCopied=true;
		initLoading();
	}

	@Override
	public void setAppConfig() {
		super.setAppConfig();
		String sWxAppId = appConfig.getString("wxAppId");
		if (null != sWxAppId && !sWxAppId.isEmpty()) {
			// sdk must be non-null here; WeChat is created only with a wxAppId and no sdk, while
			// Alipay is always created.
			if (sdk.equals("")) {
				weChat = new WeChat(sWxAppId);
			}
		}
		alipay = new Alipay();
	}

	private void startUpdate(){
		setLoadingTxt(getResString("initing")+"...");
		boolean exists = ComFunc.fileIsExists(checkFile);
		// Without index.html the bundled assets are copied on a worker thread, and
		// copyAssetsFinish then makes the same two config requests as the else branch.
		if (!exists){
			new Thread(copyAssets).start();
		}else{
			setLoadingProgress(0);
			setLoadingTxt(getResString("check_update")+"...");
			checkThread.getConfigPHP();
			checkThread.getConfigUrl();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void initGameWebView() {
		super.initGameWebView();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				myLog("loadOK:"+view.getUrl());
				setWebViewJs("gbxBridge.deviceType='android';gbxBridge.version="+apiVersion+";");
				// GAME_READY is sent only for the fangka partner or the listed games.
				if (partner.equals("fangka") ||
						gameName.equals("jinjie_h_2") ||
						gameName.equals("jinjie_h") ||
						gameName.equals("fhyl")){
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							Message message = new Message();
							message.what = GAME_READY;
							baseHandler.sendMessage(message);
							timer.cancel();
						}
					}, 1000);
				}
			}
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler sslErrorHandler, SslError sslError) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainWebView.this);
				String message;
				// 0 not yet valid, 1 expired, 2 hostname mismatch, 3 untrusted, 4 date invalid
				switch (sslError.getPrimaryError()) {
					case 3:
						message = "The certificate authority is not trusted.";
						break;
					case 1:
						message = "The certificate has expired.";
						break;
					case 2:
						message = "The certificate Hostname mismatch.";
						break;
					case 0:
						message = "The certificate is not yet valid.";
						break;
					case 4:
						message = "The date of the certificate is invalid";
						break;
					default:
						message = "A generic error occurred";
						break;
				}
				builder.setTitle("SSL Certificate Error");
				builder.setMessage(message);
				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sslErrorHandler.cancel();
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		// The page load starts here, after the client is in place.
		loadGameHtml();
	}

	@Override
	public void loadGameHtml() {
		if (partner.equals("lobby")) {
			super.loadGameHtml();
		}else if (partner.equals("fangka")){
			ArrayList<String> query = new ArrayList<>();
			String invitecode = (String)SysTools.GetMetaData("appinfo.invitecode");
			if (channel != null && !channel.equals(""))	{
				query.add("channel="+channel);
			}
			if (invitecode != null && !invitecode.equals("")){
				query.add("invitecode="+invitecode);
			}
			// Channel "c1" and invitecode "ab" give "?channel=c1&invitecode=ab"; with neither, the
			// query is just "?".
			String queryString="?";
			for (int i=0;i<query.size();i++){
				queryString += query.get(i);
				if (i<query.size()-1) queryString += "&";
			}
			File f = new File(gamePath+"index.html");
			// In local mode the downloaded index.html wins and the bundled asset is the fallback;
			// outside local mode gameUrl is loaded.
			if ( !f.exists() && bLocal ){
				webView.loadUrl("file:///android_asset/release/index.html"+queryString);
			}else if ( f.exists() && bLocal ){
				webView.loadUrl("file://"+gamePath+"index.html"+queryString);
			}else{
				webView.loadUrl(gameUrl+queryString);
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void initLoadingWebView() {
		super.initLoadingWebView();
		if (loadingWebView !=null){
			loadingWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// SSL errors on the loading page are cancelled without asking.
					handler.cancel();
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Links in the loading page open in the same view.
					view.loadUrl(url);
					return true;
				}
			});
			loadingWebView.setPictureListener(new WebView.PictureListener() {
				@Override
				public void onNewPicture(WebView view, Picture picture) {
					// bLoadingOK makes the first drawn picture send SPLASH_END once only.
					if (!bLoadingOK){
						bLoadingOK=true;
						Message message = new Message();
						message.what = SPLASH_END;
						baseHandler.sendMessage(message);
					}
				}
			});
		}
	}

	@Override
	public void downloadCompleted(final String package_name) {
		if (package_name == "main/filelist"){
			TDF tdf = new TDF();
			// If the file list fails to parse, update_fail is shown and the config is requested
			// again 3 s later, which starts the chain over.
			if (!tdf.LoadFile(checkThread.m_sFileListCPath+listFilename)){
				setLoadingProgress(0);
				setLoadingTxt(getResString("update_fail")+"...");
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						checkThread.getConfigPHP();
						timer.cancel();
					}
				}, 3000);
			}else{
				config = new Config(this);
				new Thread( checkThread ).start();
			}
		}else if (package_name == "main/lobby"){
			setLoadingProgress(100);
			setLoadingTxt(getResString("merge_res")+"...");
			copyDownloadFiles(package_name);
		}else{
			copyDownloadFiles(package_name);
		}
	}

	@Override
	public void downloadFailed(final String qname) {
		// The bar resets only for main/ packages; game downloads leave it as it is.
		if (qname.indexOf("main/")==0){
			setLoadingProgress(0);
		}
		setLoadingTxt(getResString("update_fail")+"...");
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Each queue retries its own step; a game download is rebuilt on the UI thread
				// from the name without "game/", e.g. "game/xyz" becomes "xyz".
				if (qname==("main/filelist")){
					checkThread.getConfigPHP();
				}else if (qname==("main/lobby")){
					new Thread( checkThread ).start();
				}else if (qname.indexOf("game/")==0){
					MainWebView.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DownloadGame dg = new DownloadGame(MainWebView.this,qname.substring(5));
							dg.start();
						}
					});
				}
				timer.cancel();
			}
		}, 3000);
	}

	@Override
	public void splashEnd(){
		startUpdate();
	}

	@Override
	public void copyAssetsFinish(String name){
		setLoadingProgress(0);
		setLoadingTxt(getResString("check_update")+"...");
		checkThread.getConfigPHP();
		checkThread.getConfigUrl();
	}

	@Override
	public void updateFinish(String name) {
		if (name == "main/lobby"){
			// Config is created here if the lobby update finishes before a file list created it.
			if (config==null) config = new Config(this);
			myLog("UPDATE_FINISH");
			setLoadingProgress(100);
			setLoadingTxt(getResString("update_success")+"...");
			waitingForEnterGame();
		}else if (name.indexOf("game/")==0){
			// For "game/xyz" the page receives {"progress":100,"name":"xyz","finish":true}.
			JSONObject jo=new JSONObject();
			jo.put("progress",100);
			jo.put("name",name.substring(5));
			jo.put("finish",true);
			callFunction("onDownloadGameProgress", jo);
		}
		// The base updateFinish runs for every name, including names matching neither branch.
		super.updateFinish(name);
    }
}
