/*
 * Hosts an HTML5 game inside a full-screen WebView and carries it from splash and asset unpacking
 * through resource updates to the running game. onCreate reads manifest meta-data and package
 * info, sets up the full-screen window, and builds the CopyAssets and CheckThread helpers that
 * subclasses drive. Worker threads, timers and the JavaScript bridge never touch views directly:
 * they post numbered messages to baseHandler, which runs the matching step on the main thread.
 * Results return to the page through callFunction and toSendJsCallback, which evaluate gbxBridge
 * calls in the game WebView. Download progress arrives through downLoadHandler, and finished files
 * are moved into place by copyDownloadFiles; most hooks here are empty so subclasses can fill them
 * in.
 */
package com.evtalix.h5qp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.net.HttpHandler;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.evtalix.h5qp.plugin.Alipay;
import com.evtalix.h5qp.plugin.C3rdParty;
import com.evtalix.h5qp.plugin.WeChat;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the permission callbacks so EasyPermissions can report results, and AppIdsUpdater so
 * OnIdsAvailable can receive the device identifiers.
 */
public class BaseWebViewActivity extends Activity implements EasyPermissions.PermissionCallbacks, IdentifierHelper.AppIdsUpdater {

    public String applicationId = "";  // AndroidManifest.xml中获取的包名
    public String appVersionName = "";  // 版本名称 (例如 "1.0")
    public String appName = "";  // app应用名
    public String oaid = ""; // 获取的OAID信息
    public String vaid = ""; // 获取的VAID信息
    public String aaid = ""; // 获取的AAID信息
    public String channel = "";   //渠道号

    public String getConfigUrl = ""; // 获取 游戏配置 的url
    public String oaidCertUrl = ""; // 获取 oaid证书 的url
    public String oaidCert = ""; // oaid证书

    public Config config; // 保存游戏更新信息
    public ImageView imageView; // 引导页
    public AlertDialog downloadDialog; // 版本更新提示框

    public String TAG = "H5qp";
    public String gamePath; // 本地游戏存储路径
    public String filePath; // 内部文件存储路径
    public String resUrl; // 获取游戏更新资源url
    public String downloadPath; // 本地下载路径路径
    public JSONObject appConfig; // 游戏配置列表
    public boolean bLocal; // 是否加载本地游戏
    /**
     * Passed to the page as gbxBridge.version in initGameWebView.
     */
    public int apiVersion = 5; // h5qp控制版本
    public int appVersionCode = 0;  // 版本号
    public int appId; // 游戏id
    /**
     * Both insets start at 0 and stay there below API 28, or when the device reports no cutout
     * rectangles; otherwise they are filled by the runnable posted in onCreate, so code reading
     * them immediately after onCreate may still see 0.
     */
    public int safeInsetLeft = 0; // 刘海屏参数
    public int safeInsetRight = 0; // 刘海屏参数
    /**
     * Filled from the "dynamic" key of appConfig in setAppConfig.
     */
    public boolean bDynamic;
    public boolean bUpdateRes; // 是否更新游戏模式
    public String gameUrl; // 游戏url
    public String updateUrl; // 大厅更新地址
    public String sdk; // 用的哪个提供sdk
    public String partner; // 用的哪个渠道编译
    public String gameName; // 大厅名称
    public int cplSDK = 0;  //支付SDK选择
    public int shareSDK = 0; //分享SDK选择
    public int adSDK = 0; //广告SDK选择

    public WebView webView; // 游戏webview
    public WebView loadingWebView; // loading界面的webview
    public RelativeLayout mLayout; // 游戏主布局元素
    public RelativeLayout mLoading; // loading界面的布局元素
    public String checkFile; /*资源数据文件*/
    public String listFilename; /*原始资源文件名字*/
    public String verFilename; /*原始资源版本文件名字*/
    public String sectionFilename; /*保存游戏入口信息*/

    public String localConfig; /*保存游戏配置*/
    public String configFilename; /*保存游戏配置信息*/

    public String copyFilename; /*原始拷贝资源文件名字*/
    /**
     * StartUpdate appends one queue for "main/lobby" on every call.
     */
    public ArrayList<DownLoadQue> downloadQues = new ArrayList<DownLoadQue>(); //下载游戏任务管理器
    public boolean bCopied = false;  // 文件是否复制完成标识
    public Alipay alipay;
    /**
     * Arms the double-back exit: true for 2 seconds after the first back press, then reset by a
     * timer thread.
     */
    public boolean bExit = false; // 是否退出
    /**
     * Starts false, so the first onResume after the game WebView exists sends one foreground
     * notice; onStop clears it only when the whole process has left the foreground.
     */
    public boolean bActive = false;  // 程序是否转前台
    /**
     * Cleared when the 998/999 activity result comes back in onActivityResult.
     */
    public boolean bOpenWebView = false; // 程序是否打开了webview窗口
    public String orientation; // 窗口显示横竖

    /**
     * Message codes for baseHandler; each value from 0 to 20 is distinct and has its own branch,
     * or none. downLoadHandler uses its own codes 1 to 4, which are unrelated to these.
     */
    public static final int SPLASH_END = 0;
    public static final int COPY_ASSETS_FINISH = 1;
    public static final int COPY_ASSETS_FAILED = 2;
    public static final int VER_FILELIST_COMPLETE = 3;
    public static final int NEED_UPDATE = 4;
    public static final int COPY_FILE_FAILED = 5;
    public static final int UPDATE_FINISH = 6;
    public static final int WILL_ENTER_GAME = 7;
    public static final int GAME_READY = 8;
    public static final int THIRD_PARTY_ERROR = 9;
    public static final int CALL_JS_FUNCTION = 10;
    public static final int DO_JS_REQUEST = 11;
    public static final int LOADING_WEBVIEW_JS = 12;
    public static final int SECTION_NOT_FOUND = 13;
    public static final int GAME_FILE_NOT_FOUND = 14;
    public static final int NEED_UPDATE_APP = 15;
    public static final int SDK_PAY_END = 16;
    public static final int SEND_CALLBACK = 17;
    public static final int UPDATE_INFO = 18;
    public static final int UPDATE_PROGRESS = 19;
    public static final int UPDATE_TEXT = 20;

    public Vibrator vibrator; // 震动实例对象
    public WeChat weChat;
    public boolean bSupportMiit = false; // 是否支持移动安全联盟
    private boolean bVibrating = false;

    public boolean bLoadingOK = false;    // loading界面是否加载完毕
    public boolean bDebug = false; // 是否调试模式

    /**
     * Created as the last step of onCreate; the VER_FILELIST_COMPLETE branch, setAppConfig and
     * updateFinish all call into it, so they must not run before onCreate has finished.
     */
    public CheckThread checkThread;
    public CopyAssets copyAssets;

    // 注册广播监听锁屏事件
    private void registerScreenActionReceiver() {
        // Only screen-off and screen-on are added to this filter; user-present is not in it.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        //注册 BroadcastReceiver
        registerReceiver(receiver, filter);
    }
    //取消注册
    private void unregisterScreenActionReceiver() {
        // Paired with the registration made in onCreate and called once, from onDestroy.
        unregisterReceiver(receiver);
    }

    /**
     * Turns screen-off and screen-on into onVisibilityChange calls to the page; nothing is sent
     * until the game WebView exists.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_SCREEN_OFF.equals(action)) {
                //锁屏
                if(webView != null){
                    // true tells the page it is hidden; screen-on below sends false.
                    callFunction("onVisibilityChange",true);  //进后台
                }
            } else if(Intent.ACTION_SCREEN_ON.equals(action)) {
                //亮屏
                if(webView != null){
                    callFunction("onVisibilityChange",false); //进前台
                }
            } else if(Intent.ACTION_USER_PRESENT.equals(action)) {
                //解锁
            }
        }
    };

    // 检验程序是否在前台
    public boolean isAppOnForeground() {
        // Scans the running processes for this package at IMPORTANCE_FOREGROUND. A null process
        // list counts as background. onStop uses this so that switching between screens of the
        // same app does not report the game as hidden.
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /*post操作*/
    public Handler baseHandler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
        // Bound to the Looper of the thread that constructs the activity, which is the main
        // thread. requireNonNull fails fast if that thread has no looper. Every UI and WebView
        // step below runs here, so callers on other threads post a Message instead of calling the
        // step directly.
        @Override
        public void handleMessage(Message msg) {
            final Bundle data = msg.getData();
            super.handleMessage(msg);
            // Codes without a branch are ignored. Payloads travel in the Bundle, except
            // CALL_JS_FUNCTION and SEND_CALLBACK, which carry their object argument in msg.obj.
            switch (msg.what) {
                case SPLASH_END:
                    splashEnd(); break;
                case UPDATE_PROGRESS:
                    setLoadingProgress(data.getInt("progress")); break;
                case UPDATE_TEXT:
                    setLoadingTxt(data.getString("text")); break;
                case UPDATE_INFO:
                    setLoadingProgress(data.getInt("progress"));
                    setLoadingTxt(data.getString("text")); break;
                case WILL_ENTER_GAME:
                    willEnterGame(); break;
                case SDK_PAY_END:
                    sdkPayEnd(msg); break;
                case THIRD_PARTY_ERROR:
                    thirdPartyError(data.getInt("callbackId"), data.getString("channel"), data.getInt("code"), data.getString("msg")); break;
                case CALL_JS_FUNCTION:
                    callJSFunction(data.getString("functionName"), msg.obj); break;
                case DO_JS_REQUEST:
                    doJSRequest(data.getString("data")); break;

                case LOADING_WEBVIEW_JS:
                    loadingWebViewJS(data.getString("js")); break;

                case SECTION_NOT_FOUND:
                    sectionNotFound(); break;

                case COPY_ASSETS_FAILED:
                    copyAssetsFailed(); break;
                case COPY_ASSETS_FINISH:
                    copyAssetsFinish(data.getString("name")); break;
                case VER_FILELIST_COMPLETE:
                    checkThread.DoUpdateFileList(); break;
                case NEED_UPDATE:
                    // The "flist" list must be flat triplets; StartUpdate reads it three entries
                    // at a time.
                    StartUpdate(data.getStringArrayList("flist")); break;
                case NEED_UPDATE_APP:
                    showUpdateAppDialog(data.getString("js")); break;
                case COPY_FILE_FAILED:
                    copyFileFailed(data.getString("name")); break;
                case UPDATE_FINISH:
                    // A missing name falls back to the lobby path, so updateFinish always receives
                    // a non-null path.
                    String path = data.getString("name");
                    if(path == null) path = "main/lobby";
                    updateFinish(path); break;
                case GAME_FILE_NOT_FOUND:
                    gameFileNotFound(); break;
                case GAME_READY:
                    // Readiness is handed to the application object instead of the local gameReady
                    // hook.
                    BaseApp.getInstance().gameReady(); break;
                case SEND_CALLBACK:
                    toSendJsCallback(data.getInt("callbackId"), msg.obj, data.getInt("code"), data.getString("msg")); break;
            }
        }
    };

    /**
     * Time of the last game-download progress report, used to throttle reports; 0 means the next
     * report goes out at once. Reset in onCreate, StartUpdate and downloadGame.
     */
    private long downbeginTime;
    /**
     * Receives download events keyed by the "name" of the queue or path: 1 progress, 2 done, 3
     * failed, 4 cancelled. Each is forwarded to the matching download method below.
     */
    public HttpHandler downLoadHandler = new HttpHandler() {
        @Override
        public void handleMessage(Message msg) {
            final Bundle data = msg.getData();
            String path = data.getString("name");
            switch (msg.what) {
                case 1://下载进行中
                    // "size" is the total and "oksize" the amount received so far;
                    // downloadProgress turns these into a percentage.
                    long mSize = data.getLong("size");
                    long loadedSize = data.getLong("oksize");
                    downloadProgress(path, loadedSize, mSize);
                    break;
                case 2://下载完成
                    downloadCompleted(path);
                    break;
                case 3://下载失败
                    downloadFailed(path);
                    break;
                case 4://下载取消
                    downloadCancel(path);
                    break;
            }
        }
    };

    /**
     * Runs the setup in a fixed order: window and cutout flags, orientation, content view,
     * meta-data and package info, file names by partner, and finally the helper objects that read
     * these fields.
     */
    @TargetApi(Build.VERSION_CODES.P)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cutout API exists only from API 28, so older devices skip this block and keep zero
        // insets.
        if (Build.VERSION.SDK_INT >= 28) {
            // 创建一个WindowManager.LayoutParams对象，在这个对象中对layoutInDisplayCutoutMode属性进行设置
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            // 当有刘海的时候总是显示（ LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS）；
            // 当有刘海的时候永不显示（ LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER）；
            // 当有刘海的时候，在竖屏模式下显示，在横屏模式下不显示（ LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT）。
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            this.getWindow().setAttributes(lp);

            // Lets content lay out under the status bar so the short-edges cutout mode can use
            // that area.
            View decorView = this.getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);

            // Root window insets are only available once the decor view is attached, so the read
            // is deferred with post; a null cutout means no notch and leaves the insets at 0.
            decorView.post( new Runnable() {
                @Override
                public void run() {
                    DisplayCutout mDisplayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                    if (mDisplayCutout == null) {
                        return;
                    }
                    // 在刘海屏区域显示内容。刘海屏区域不属于安全区域。

                    List<Rect> rects = mDisplayCutout.getBoundingRects();
                    // No bounding rectangles means no notch: the safe insets are left unchanged
                    // and only a log line is written.
                    if (rects == null || rects.size() == 0) {
                        myLog("不是刘海屏");
                    } else {
                        myLog("刘海屏数量:" + rects.size());
                        for (Rect rect : rects) {
                            myLog("刘海屏区域：" + rect);
                        }

                        // 获取刘海屏与圆角的安全区域，其中 left、top、right、bottom 分别代表从屏幕邊缘到安全区域的距离。
                        safeInsetLeft = mDisplayCutout.getSafeInsetLeft();
                        // Only the left and right insets are stored on the fields; top and bottom
                        // are logged and then dropped.
                        safeInsetRight = mDisplayCutout.getSafeInsetRight();
                        myLog("安全区域距离屏幕左边的距离 SafeInsetLeft:" + mDisplayCutout.getSafeInsetLeft());
                        myLog("安全区域距离屏幕右部的距离 SafeInsetRight:" + mDisplayCutout.getSafeInsetRight());
                        myLog("安全区域距离屏幕顶部的距离 SafeInsetTop:" + mDisplayCutout.getSafeInsetTop());
                        myLog("安全区域距离屏幕底部的距离 SafeInsetBottom:" + mDisplayCutout.getSafeInsetBottom());
                    }
                }
            });
        }

        // Expected to be present in the meta-data: the equals calls here and in onActivityResult
        // are made on this value.
        orientation = (String) SysTools.GetMetaData("appinfo.orientation");

        // Orientation is forced in code only when SDK_INT is exactly 26; every other version
        // leaves the requested orientation as it is.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if(orientation.equals("sensorLandscape")){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);//设置screenOrientation=“sensorLandscape”
            }else if(orientation.equals("portrait")){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        // Must come before setContentView below, because Android rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Whenever the system bars reappear, for example after a swipe, the immersive flags are
        // applied again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        hideSystemUiVisibility();
                    }
                });

        // The layout is resolved by name through getResId, which gives 0 if no such resource
        // exists.
        setContentView(getResId("webview", "layout"));
        registerScreenActionReceiver();

        // Parent layout for both the loading WebView and the game WebView.
        mLayout = (RelativeLayout) findViewById(getResId("webView", "id"));

        filePath = getFilesDir().getPath();
        // These five keys are cast without a null check, so each must exist with the matching
        // type; a missing debug flag would fail when the Boolean is unboxed.
        appId = (int) SysTools.GetMetaData("appinfo.appid");
        updateUrl = (String) SysTools.GetMetaData("appinfo.updateurl");
        sdk = (String) SysTools.GetMetaData("appinfo.sdk");
        partner = (String) SysTools.GetMetaData("appinfo.partner");
        bDebug = (Boolean) SysTools.GetMetaData("appinfo.debug");

        // Optional keys: when one is absent the default already in the field is kept ("" or 0).
        if (SysTools.GetMetaData("appinfo.getconfigurl") != null) {
            getConfigUrl = (String) SysTools.GetMetaData("appinfo.getconfigurl");
        }
        if (SysTools.GetMetaData("appinfo.cplsdk") != null) {
            cplSDK = (int) SysTools.GetMetaData("appinfo.cplsdk");
        }
        if (SysTools.GetMetaData("appinfo.sharesdk") != null) {
            shareSDK = (int) SysTools.GetMetaData("appinfo.sharesdk");
        }
        if (SysTools.GetMetaData("appinfo.adsdk") != null) {
            adSDK = (int) SysTools.GetMetaData("appinfo.adsdk");
        }

        //获取包名和版本名
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            applicationId = packInfo.packageName;
            appVersionName = packInfo.versionName;
            appVersionCode = packInfo.versionCode;

            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(applicationId, 0);
            appName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Chooses the resource list file names by partner; any other partner leaves listFilename
        // and verFilename null.
        if(partner.equals("lobby")) {
            listFilename = "filelist.tdf";
            verFilename = "files.txt.ver";
        } else if (partner.equals("fangka")) {
            listFilename = "files.txt";
            verFilename = "files.txt.ver";
            // channel is read only for this partner; in every other case it stays "" and is
            // appended as empty in setAppConfig.
            channel = (String) SysTools.GetMetaData("appinfo.channel");
        }

        sectionFilename = "section.txt";
        configFilename = "config.cnf";
        copyFilename = "copy.txt";

        // The helpers are built last so they see filePath and the file names set above. CopyAssets
        // works from the "release" assets into the internal files directory.
        downbeginTime = 0L;
        copyAssets = new CopyAssets(this, getApplicationContext(),"release", filePath);
        checkThread = new CheckThread(this);
    }

    /**
     * Restores the hidden bars whenever the window regains focus, for example after a dialog or
     * toast steals it.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) { hideSystemUiVisibility(); }
    }

    @Override
    public void onStart() {
        super.onStart();
        myLog("onStart");
        if(m3rdParty != null){
            m3rdParty.OnStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        myLog("onPause");
        if(m3rdParty != null){
            m3rdParty.OnPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        myLog("onRestart");
        if(m3rdParty != null){
            m3rdParty.OnRestart();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        myLog("onStop");
        // Marks the game inactive and tells the page only if the entire process has lost the
        // foreground; this is what lets the next onResume send its foreground notice.
        if(!isAppOnForeground()){
            bActive = false;
            if(webView != null){
                callFunction("onVisibilityChange",true);  //进后台
            }
        }
        if(m3rdParty != null){
            m3rdParty.OnStop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        myLog("onResume");
        // The bActive guard means a resume after a stop that never cleared it sends no extra
        // foreground notice.
        if(!bActive){
            bActive = true;
            if(webView != null){
                callFunction("onVisibilityChange",false); //进前台
            }
        }
        if(m3rdParty != null){
            m3rdParty.OnResume();
        }
    }

    /**
     * When set, lifecycle, back key, new-intent and activity-result events go to the third-party
     * handler. When null, the defaults in this class apply instead: exit on back and the 998/999
     * result handling.
     */
    public C3rdParty m3rdParty;
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        myLog("onActivityResult");
        if (m3rdParty != null) {
            m3rdParty.onActivityResult(requestCode, resultCode, data);
        }else{
            // Result of the window opened with request 998: restores the orientation from
            // meta-data and passes the result's "gpCode" extra to the page as onLifeWindowClosed.
            // The data intent must be non-null here.
            if(requestCode == 998 && resultCode == 999){
                bOpenWebView = false;
                if(orientation.equals("sensorLandscape")){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }else if(orientation.equals("portrait")){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                callFunction("onLifeWindowClosed", data.getStringExtra("gpCode"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onNewIntent(Intent intent) {
        myLog("onNewIntent");
        if (m3rdParty != null) {
            m3rdParty.onNewIntent(this, intent);
        }
        super.onNewIntent(intent);
    }

    protected void onDestroy() {
        myLog("onDestroy");
        // Unregistered first so no screen event can reach callFunction while the WebView is being
        // torn down.
        unregisterScreenActionReceiver();
        if(m3rdParty != null){
            m3rdParty.OnDestroy();
        }
        // The view is detached from its parent before destroy, and the field is nulled so later
        // setWebViewJs and callFunction calls return early instead of using a destroyed view.
        if(webView != null){
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        if(downloadDialog != null && downloadDialog.isShowing()){
            downloadDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        myLog("onBackPressed");
        if(m3rdParty != null){
            m3rdParty.OnBackPressed();
        }else{
            exitGame();  // 默认是退出游戏
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        myLog("onKeyDown");
        // The back key is always consumed: onBackPressed runs first, and then the third-party
        // handler, if any, also gets OnKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            if(m3rdParty != null){
                m3rdParty.OnKeyDown();
            }
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Sticky immersive mode: the navigation and status bars stay hidden and only reappear briefly
     * after a swipe, which the listener from onCreate then undoes.
     */
    private void hideSystemUiVisibility() {
        //底部导航隐藏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                        View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * appConfig must be loaded before this call. The "local", "dynamic" and "updateRes" values are
     * unboxed into booleans, so a missing key fails here. The order matters: oaidCertUrl is set
     * before getOaidCert at the end, which fetches the certificate.
     */
    public void setAppConfig() {
        gameUrl = appConfig.getString("gameUrl");
        bLocal = appConfig.getBoolean("local");
        bDynamic = appConfig.getBoolean("dynamic");
        bUpdateRes = appConfig.getBoolean("updateRes");
        resUrl = appConfig.getString("resUrl");
        gameName = appConfig.getString("gameName");
        oaidCertUrl = appConfig.getString("certAddr");
        String DiyChannel = (String) SysTools.GetMetaData("appinfo.talkingdatachannel");
        String talkingDataId = appConfig.getString("talkingDataId");
        // Analytics start only for a non-empty id; the channel passed is the meta-data channel
        // followed by channel, for example "abc" and "01" give "abc01".
        if (talkingDataId != null && !talkingDataId.isEmpty()) {
            TalkingDataGA.init(this, talkingDataId, DiyChannel + channel);
        }
        //bugly_buildid统计
        String bugly_buildid = appConfig.getString("buglyId");
        // Crash reporting starts only when a non-empty build id is configured.
        if (bugly_buildid != null && !bugly_buildid.equals("")) {
            CrashReport.initCrashReport(getApplicationContext(), bugly_buildid, false);
        }
        checkThread.getOaidCert(); //获取oaid证书
    }

    /**
     * Finds the loading layout, then queues SPLASH_END rather than calling splashEnd directly, so
     * splashEnd runs on a later pass of the main loop.
     */
    public void initLoading() {
        mLoading = (RelativeLayout) findViewById(getResId("loading", "id"));

        Message message = new Message();
        message.what = SPLASH_END;
        baseHandler.sendMessage(message);
    }

    /**
     * Looks resources up by name, which keeps the code independent of generated resource
     * constants; a missing name yields 0.
     */
    public int getResId(String variableName, String resourcesName){
        return getResources().getIdentifier(variableName, resourcesName,getPackageName());
    }

    /**
     * getString throws Resources.NotFoundException when no string with this name exists.
     */
    public String getResString(String variableName){
        return getResources().getString(getResources().getIdentifier(variableName, "string",getPackageName()));
    }

    /**
     * Writes only in debug mode; the JavaScript log bridge writes to the log without this check.
     */
    public void myLog(String txt){
        if(bDebug == true){ Log.d(TAG, txt); }
    }

    /**
     * The splash image is added after the loading WebView, so it is drawn above it until something
     * removes or hides it. The WebView's black background avoids a white flash before its page
     * paints.
     */
    public void initLoadingWebView() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        loadingWebView = new WebView(getApplicationContext());
        loadingWebView.setLayoutParams(params);
        loadingWebView.setBackgroundColor(0xFF000000);
        initWebViewSettings(loadingWebView);
        mLayout.addView(loadingWebView);

        imageView = new ImageView(this);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mLayout.addView(imageView);
        SysTools.scaleImage(this, imageView, getResId("splash", "drawable"));
    }

    /**
     * Needs mLoading from initLoading and must run on the main thread, which the UPDATE_TEXT and
     * UPDATE_INFO messages provide.
     */
    protected void setLoadingTxt(String message) {
        myLog(message);
        TextView mLoadingTxt = (TextView) mLoading.findViewById(getResId("loading_txt", "id"));
        mLoadingTxt.setText(message);
    }

    /**
     * The fraction is cut off by the int cast, for example 57.9 is shown as 57.
     */
    protected void setLoadingProgress(double progress) {
        myLog(progress + "");
        ProgressBar progressBar = (ProgressBar) mLoading.findViewById(getResId("loading_progressBar", "id"));
        progressBar.setProgress((int) progress);
    }

    /**
     * Creates the game WebView hidden and exposes the "gbxBridge" object to the page. Its methods
     * run on a WebView binder thread, not the main thread, so startEvent posts DO_JS_REQUEST to
     * baseHandler instead of calling BaseApp directly.
     */
    @SuppressLint({"JavascriptInterface"})
    public void initGameWebView() {
        myLog("initGameWebView");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(params);
        mLayout.addView(webView);
        webView.setVisibility(View.INVISIBLE);
        initWebViewSettings(webView);
        webView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void log(String message) { //js调用的日志接口
                Log.d(TAG, message);
            }

            @JavascriptInterface
            public void startEvent(String data) {
                Message message = new Message();
                message.what = DO_JS_REQUEST;
                Bundle bundle = new Bundle();
                bundle.putString("data", data);
                message.setData(bundle);
                baseHandler.sendMessage(message);
            }
        }, "gbxBridge");

        // Sets deviceType and version (apiVersion, 5 by default) on the page-side gbxBridge
        // object.
        String js = "gbxBridge.deviceType='android';gbxBridge.version=" + apiVersion + ";";
        setWebViewJs(js);
        // This switch is static and applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(bDebug); // 调试模式下开启js调试
    }

    /**
     * Chooses the page: local mode with a downloaded index.html uses that copy, local mode without
     * one falls back to the bundled asset, and non-local mode loads gameUrl. gamePath is joined by
     * plain concatenation, so it must end with a separator.
     */
    public void loadGameHtml() {
        myLog("loadGameHtml");
        File file = new File(gamePath + "index.html");
        if (!file.exists() && bLocal) {
            webView.loadUrl("file:///android_asset/release/index.html");
        } else if (file.exists() && bLocal) {
            webView.loadUrl("file://" + gamePath + "index.html");
        } else {
            webView.loadUrl(gameUrl);
        }
    }

    /**
     * Shared by both WebViews. The cache path is built from gamePath, so gamePath has to be set
     * before either view is created.
     */
    public void initWebViewSettings(WebView webView) {
        WebSettings localWebSettings = webView.getSettings();
        localWebSettings.setJavaScriptEnabled(true);
        localWebSettings.setDomStorageEnabled(true);
        localWebSettings.setDatabaseEnabled(true);
        localWebSettings.setSupportZoom(false);
        localWebSettings.setDisplayZoomControls(false);
        localWebSettings.setBuiltInZoomControls(false);
        localWebSettings.setTextZoom(100);
        localWebSettings.setAppCacheEnabled(true);
        localWebSettings.setAppCachePath(gamePath + "webViewCache");
        localWebSettings.setAllowFileAccess(true); // 是否允许访问系统文件
        localWebSettings.setSavePassword(false);
        localWebSettings.setLoadsImagesAutomatically(true); //开启自动加载图片功能
        localWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //优先使用缓存，缓存不存在时从网络加载
        localWebSettings.setAllowUniversalAccessFromFileURLs(false); //不允许本地页面的Js访问其他来源
        localWebSettings.setAllowFileAccessFromFileURLs(true); //允许本地页面的Js读取本地游戏文件
        localWebSettings.setUseWideViewPort(true); //设置此属性，可任意比例缩放。
        localWebSettings.setLoadWithOverviewMode(true); //缩放至屏幕的大小
        localWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        localWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        localWebSettings.setSupportMultipleWindows(true);
        localWebSettings.setGeolocationEnabled(true); //启用地理定位
        localWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
    }

    /**
     * Runs script in the loading WebView and does nothing if it does not exist. Below API 18,
     * script goes through loadUrl with the javascript: scheme; above, evaluateJavascript runs it,
     * where the leading "javascript:" parses as a statement label and the result is discarded.
     */
    public void setSysWebViewJs(String js) {
        if(loadingWebView == null) return;
        if (android.os.Build.VERSION.SDK_INT < 18){
            loadingWebView.loadUrl("javascript:" + js);
        }else {
            loadingWebView.evaluateJavascript("javascript:" + js, null);
        }
    }

    /**
     * Same as setSysWebViewJs, but for the game WebView; it returns early until initGameWebView
     * has created the view and again after onDestroy.
     */
    public void setWebViewJs(String js) {
        if(webView == null) return;
        if (android.os.Build.VERSION.SDK_INT < 18){
            webView.loadUrl("javascript:" + js);
        }else {
            webView.evaluateJavascript("javascript:" + js, null);
        }
    }

    // 转义后可安全放入js单引号字符串
    private static String escapeJsString(String s) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled again; for example it's becomes it\'s and a\b becomes a\\b. String.valueOf
        // turns null into the text "null".
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Wraps the result as JSON with data, code and msg, escapes it, and evaluates
     * gbxBridge.sendCallback(id,'json'); for callback 3 with code 0 the script starts with
     * gbxBridge.sendCallback(3,'. It touches the WebView, so callers off the main thread go
     * through SEND_CALLBACK.
     */
    public void toSendJsCallback(int callbackId, Object arg, int error, String msg) {
        JSONObject retObj = new JSONObject();
        retObj.put("data", arg);
        retObj.put("code", error);
        retObj.put("msg", msg);
        myLog("callbackid:" + callbackId + "-------" + retObj.toString());
        String sendCallback = "gbxBridge.sendCallback(" + callbackId + ",'" + escapeJsString(retObj.toString()) + "')";
        setWebViewJs(sendCallback);
    }

    /**
     * Variant of callFunction for any thread: it defers the call to the main thread through
     * CALL_JS_FUNCTION, with the argument carried in msg.obj.
     */
    public void toCallFunction(String functionName, Object obj) {
        Message message = new Message();
        message.what = CALL_JS_FUNCTION;
        Bundle bundle = new Bundle();
        bundle.putString("functionName", functionName);
        message.obj = obj;
        message.setData(bundle);
        baseHandler.sendMessage(message);
    }

    /**
     * Adds channel and bundleid to the caller's JSON object in place, reports success with code 0
     * and an empty msg, and then clears the third-party handler's pending callback id.
     */
    public void Call3rdSuccess(int callbackId, String channel, JSONObject data){
        data.put("channel", channel);
        data.put("bundleid", applicationId);
        toSendJsCallback(callbackId, data, 0, "");
        if(m3rdParty != null){ m3rdParty.resetCallbackID(); }
    }

    /**
     * The pending callback id is cleared only when the third-party handler confirms that this id
     * is the one that failed.
     */
    public void Call3rdError(int callbackId, String channel, int error, String msg) {
        JSONObject param = new JSONObject();
        param.put("channel", channel);
        toSendJsCallback(callbackId, param, error, msg);
        if(m3rdParty != null && m3rdParty.checkErrorId(callbackId)){ m3rdParty.resetCallbackID(); }
    }
    /**
     * Sends {name, args} to the page through gbxBridge.callFunction. It evaluates script directly,
     * so it must be called on the main thread; it is a no-op while webView is null.
     */
    public void callFunction(String functionName, Object obj) {
        JSONObject retObj = new JSONObject();
        retObj.put("name", functionName);
        retObj.put("args", obj);
        String back = "gbxBridge.callFunction('" + escapeJsString(retObj.toString()) + "')";
        setWebViewJs(back);
        if(bDebug == true){ myLog(retObj.toString()); }
    }

    // 转发微信回调事件
    public void WeChat(String event, int callbackId, Map map) {
        Log.d(TAG, event + " ," + map.toString());
        if (weChat != null) {
            weChat.onWeChatEvent(event, callbackId, map);
        }
    }

    /**
     * Same forwarding as WeChat: map must be non-null, and the event is dropped while alipay is
     * null.
     */
    public void Alipay(String event, int callbackId, Map map) {
        Log.d(TAG, event + " ," + map.toString());
        if (alipay != null) {
            alipay.onAlipayEvent(event, callbackId, map);
        }
    }

    /**
     * Waits one second on a new Timer thread, then posts WILL_ENTER_GAME so willEnterGame, and
     * with it initGameWebView, runs on the main thread.
     */
    public void waitingForEnterGame() {
        new Timer().schedule(new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = WILL_ENTER_GAME;
                baseHandler.sendMessage(message);
            }
        }, 1000L);
    }

    /**
     * The first back press shows a toast and opens a 2-second window; a second press inside that
     * window shuts the app down through BaseApp. The flag is reset from the timer thread.
     */
    public void exitGame() {
        if (!bExit) {
            bExit = true;
            Toast.makeText(this, this.getResString("again_touch_quit") + "！", Toast.LENGTH_SHORT).show();
            new Timer().schedule(new TimerTask() {
                public void run() {
                    bExit = false;
                }
            }, 2000);
        } else {
            BaseApp.getInstance().shutdownApp();
        }
    }

    /**
     * Modal update prompt that cannot be dismissed: both buttons end the process, and "update now"
     * first opens the URL in a viewer. The URL arrives under the "js" key of NEED_UPDATE_APP. The
     * dialog is kept in downloadDialog so onDestroy can dismiss it.
     */
    public void showUpdateAppDialog(final String downloadUrl) {
        downloadDialog = new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(this.getResString("new_version"))
                .setMessage(this.getResString("new_version_look"))
                .setPositiveButton(this.getResString("update_now"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(downloadUrl);
                        intent.setData(content_url);
                        startActivity(intent);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).setNegativeButton(this.getResString("exit_app"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).show();
    }

    /**
     * The list is flat triplets of path, size and a third value passed on to AddTask. For example
     * [a.js, 120, x, b.png, 64, y] yields two tasks, at i = 0 and i = 3. A length that is not a
     * multiple of three overruns the list, and a size that is not a number throws
     * NumberFormatException.
     */
    protected void StartUpdate(ArrayList<String> list) {
        downbeginTime = 0L;
        setLoadingProgress(0.0);
        setLoadingTxt(this.getResString("download_update") + "...(0%)");

        DownLoadQue downLoadQue = new DownLoadQue(downLoadHandler, "main/lobby", 6, true);
        downloadQues.add(downLoadQue);
        int i = 0;
        while (i < list.size()) {
            String lFilePath = list.get(i); // 文件路径
            String lDownloadUrl = resUrl + lFilePath; // 下载路径
            String lLocalFilePath = downloadPath + "main/lobby/" + lFilePath; // 本地下载路径
            int  lFileSize = Integer.parseInt(list.get(i + 1)); // 获取文件大小
            // Entries whose resolved path falls outside the lobby download folder, such as a path
            // with "../", are logged and skipped.
            if (isInsideFolder(downloadPath + "main/lobby", lLocalFilePath)) {
                downLoadQue.AddTask(lDownloadUrl, lFilePath, lLocalFilePath, list.get(i+2), lFileSize);
            } else {
                myLog("skip file outside download folder: " + lFilePath);
            }
            i += 3;
        }
        downLoadQue.Start();
    }

    // 判断文件路径是否位于指定目录之内
    private static boolean isInsideFolder(String folder, String filePath) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Clamps the percentage at 100; for example 512 of 2048 gives 25.0, shown as "25.0", with 25
     * as the progress value. With mSize 0 the double division gives Infinity, clamped to 100, or
     * NaN when nothing has loaded yet.
     */
    public void downloadProgress(String path, long loadedSize, long mSize) {
        double percent = Math.min(100d, (loadedSize * 1d / mSize) * 100);
        String showProgress = String.format( "%.1f", percent);
        double progress = Math.floor(percent);
        // Game downloads are reported to the page at most once every 200 ms, with the "game/"
        // prefix removed, so game/poker is reported as poker.
        if(path.indexOf("game/") == 0){
            long currentTime = System.currentTimeMillis();
            if(downbeginTime == 0L || (currentTime - downbeginTime) >= 200){
                downbeginTime = System.currentTimeMillis();
                JSONObject retObj = new JSONObject();
                retObj.put("progress", progress);
                retObj.put("name", path.substring(5));
                callFunction("onDownloadGameProgress", retObj);
            }
        }else if(path == "main/lobby"){
            setLoadingProgress(progress);
            setLoadingTxt(this.getResString("download_update") + "..." + "(" + showProgress + "%)");
        }
    }

    /**
     * Hook for subclasses; the base splash step does nothing.
     */
    public void splashEnd() {}

    /**
     * Shows the failure and, 3 seconds later, runs the same CopyAssets runnable again on a new
     * thread; every further failure schedules another retry the same way.
     */
    public void copyAssetsFailed() {
        setLoadingProgress(0.0);
        setLoadingTxt(this.getResString("unzip_fail") + "...");
        new Timer().schedule(new TimerTask() {
            public void run() {
                new Thread(copyAssets).start(); // 重新解压
            }
        }, 3000L);
    }

    public void copyAssetsFinish(String path) {}

    /**
     * Retries the move for the same path; copyDownloadFiles posts COPY_FILE_FAILED again if the
     * move fails once more.
     */
    public void copyFileFailed(String path) {
        copyDownloadFiles(path);
    }

    /**
     * The base step only removes stale files through CheckThread; subclasses receive the finished
     * path and extend this.
     */
    public void updateFinish(String path) {
        checkThread.deleteUselessFiles();
    }

    public void gameFileNotFound() {}

    /**
     * Reached one second after waitingForEnterGame through WILL_ENTER_GAME.
     */
    public void willEnterGame() {
        initGameWebView();
    }

    public void gameReady() {}

    /**
     * Shows the missing section file name on the loading screen.
     */
    public void sectionNotFound() {
        setLoadingTxt("could not find " + sectionFilename);
    }

    /**
     * The empty methods from here on are hooks that subclasses override for platform accounts,
     * payments, pages and ads; the base class does nothing for them.
     */
    public void usrReg() {}

    public void missionCompleted(List list) {}

    public void UnifiedPay(int callbackId, List list) {}

    public void UnifiedAction(int callbackId, List list) {}

    public void UnifiedSendUserInfo(int callbackId, List list) {}

    public void UnifiedSwitch(int callbackId, List list) {}

    public void UnifiedExit(int callbackId, List list) {}

    public void UnifiedLogin(int callbackId, List list) {}

    public void UnifiedLogout(int callbackId, List list) {}

    public void usrLogin(List list) {}

    /**
     * Payment completion is handed to the application object, with the original message passed
     * along.
     */
    public void sdkPayEnd(Message msg) { BaseApp.getInstance().sdkPayEnd(msg); }

    public void usrPay(List list) {}

    public void openShopPage(List list) {}

    public void openGameCenter(List list) {}

    public void openRewardVideoAd(int callbackid, List param) {}

    public void openActivityPage(List list) {}

    public void openMissionPage(List list) {}

    /**
     * Reports the error to the page through Call3rdError on the main thread.
     */
    public void thirdPartyError(int callbackid, String channel, int code, String msg) {
        Call3rdError(callbackid, channel, code, msg);
    }

    public void callJSFunction(String functionName, Object msg) {
        callFunction(functionName, msg);
    }

    /**
     * The bridge request string reaches BaseApp on the main thread, via startEvent and
     * DO_JS_REQUEST.
     */
    public void doJSRequest(String data) {
        BaseApp.getInstance().doJSRequest(data);
    }

    /**
     * Applies loading-screen script queued by setHintText, on the main thread.
     */
    public void loadingWebViewJS(String js) {
        setSysWebViewJs(js);
    }

    /**
     * If any permission is missing, all of them are requested with showTxt as the rationale. If
     * all are granted, permissionAlreadyGranted runs at once on the calling thread. Results later
     * return through onRequestPermissionsResult to the EasyPermissions callbacks, which are empty
     * here.
     */
    public void checkPermission(String showTxt, int code, String... permissions) {
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this, showTxt, code, permissions);
        } else {
            permissionAlreadyGranted(code);
        }
    }

    public void permissionAlreadyGranted(int code) {}

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {}

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handing the raw result to EasyPermissions is what triggers onPermissionsGranted and
        // onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // 将本地下载的文件移动到游戏目录
    public void copyDownloadFiles(final String path){
        // Runs on a worker thread and moves downloadPath plus path into gamePath; for the lobby,
        // the filelist folder is moved too. Only the main move decides success. Failure posts
        // COPY_FILE_FAILED, which calls this method again. For a "game/" path the config entry is
        // set to 1 before UPDATE_FINISH; for any other path every game file is checked first.
        new Thread(){
            public void run() {
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("name", path);
                message.setData(data);
                boolean lRet = ComFunc.moveDirectory(downloadPath + path, gamePath);
                if(path == "main/lobby"){  // 拷贝filelist
                    ComFunc.moveDirectory(downloadPath + "main/filelist", gamePath);
                }
                if(!lRet) {
                    message.what = COPY_FILE_FAILED;
                    baseHandler.sendMessage(message);
                    return;
                }
                if(path.indexOf("game/") == 0){
                    config.setConfig(path.substring(5), 1);
                    message.what = UPDATE_FINISH;
                }else{
                    boolean bRet = checkThread.checkAllGameFiles();
                    if(!bRet){
                        myLog("all game files not ok");
                        // No message is sent when the file check fails, so neither UPDATE_FINISH
                        // nor COPY_FILE_FAILED follows.
                        return;
                    }
                    myLog("all game files ok ");
                    message.what = UPDATE_FINISH;
                }
                baseHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Stores the identifiers and whether the identifier service is supported, overwriting the
     * empty defaults.
     */
    @Override
    public void OnIdsAvailable(String oaid, String vaid, String aaid, boolean Supported) {
        this.oaid = oaid; // 获取的OAID信息
        this.vaid = vaid; // 获取的VAID信息
        this.aaid = aaid; // 获取的AAID信息
        this.bSupportMiit = Supported;
    }

    /**
     * Download hooks for subclasses, called from downLoadHandler; the base class ignores them.
     */
    public void downloadCancel(String path) {}

    public void downloadFailed(String path) {}

    public void downloadCompleted(String path) {}

    /**
     * The base class only resets the progress throttle, so the first progress event of a new game
     * download is reported at once.
     */
    public void downloadGame(int callbackid, List param) {
        downbeginTime = 0L;
    }

    /**
     * May be called from any thread: it builds setHintText('label') with the label escaped, for
     * example It's becomes setHintText('It\'s');, and posts it as LOADING_WEBVIEW_JS to run in the
     * loading WebView.
     */
    public void setHintText(String label) {
        Message message = new Message();
        message.what = LOADING_WEBVIEW_JS;
        Bundle bundle = new Bundle();
        String fun = "setHintText('" + escapeJsString(label) + "');";
        bundle.putString("js", fun);
        message.setData(bundle);
        baseHandler.sendMessage(message);
    }

    /**
     * Further hooks for delivery, real-name checks, orders and sharing; empty in the base class.
     */
    public void deliverSuccess(int callbackid, List para) {}

    public void UnifiedCheckRealName(int callbackid, List para) {}

    public void orderComplete(int callbackid, List param) {}

    public void UnifiedShare(int callbackid, List para) {}

}
