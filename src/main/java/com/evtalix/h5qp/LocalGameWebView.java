/*
 * Runs a locally stored H5 game. onCreate reads a JSON "data" extra into game name, paths and
 * orientation, then sets up a loading web view, a game web view and a draggable floating button.
 * Download callbacks then move the staged packages into gamePath and post UPDATE_FINISH or
 * COPY_FILE_FAILED to baseHandler. updateFinish loads index.html, with the params as a fragment. A
 * failed download is retried 3 s later through this class's own handler. bClose is shared by all
 * callbacks: once the activity is closed, progress, completion, failure and copy events are
 * ignored.
 */
package com.evtalix.h5qp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.floatwindow.FloatViewListener;
import com.evtalix.h5qp.floatwindow.SystemUtils;
import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class LocalGameWebView extends BaseWebViewActivity {
	private String params;
	private String gpCode;
	private String dir;
	private String downloadGame;
	/**
	 * Set only by closeWebViewActivity; late download callbacks check it and return, so they don't
	 * touch a finished activity.
	 */
	private boolean bClose=false;

	private DownloadGame dg;
	/**
	 * Message codes for this class's handler, posted only from downloadFailed's timer.
	 */
	private final int DownloadFilelist = 0;
	private final int UpdateFailed = 1;
	private final int DownloadGameFailed = 2;

	/**
	 * Bound to the looper of the thread running the field initialiser, so work posted from Timer
	 * threads runs there; requireNonNull throws if that thread has no looper. Each case restarts
	 * the step that failed: the file-list request, the update check or the game download.
	 */
	Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case DownloadFilelist:
					checkThread.DoUpdateFileList();
					break;
				case UpdateFailed:
					setLoadingTxt(getResString("load_fail")+"...");
					new Thread( checkThread ).start();
					break;
				case DownloadGameFailed:
					setLoadingTxt(getResString("load_fail")+"...");
					new Thread(dg).start();
					break;
			}
		}
	};

	/****************lines below for floatView****************/
	private LinearLayout mFloatLayout;
	private Button mFloatView;
	/**
	 * Touch offset inside the button at ACTION_DOWN, subtracted when moving so the button keeps
	 * its place under the finger instead of jumping to its corner.
	 */
	private float xInView;
	private float yInView;
	/**
	 * Raw screen point of ACTION_DOWN, compared with the current point to tell a tap from a drag.
	 */
	private float xDownInScreen;
	private float yDownInScreen;
	private float xInScreen;
	private float yInScreen;
	/**
	 * Drag bounds, set in onCreate and swapped for "v" games.
	 */
	int screenWidth;
	int screenHeight;
	private int margin;
	private final View.OnTouchListener onMovingTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return onFloatViewTouch(event);
		}
	};
	private boolean isDragged = false;
	/**
	 * Becomes true once the finger leaves the touch slop; positions update only after that.
	 */
	private boolean isMoving = false;
	/****************lines above for floatView****************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// downloadCompleted branches on bDynamic, which is set true here.
		bUpdateRes = true;
		bDynamic=true;
		bLocal=true;
		Intent intent=getIntent();
		String submitData=intent.getStringExtra("data");
		// The JSON needs "game" and "dir": downloadGame.split and dir.equalsIgnoreCase dereference
		// them.
		JSONObject jo=JSONObject.parseObject(submitData);
		params=jo.getString("params");
		gpCode=jo.getString("gp_code");
		downloadGame=jo.getString("game");
		// Only the part before the first "/" is kept, e.g. "xyz/h5" becomes "xyz"; that name keys
		// the Config state and names the DownloadGame.
		downloadGame=downloadGame.split("/")[0];
		resUrl =jo.getString("url");//动态资源网址
		String desDir=jo.getString("path");
		dir=jo.getString("dir");
		// Orientation is requested only when the current one differs: "v" asks for portrait, "h"
		// for landscape, and any other value leaves it unchanged.
		if (dir.equalsIgnoreCase("v") && getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE)	{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}else if (dir.equalsIgnoreCase("h") && getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT)	{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		partner="lobby";
		copyFilename="index.html";
		// For path "g1": the game lives in filePath/g1/index.html, and downloads are staged in
		// filePath/Cache/g1/ until copyDownloadFiles moves them.
		gamePath = filePath+"/"+desDir+"/";
		checkFile = gamePath+copyFilename;
		downloadPath = filePath+"/Cache/"+desDir+"/";
		// partner is fixed to "lobby" just above, so the first branch is the one taken.
		if (partner.equals("lobby")){
			listFilename="filelist.tdf";
			verFilename="files.txt.ver";
		}else if (partner.equals("fangka")){
			listFilename="files.txt";
			verFilename="files.txt.ver";
		}

		checkThread =new CheckThread(this);
		checkThread.localGame=true;
		dg =new DownloadGame(this,downloadGame);

		/****************for floatView****************/
		screenWidth = SystemUtils.getScreenWidth(getApplication());
		screenHeight = SystemUtils.getScreenHeight(getApplication());
		// For "v" games the two sizes are swapped, so the drag bounds follow the portrait layout.
		if (dir.equalsIgnoreCase("v"))	{
			screenWidth = SystemUtils.getScreenHeight(getApplication());
			screenHeight = SystemUtils.getScreenWidth(getApplication());
		}

		margin = SystemUtils.dip2px(getApplication(), 15f);
		/****************for floatView****************/

		File f = new File(checkFile);
		// bCopied is true when the game's index.html already exists.
		if ( f.exists() ) bCopied=true;

		// The loading web view gets its client before initLoading loads a page into it; the float
		// view is added last so it sits over the content.
		initLoadingWebView();
		initGameWebView();
		initLoading();
		createFloatView();
	}

	/***********lines below for floatView**************/
	private FloatViewListener listener = new FloatViewListener() {
		@Override
		public void onClick() {
			closeWebViewActivity();
		}

		@Override
		public void onMoved() {
		}

		@Override
		public void onDragged(){
		}
	};

	@Override
	public void onBackPressed() {
		// Back does nothing until the floating button exists; after that it closes like a tap on
		// the button.
		if (mFloatView == null) {
			return;
		}
		closeWebViewActivity();
	}

	@Override
	public void initLoading(){
		mLoading = findViewById(getResId("loading", "id"));
		// "h" games get the landscape loading page; every other dir gets the portrait one.
		if (dir.equalsIgnoreCase("h"))
			loadingWebView.loadUrl("file:///android_asset/release/loading_h.html");
		else
			loadingWebView.loadUrl("file:///android_asset/release/loading_v.html");
	}

	@Override
	public void setAppConfig(){
		resUrl=appConfig.getString("resUrl");
	}

	@Override
	public void downloadProgress(String package_name,long current,long total) {
		if (bClose) return;
		// Only game packages ("game/...") and the lobby package update the bar.
		if (package_name.indexOf("game/")==0 || package_name=="main/lobby"){
			// Capped at 100 with one decimal: 512 of 2048 bytes gives "25.0".
			double progressNum=Math.min(100, 1.0*current/total*100.0);
			String progressStr=String.format("%.1f",progressNum);
			setLoadingProgress(progressNum);
			setLoadingTxt(getResString("loadres_fail")+"...("+progressStr+"%)");
		}
	}

	@Override
	public void downloadCompleted(String package_name) {
		if (bClose) return;
		// With the game's index.html present, the stored state decides: 0 downloads the whole
		// game, 1 runs the update check, and a missing key sends GAME_FILE_NOT_FOUND to baseHandler.
		// Without index.html the game is always downloaded.
		if (package_name == "main/filelist"){
			// Config is rebuilt each time the file list arrives; copyDownloadFiles later writes
			// game states into it.
			config = new Config(this);
			if (bDynamic){
				File f = new File(checkFile);
				if ( f.exists() ){
					JSONObject gj=config.getConfigJSON();
					if (gj.containsKey(downloadGame)){
						int stat= gj.getInteger(downloadGame);
						// Any other stored value starts nothing.
						if (stat==0){
							new Thread( dg ).start();
						}else if (stat==1){
							new Thread( checkThread ).start();
						}
					}else{
						Message message = new Message();
						message.what=GAME_FILE_NOT_FOUND;
						baseHandler.sendMessage(message);
					}
				}else{
					new Thread( dg ).start();
				}
			}else{
				new Thread( checkThread ).start();
			}
		}else{
			copyDownloadFiles(package_name);
		}
	}

	@Override
	public void downloadFailed(String qname) {
		if (bClose) return;
		// Each failure gets its own Timer; after 3 s its thread posts to handler rather than
		// touching views, and cancel ends that thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Queue names matching none of these cases start no retry.
				if (qname==("main/filelist")){
					Message message = new Message();
					message.what = DownloadFilelist;
					handler.sendMessage(message);
				}else if (qname==("main/lobby")){
					Message message = new Message();
					message.what = UpdateFailed;
					handler.sendMessage(message);
				}else if (qname.indexOf("game/")==0){
					Message message = new Message();
					message.what = DownloadGameFailed;
					handler.sendMessage(message);
				}
				timer.cancel();
			}
		}, 3000);
	}

	@Override
	public void downloadCancel(String qname){
    	// A cancelled download closes the activity, just as the button does.
    	closeWebViewActivity();
    }

	@Override
	public void copyDownloadFiles(String package_name) {
		if (bClose) return;
		// The package name travels to baseHandler under "name".
		Message message = new Message();
		Bundle data = new Bundle();
		data.putString("name", package_name);
		message.setData(data);
		boolean copyOK=ComFunc.moveDirectory(downloadPath+package_name,gamePath);
		// The file list is moved whatever the outcome of the package move; a failed move sends
		// COPY_FILE_FAILED, a finished one sends UPDATE_FINISH.
		ComFunc.moveDirectory(downloadPath+"main/filelist",gamePath);
		if (!copyOK){
			message.what = COPY_FILE_FAILED;
			baseHandler.sendMessage(message);
			return;
		}
		if (package_name.indexOf("game/")==0){
			// substring(5) strips "game/" ("game/xyz" becomes "xyz"); state 1 makes the next
			// file-list arrival run the update check instead of a full download.
			config.setConfig(package_name.substring(5), 1);
			message.what = UPDATE_FINISH;
		}else{
			// Other packages finish only when checkAllGameFiles passes; otherwise no message is
			// sent and the loading screen stays.
			boolean allOk=checkThread.checkAllGameFiles();
			if (!allOk){
				myLog("all game files not ok");
				return;
			}else {
				myLog("all game files ok ");
				message.what = UPDATE_FINISH;
			}
		}
		baseHandler.sendMessage(message);
	}

	@Override
	public void gameReady(){
		loadingWebView.setVisibility(View.INVISIBLE);
		// The loading view is destroyed, not only hidden, so it can't be shown again.
		loadingWebView.destroy();
		webView.setVisibility(View.VISIBLE);
	}

	@Override
	public void updateFinish(String package_name) {
		setLoadingProgress(100);
		setLoadingTxt(getResString("load_success")+"...(100%)");
		String pagePath = checkFile;
		// Params become a URL fragment, e.g. ".../index.html#room=1"; an empty string adds
		// nothing.
		if (!params.equals("")) pagePath += "#"+params;
		webView.loadUrl("file://"+pagePath);
		super.updateFinish(package_name);
	}

	@Override
	public void splashEnd(){
		checkThread.DoUpdateFileList();
	}

	@Override
	public void gameFileNotFound(){
		setLoadingTxt(downloadGame+" files not found");
	}

	@Override
	public  void sectionNotFound() {
		super.sectionNotFound();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void initGameWebView(){
		super.initGameWebView();
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The bridge values are injected on each page finish, and GAME_READY follows one
				// second later on a Timer thread.
				setWebViewJs("gbxBridge.deviceType='android';gbxBridge.version="+apiVersion+";");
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
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void initLoadingWebView(){
		super.initLoadingWebView();
		if (loadingWebView !=null){
			loadingWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					setLoadingProgress(0);
					setLoadingTxt(getResString("check_res")+"...");
					// One second after the loading page finishes, SPLASH_END is delivered to
					// baseHandler, not to this class's handler.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							Message message = new Message();
							message.what = SPLASH_END;
							baseHandler.sendMessage(message);
							timer.cancel();
						}
					}, 1000);
				}
			});
		}
	}

	private void closeWebViewActivity(){
		bClose=true;
		Intent resultIntent=new Intent();
		resultIntent.putExtra("gpCode",gpCode);
		// Result code 999 carries gpCode back to the caller; then both web views are destroyed and
		// DelThis is called on each download queue.
		setResult(999, resultIntent);
		finish();
		if (webView!=null) webView.destroy();
		if (loadingWebView!=null) loadingWebView.destroy();
		for (int i=0;i<downloadQues.size();i++){
			DownLoadQue dq=downloadQues.get(i);
			dq.DelThis();
		}
	}

	private void createFloatView() {
		// 寻找出内容区域
		FrameLayout view = getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
		// 将自定义内容填充至Activity的最上层
		view.addView(mFloatLayout = (LinearLayout) getLayoutInflater().inflate(getResId( "floatview", "layout"), null));
		// The button from the "floatview" layout gets the drag and tap handling.
		mFloatView =mFloatLayout.findViewById(getResId("button", "id"));
		mFloatView.setOnTouchListener(onMovingTouchListener);
	}

	/**
	 * Returns true to keep receiving MOVE and UP; a DOWN outside the layout's visible rect returns
	 * false so the touch goes elsewhere. While isDragged is true, every event is consumed and
	 * ignored.
	 */
	public boolean onFloatViewTouch(MotionEvent event) {
		if (isDragged) return true;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isMoving = false;
				xInView = event.getX();
				yInView = event.getY();
				Rect rect = new Rect();
				mFloatLayout.getGlobalVisibleRect(rect);
				if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
					xDownInScreen = event.getRawX();
					yDownInScreen = event.getRawY();
					xInScreen = xDownInScreen;
					yInScreen = yDownInScreen;
					return true;
				} else {
					return false;
				}
			case MotionEvent.ACTION_MOVE:
				xInScreen = event.getRawX();
				yInScreen = event.getRawY();
				if (!isMoving) {
					// The first MOVE only decides whether the finger has left the slop; movement
					// starts with the next MOVE.
					isMoving = !isClickedEvent();
				} else {
					updateViewPosition();
				}
				break;
			case MotionEvent.ACTION_UP:
				// An UP still within the slop counts as a tap, which closes the activity through
				// listener.onClick.
				if (isClickedEvent()) {
					if (listener != null) {
						listener.onClick();
					}
				} else {
					if (listener != null) {
						listener.onMoved();
					}
				}
				isMoving = false;
				break;
			default:
				break;
		}
		return true;
	}

	private boolean isClickedEvent() {
		// With a slop of 16 px, a touch going down at (100,200) and up at (110,210) is a tap; a 17
		// px shift on either axis is a drag.
		int scaledTouchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
		if( (Math.abs(xDownInScreen - xInScreen) <= scaledTouchSlop)
				&& (Math.abs(yDownInScreen - yInScreen) <= scaledTouchSlop)) {
			return true;
		}
		return false;
	}

	private synchronized void updateViewPosition() {
		// Top-left is the finger minus the grab offset, clamped to the screen: with screenWidth
		// 1080 and a 150 px button, x stays in 0..930.
		int x = (int)(xInScreen-xInView);
		int y = (int)(yInScreen-yInView);
		if (x <= 0) x = 0;
		if (y <= 0) y = 0;
		int maxWidth = screenWidth  - mFloatView.getWidth();
		if (x >= maxWidth) x = maxWidth;
		int maxHeight = screenHeight - mFloatView.getHeight();
		if (y >= maxHeight) y = maxHeight;
		reLayoutContentView(x, y);

	}

	private void reLayoutContentView(int left, int top) {
		int right = left + mFloatView.getWidth();
		int bottom = top + mFloatView.getHeight();
		mFloatView.layout(left, top, right, bottom);
	}
}
