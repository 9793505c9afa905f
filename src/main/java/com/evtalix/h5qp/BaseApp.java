/*
 * Bridges JavaScript calls from the game web page to native Android features through one shared
 * instance. doJSRequest parses a JSON request holding a function name, a callback id and an
 * argument array, then switches on the name to a single handler. Most handlers either answer at
 * once through the main activity's toSendJsCallback (callback id, value, status code, message) or
 * pass the request on to that activity or its third-party and payment methods. init and
 * setMainActivity have to run before any request, because nearly every handler reads the stored
 * activity or context. getDeviceInfo caches its answer in an instance field for later calls.
 */
package com.evtalix.h5qp;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDrm;
import android.media.MediaScannerConnection;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Lazily created singleton holding the application, context and main activity that the JavaScript
 * request handlers need. Apart from these, it keeps only the vibration flag and the cached device
 * information between requests.
 */
public class BaseApp {
    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static BaseApp mBaseApp = null;
    private Application mApp;
    private Context mContext;
    /**
     * Main web activity, set by setMainActivity and cleared by shutdownApp. Handlers use it to
     * reach device services and to send callbacks.
     */
    private MainWebView mActivity;
    /**
     * Set to true by vibratingAlert, which cancels the running vibration first whenever this is
     * already true.
     */
    private boolean bVibrating = false;         // 是否在震动
    /**
     * Built once by getDeviceInfo and sent unchanged on every later call, so identifiers that
     * change afterwards are not picked up.
     */
    private JSONObject mDeviceInfo;             // 手机信息

    public static BaseApp getInstance() {
        if (mBaseApp == null)
            mBaseApp = new BaseApp();

        return mBaseApp;
    }

    /**
     * getDeviceInfo and getBundleAndAppname reach the content resolver and package manager through
     * mContext, so this has to be called before them.
     */
    public void init(Application app, Context context) {
        mApp = app;
        mContext = context;
    }

    public void setMainActivity(MainWebView ctx) {
        mActivity = ctx;
    }

    public MainWebView getMainActivity() {
        return mActivity;
    }

    /**
     * A request such as {"name":"getAgentId","callbackId":7,"args":[]} runs getAgentId(7). The 7
     * is passed on so the answer reaches the matching JavaScript callback, and args becomes the
     * params list for handlers that take arguments.
     */
    public void doJSRequest(String request) {
        JSONObject result = JSONObject.parseObject(request);
        String funcName = result.getString("name"); // 方法名
        int callbackId = result.getIntValue("callbackId"); // 回调id
        // Re-parses the args array from its JSON text, so params is a JSONArray. OpenLifeWindow
        // depends on this because it casts the list back to that type.
        JSONArray params = JSON.parseArray(result.getJSONArray("args").toJSONString());

        // Logs every call with its name, callback id and raw args before dispatch.
        mActivity.myLog(funcName + "," + callbackId + "," + result.getJSONArray("args").toJSONString());
        // Handlers before downloadGame take only the callback id, and most later ones also take
        // params. usrReg, usrLogin, usrPay, the open*Page ones, missionCompleted and
        // openGameCenter get no callback id, so any reply to them must come from the activity.
        switch (funcName) {
            case "gameReady":
                gameReady();
                break;
            case "exit":
                exitApp();
                break;
            case "shutdownApp":
                shutdownApp();
                break;
            // 手机震动提醒
            case "vibratingAlert":
                vibratingAlert();
                break;
            // 获取api版本
            case "getVersion":
                getVersion(callbackId);
                break;
            case "getDeviceType":
                getDeviceType(callbackId);
                break;
            case "getSupportedLoginType":
                getSupportedLoginType(callbackId);
                break;
            case "getSupportedPayType":
                getSupportedPayType(callbackId);
                break;
            case "getSupportedShareType":
                getSupportedShareType(callbackId);
                break;
            case "getParticleDownloadEnabled":
                getParticleDownloadEnabled(callbackId);
                break;
            case "getDownloadGameConfig":
                getDownloadGameConfig(callbackId);
                break;
            case "getSDK":
                getSDK(callbackId);
                break;
            case "getAgentId":
                getAgentId(callbackId);
                break;
            case "getSuperAgentId":
                getSuperAgentId(callbackId);
                break;
            case "getDomain":
                getDomain(callbackId);
                break;
            case "getMark":
                getMark(callbackId);
                break;
            case "getAppConfig":
                getAppConfig(callbackId);
                break;
            case "getAppVer":
                getAppVer(callbackId);
                break;
            case "getDeviceInfo":
                getDeviceInfo(callbackId);
                break;
            case "getBundleAndAppname":
                getBundleAndAppname(callbackId);
                break;
            case "getSafeInset":
                getSafeInset(callbackId);
                break;
            case "GetClipboard":
                GetClipboard(callbackId);
                break;


            case "downloadGame":
                downloadGame(callbackId, params);
                break;
            case "UnifiedLogin":
                UnifiedLogin(callbackId, params);
                break;
            case "UnifiedPay":
                UnifiedPay(callbackId, params);
                break;
            case "UnifiedShare":
                UnifiedShare(callbackId, params);
                break;
            case "UnifiedLogout":
                UnifiedLogout(callbackId, params);
                break;
            case "UnifiedExit":
                UnifiedExit(callbackId, params);
                break;
            case "UnifiedSendUserInfo":
                UnifiedSendUserInfo(callbackId, params);
                break;
            case "UnifiedSwitch":
                UnifiedSwitch(callbackId, params);
                break;
            case "UnifiedAction":
                UnifiedAction(callbackId, params);
                break;
            case "UnifiedCheckRealName":
                UnifiedCheckRealName(callbackId, params);
                break;
            case "OpenWindow":
                OpenWindow(callbackId, params);
                break;
            case "OpenLifeWindow":
                OpenLifeWindow(callbackId, params);
                break;
            case "OpenSystemBrowser":
                OpenSystemBrowser(callbackId, params);
                break;
            case "SetClipboard":
                SetClipboard(callbackId, params);
                break;
            case "OpenClient":
                OpenClient(callbackId, params);
                break;
            case "initTalkingData":
                initTalkingData(callbackId, params);
                break;
            case "saveImage":
                saveImage(callbackId, params);
                break;
            case "usrReg":     // 账号注册
                usrReg();
                break;
            case "usrLogin":
                usrLogin(params);
                break;
            case "usrPay":     // 拉取账号充值
                usrPay(params);
                break;

            case "openWXMiniProgram": // 小程序
                openWXMiniProgram(callbackId, params);
                break;
            case "deliverSuccess": // 通知兑币成功
                deliverSuccess(callbackId, params);
                break;
            case "openActivityPage":
                openActivityPage(params);
                break;
            case "openMissionPage":
                openMissionPage(params);
                break;
            case "openShopPage":
                openShopPage(params);
                break;
            case "missionCompleted":
                missionCompleted(params);
                break;
            case "openGameCenter":
                openGameCenter(params);
                break;
            case "openRewardVideoAd":
                openRewardVideoAd(callbackId, params);
                break;
            case "orderComplete":
                orderComplete(callbackId, params);
                break;
            // Unknown names still get an answer: status -1 with the localized function_not_found
            // message, so the page's callback fires.
            default:
                // 未找到
                mActivity.toSendJsCallback(callbackId, "", -1, mActivity.getResString("function_not_found"));
        }
    }

    // 游戏加载完成
    public void gameReady() {
        // 关闭Loading界面
        if (mActivity.loadingWebView != null) {
            // The loading page is cleared, detached from its parent and destroyed before its
            // reference is nulled. A second gameReady call then finds null and skips this block.
            mActivity.loadingWebView.clearHistory();
            ((ViewGroup) (mActivity.loadingWebView.getParent())).removeView(mActivity.loadingWebView);
            mActivity.loadingWebView.destroy();
            mActivity.loadingWebView = null;
        }

        // 显示游戏内容
        if (mActivity.webView != null)
            mActivity.webView.setVisibility(View.VISIBLE);

        // The activity's own gameReady runs after the view switch, whether or not a loading page
        // existed.
        mActivity.gameReady();
    }

    // 退出游戏
    public void exitApp() {
        mActivity.exitGame();
    }

    // 退出应用
    public void shutdownApp() {
        // 退出应用程序
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        // The home intent is started before the activity is finished and the process is killed.
        // NEW_TASK lets the home screen come to the front as its own task.
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(startMain);
        if (mActivity != null) {
            mActivity.finish();
            mActivity = null;
        }

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    // 手机震动提醒
    public void vibratingAlert() {
        // A vibration still flagged as running is cancelled, so the new 500 millisecond pulse
        // starts fresh; the flag stays true afterwards.
        if (bVibrating) {
            bVibrating = false;
            mActivity.vibrator.cancel();
        }

        bVibrating = true;
        mActivity.vibrator.vibrate(500);
    }

    // 获取api版本
    public void getVersion(int callId) {
        mActivity.toSendJsCallback(callId, mActivity.apiVersion, 0, "");
    }

    // 获取系统类型
    public void getDeviceType(int callId) {
        mActivity.toSendJsCallback(callId, "android", 0, "");
    }

    // 获取支持登录方法
    public void getSupportedLoginType(int callId) {
        // loginType, payType and shareType are read from appConfig as strings and sent as is. A
        // missing key sends null as the value.
        String strVal = mActivity.appConfig.getString("loginType");
        mActivity.toSendJsCallback(callId, strVal, 0, "");
    }

    // 获取支持充值方法
    public void getSupportedPayType(int callId) {
        String strVal = mActivity.appConfig.getString("payType");
        mActivity.toSendJsCallback(callId, strVal, 0, "");
    }

    // 获取支持分享方法
    public void getSupportedShareType(int callId) {
        String strVal = mActivity.appConfig.getString("shareType");
        mActivity.toSendJsCallback(callId, strVal, 0, "");
    }

    public void getParticleDownloadEnabled(int callId) {
        mActivity.toSendJsCallback(callId, mActivity.bDynamic, 0, "");
    }

    // 获取下载游戏配置
    public void getDownloadGameConfig(int callId) {
        // 返回游戏配置
        JSONObject result = JSONObject.parseObject(mActivity.config.getConfig());
        mActivity.toSendJsCallback(callId, result, 0, "");
    }

    public void getSDK(int callId) {
        mActivity.toSendJsCallback(callId, mActivity.sdk, 0, "");
    }

    // 获取渠道
    public void getAgentId(int callId) {
        // getIntValue sends 0 for a missing agent or superAgent key instead of null.
        int channel = mActivity.appConfig.getIntValue("agent");
        mActivity.toSendJsCallback(callId, channel, 0, "");
    }

    // 获取上级渠道
    public void getSuperAgentId(int callId) {
        int channel = mActivity.appConfig.getIntValue("superAgent");
        mActivity.toSendJsCallback(callId, channel, 0, "");
    }

    // 获取登录域名
    public void getDomain(int callId) {
        String strDomain = mActivity.appConfig.getString("domain");
        mActivity.toSendJsCallback(callId, strDomain, 0, "");
    }

    // 获取mark值
    public void getMark(int callId) {
        String strMark = mActivity.appConfig.getString("mark");
        mActivity.toSendJsCallback(callId, strMark, 0, "");
    }

    // 获取配置文件
    public void getAppConfig(int callId) {
        // Sends the whole appConfig object, including every key the getters above read one at a
        // time.
        JSONObject config = mActivity.appConfig;
        mActivity.toSendJsCallback(callId, config, 0, "");
    }

    // 获取app版本号
    public void getAppVer(int callId) {
        // A null version name is replaced with "1.0.0" and stored back on the activity, so later
        // calls return the same default.
        if (mActivity.appVersionName == null)
            mActivity.appVersionName = "1.0.0";

        mActivity.toSendJsCallback(callId, mActivity.appVersionName, 0, "");
    }

    // 获取手机数据
    public void getDeviceInfo(int callId) {
        // A cached answer from an earlier call is reused without reading the device again.
        if (mDeviceInfo != null) {
            mActivity.toSendJsCallback(callId, mDeviceInfo, 0, "");
            return;
        }

        mDeviceInfo = new JSONObject();
        mDeviceInfo.put("os", "android");

        String deviceId = "";
        String imei = "";
        String imei2 = "";
        String android_id = "";
        // oaid is taken as the activity already holds it; this method does not compute it.
        String oaid = mActivity.oaid;

        // Device identifiers are read only when phone-state permission is already granted.
        // Otherwise drm, imei and imei2 stay empty strings.
        if (EasyPermissions.hasPermissions(mActivity, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // From API level 29, no IMEI is read and imei and imei2 stay empty. Instead, a device
            // unique id property is read from a MediaDrm opened with the WIDEVINE_UUID value.
            if (Build.VERSION.SDK_INT >= 29) {
                UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);

                MediaDrm mediaDrm = null;
                try {
                    mediaDrm = new MediaDrm(WIDEVINE_UUID);
                    byte[] deviceUniqueId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                    // Arrays.toString writes the bytes as a bracketed decimal list; for example,
                    // bytes 1 and -2 become "[1, -2]".
                    deviceId = Arrays.toString(deviceUniqueId);
                } catch (UnsupportedSchemeException e) {
                    e.printStackTrace();
                } finally {
                    // The MediaDrm object is closed whether or not reading the property succeeded.
                    // An unsupported scheme leaves deviceId empty.
                    if (mediaDrm != null) mediaDrm.close();
                }
            } else {
                // Levels 26 to 28 read two slots with getImei, and levels 23 to 25 with
                // getDeviceId(slot). Older versions read only the single getDeviceId value,
                // leaving imei2 empty.
                if (Build.VERSION.SDK_INT >= 26) {
                    imei = telephonyManager.getImei(0);
                    imei2 = telephonyManager.getImei(1);
                } else if (Build.VERSION.SDK_INT >= 23) {
                    imei = telephonyManager.getDeviceId(0);
                    imei2 = telephonyManager.getDeviceId(1);
                } else {
                    imei = telephonyManager.getDeviceId();
                }
            }

            // Null answers become empty strings, so both imei keys always hold a string.
            if (imei == null) imei = "";
            if (imei2 == null) imei2 = "";
        }

        // android_id
        android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);


        // android_id is read whether or not phone-state permission was granted. mac and ua come
        // from SysTools helpers using the stored context.
        mDeviceInfo.put("drm", deviceId);
        mDeviceInfo.put("oaid", oaid);
        mDeviceInfo.put("imei", imei);
        mDeviceInfo.put("imei2", imei2);
        mDeviceInfo.put("android_id", android_id);
        mDeviceInfo.put("mac", SysTools.getMacAddress(mContext));
        mDeviceInfo.put("ua", SysTools.getUserAgent(mContext));

        mActivity.toSendJsCallback(callId, mDeviceInfo, 0, "");
    }

    // 返回包名和应用名
    public void getBundleAndAppname(int callId) {
        JSONObject json = new JSONObject();
        // bundleid comes from the activity's applicationId field. The app name is the package
        // manager's label for the running package.
        json.put("bundleid", mActivity.applicationId);

        PackageManager pm = null;
        ApplicationInfo appInfo = null;
        try {
            pm = mContext.getPackageManager();
            appInfo = pm.getApplicationInfo(mActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        json.put("appname", (String) pm.getApplicationLabel(appInfo));
        mActivity.toSendJsCallback(callId, json, 0, "");
    }

    // 获取双重刘海信息
    public void getSafeInset(int callId) {
        JSONObject json = new JSONObject();
        // Only the left and right insets are reported, taken from fields the activity fills.
        json.put("safeInsetLeft", mActivity.safeInsetLeft);
        json.put("safeInsetRight", mActivity.safeInsetRight);

        mActivity.toSendJsCallback(callId, json, 0, "");
    }

    // 下载游戏
    public void downloadGame(int callId, List params) {
        // The first argument is the game name. A queue entry named "game/" plus that name (for
        // example "game/poker" for "poker") means that game is already queued, and the call
        // returns without any callback.
        final String strName = (String) params.get(0);
        // 是否在下载队列
        for (int i = 0; i < mActivity.downloadQues.size(); i++) {
            final DownLoadQue game = mActivity.downloadQues.get(i);
            if (game.getName().equals("game/" + strName))
                return;
        }

        // A new DownloadGame is started for the name. The activity then also receives the request
        // with the same callback id and params.
        DownloadGame game = new DownloadGame(mActivity, strName);
        game.start();

        mActivity.downloadGame(callId, params);
    }

    // 登录
    public void UnifiedLogin(int callId, List params) {
        // Login, pay and share route in the same order. A third-party handler, when present, takes
        // every request. Otherwise channel "wx" goes to mActivity.WeChat only when weChat is set,
        // and everything else falls back to the activity's Unified method with the original
        // params.
        Map<String, Object> loginData = (Map<String, Object>) params.get(0);
        String channel = (String) loginData.get("channel");
        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.Login(callId, loginData);
        } else if (channel.equals("wx") && mActivity.weChat != null) {
            mActivity.WeChat("Login", callId, loginData);
        } else {
            mActivity.UnifiedLogin(callId, params);
        }
    }

    // 充值
    public void UnifiedPay(int callId, List params) {
        // Unlike login and share, pay takes the channel as the first argument and the order data
        // as the second. "alipay" goes to mActivity.Alipay when no third-party handler is set.
        String channel = (String) params.get(0);
        Map<String, Object> payData = (Map<String, Object>) params.get(1);
        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.Pay(callId, payData);
        } else if (channel.equals("wx") && mActivity.weChat != null) {
            mActivity.WeChat("Pay", callId, payData);
        } else if (channel.equals("alipay")) {
            mActivity.Alipay("Pay", callId, payData);
        } else {
            mActivity.UnifiedPay(callId, params);
        }
    }

    /**
     * Takes a message whose data bundle carries a channel. For "alipay" it only logs msg.obj; no
     * JavaScript callback is sent from here.
     */
    public void sdkPayEnd(Message msg) {
        Bundle data = msg.getData();
        String channel = data.getString("channel");
        if (channel.equals("alipay")) {
            mActivity.myLog("alipay result:" + msg.obj.toString());
        }
    }


    // 分享
    public void UnifiedShare(int callId, List params) {
        Map<String, Object> shareData = (Map<String, Object>) params.get(0);
        String channel = (String) shareData.get("channel");
        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.Share(callId, shareData);
        } else if (channel.equals("wx") && mActivity.weChat != null) {
            mActivity.WeChat("Share", callId, shareData);
        } else {
            mActivity.UnifiedShare(callId, params);
        }
    }

    // 注销
    public void UnifiedLogout(int callId, List params) {
        // With a third-party handler present, both logout and exit call its Logout with only the
        // callback id. params are used only on the fallback path.
        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.Logout(callId);
        } else {
            mActivity.UnifiedLogout(callId, params);
        }
    }

    // 退出游戏
    public void UnifiedExit(int callId, List params) {
        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.Logout(callId);
        } else {
            mActivity.UnifiedExit(callId, params);
        }
    }

    // 提交用户数据
    public void UnifiedSendUserInfo(int callId, List params) {
        Map<String, Object> userInfo = (Map<String, Object>) params.get(0);
        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.SendUserInfo(callId, userInfo);
        } else {
            mActivity.UnifiedSendUserInfo(callId, params);
        }
    }

    //切换账号
    public void UnifiedSwitch(int callId, List params) {
        Map<String, Object> loginData = (Map<String, Object>) params.get(0);
        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.Switch(callId, loginData);
        } else {
            mActivity.UnifiedSwitch(callId, params);
        }
    }

    /**
     * Action and real-name check requests always go straight to the activity with no routing.
     */
    public void UnifiedAction(int callId, List params) {
        mActivity.UnifiedAction(callId, params);
    }

    //实名认证接口
    public void UnifiedCheckRealName(int callId, List params) {
        mActivity.UnifiedCheckRealName(callId, params);
    }

    // 打开网页
    public void OpenWindow(int callId, List params) {
        // The first argument is the url. An optional second JSONObject is handed to InsideWebView
        // as a JSON string extra. No callback is sent from here.
        String strUrl = (String) params.get(0);
        JSONObject extraData = null;
        if (params.size() > 1) {
            extraData = (JSONObject) params.get(1);
        }

        Intent intent = new Intent(mActivity, InsideWebView.class);
        intent.putExtra("url", strUrl);
        if (extraData != null) {
            intent.putExtra("extraData", extraData.toJSONString());
        }
        mActivity.startActivity(intent);
    }

    // 打开生活界面
    public void OpenLifeWindow(int callId, List params) {
        // bOpenWebView allows only one life window at a time. This method sets it and nothing here
        // clears it, so later requests are ignored until something else resets it.
        if (mActivity.bOpenWebView)
            return;
        mActivity.bOpenWebView = true;

        // Relies on doJSRequest passing a JSONArray. The first element supplies the mode, and the
        // whole object is forwarded as the data extra.
        JSONArray jArr = (JSONArray) params;
        JSONObject json = jArr.getJSONObject(0);

        Intent intent;
        String mode = json.getString("mode");
        // mode "local" opens LocalGameWebView; any other value, or no mode, opens
        // LiveVideoWebView. Request code 998 lets the activity recognize the returning result.
        if (mode != null && mode.equals("local"))
            intent = new Intent(mActivity, LocalGameWebView.class);
        else
            intent = new Intent(mActivity, LiveVideoWebView.class);

        //传递参数
        intent.putExtra("data", json.toString());
        //跳转到生活界面
        mActivity.startActivityForResult(intent, 998);
    }

    // 打开浏览器(外部)
    public void OpenSystemBrowser(int callId, List params) {
        String strRuleUrl = (String) params.get(0);

        Intent intent = new Intent();
        // ACTION_VIEW hands the url to whatever app handles it. If starting fails, the exception
        // is caught and status 1 with not_open_http_chk is sent; success sends no callback.
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(strRuleUrl);
        intent.setData(content_url);

        try {
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            mActivity.toSendJsCallback(callId, "", 1, mActivity.getResString("not_open_http_chk"));
        }
    }

    public void openWXMiniProgram(int callId, List params) {
        Map<String, Object> data = (Map<String, Object>) params.get(0);
        // The data map goes to mActivity.WeChat with the "OpenMiniProgram" action and the callback
        // id.
        mActivity.WeChat("OpenMiniProgram", callId, data);
    }

    // 获取粘贴板上的数据
    public void GetClipboard(int callId) {
        // Status codes separate the outcomes: 1 below level 11, 2 no primary clip, 3 null clip, 4
        // no item or no mime type, 5 a type other than plain text, 0 success. On failure, the
        // localized text is sent as both value and message.
        if (Build.VERSION.SDK_INT < 11) {
            mActivity.toSendJsCallback(callId, mActivity.getResString("sys_no_cli"), 1, mActivity.getResString("sys_no_cli"));
            return;
        }

        android.content.ClipboardManager mClipboard = (android.content.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!mClipboard.hasPrimaryClip()) {
            mActivity.toSendJsCallback(callId, mActivity.getResString("no_data"), 2, mActivity.getResString("no_data"));
            return;
        }

        ClipData primaryClip = mClipboard.getPrimaryClip();
        if (primaryClip == null) {
            mActivity.toSendJsCallback(callId, mActivity.getResString("no_data"), 3, mActivity.getResString("no_data"));
            return;
        }

        Map<String, Object> jResult = null;

        // Only the first item and the first mime type are examined. Plain text answers
        // {"type":"text","value":...}, while any other type leaves jResult null and gives status
        // 5.
        if (primaryClip.getItemCount() > 0 && primaryClip.getDescription().getMimeTypeCount() > 0) {
            ClipData.Item item;
            item = primaryClip.getItemAt(0);

            String mime = primaryClip.getDescription().getMimeType(0);
            if (mime.equals(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                jResult = new HashMap<>();
                jResult.put("type", "text");
                jResult.put("value", item.getText());
            }

            if (jResult == null) {
                // 无法识别
                mActivity.toSendJsCallback(callId, mActivity.getResString("no_data_type"), 5, mActivity.getResString("no_data_type"));
            } else {
                mActivity.toSendJsCallback(callId, jResult, 0, "");
            }

            return;
        }

        // 粘贴板无数据
        mActivity.toSendJsCallback(callId, mActivity.getResString("no_data"), 4, mActivity.getResString("no_data"));
    }

    // 设置粘贴板
    public void SetClipboard(int callId, List params) {
        // Status codes: 1 below level 11, 2 when the activity has no Application object, 3 when no
        // clip data was built. Status 0 is sent after the text is stored as plain text labelled
        // "text".
        String strKey = (String) params.get(0);

        if (Build.VERSION.SDK_INT < 11) {
            String strVal = mActivity.getResString("sys_no_cli");
            mActivity.toSendJsCallback(callId, strVal, 1, strVal);
            return;
        }

        if (mActivity.getApplication() == null) {
            String strVal = mActivity.getResString("app_status_err");
            mActivity.toSendJsCallback(callId, strVal, 2, strVal);
            return;
        }

        ClipData data = ClipData.newPlainText("text", strKey);
        if (data != null) {
            android.content.ClipboardManager mClipboard = (android.content.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            mClipboard.setPrimaryClip(data);
            mActivity.toSendJsCallback(callId, "", 0, "");
        } else {
            String strVal = mActivity.getResString("no_data_type");
            mActivity.toSendJsCallback(callId, strVal, 3, strVal);
        }
    }

    // 本地客户端打开
    public void OpenClient(int callId, List params) {
        // Maps "wechat", "alipay" and "qq" to fixed package names and display names. Any other
        // value leaves both empty.
        String param0 = (String) params.get(0);
        String packageName = "";
        String strName = "";

        if (param0.equals("wechat")) {
            packageName = "com.tencent.mm";
            strName = "微信";
        } else if (param0.equals("alipay")) {
            packageName = "com.eg.android.AlipayGphone";
            strName = "支付宝";
        } else if (param0.equals("qq")) {
            packageName = "com.tencent.mobileqq";
            strName = "QQ";
        }

        try {
            // getLaunchIntentForPackage gives null for a package with no launcher entry. Starting
            // that fails inside the try, and the catch shows a toast naming the app. No JavaScript
            // callback is sent either way.
            Intent intent = mActivity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
            mActivity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(mActivity, mActivity.getResString("phone_no_install") + strName + "，" + mActivity.getResString("install_use"), Toast.LENGTH_SHORT).show();
        }
    }

    // 初始化talkingdata
    public void initTalkingData(int callId, List params) {
        String appid = (String) params.get(0);
        // The channel passed to TalkingDataGA.init is the appinfo.talkingdatachannel metadata
        // value followed directly by the activity's channel. No callback is sent.
        String channelid = (String) SysTools.GetMetaData("appinfo.talkingdatachannel");
        TalkingDataGA.init(mActivity, appid, channelid + mActivity.channel);
    }

    // 保存图片
    public void saveImage(int callId, List params) {
        // The first argument is a map needing imgpath or base64Data; status 1 is sent when both
        // are missing. imgpath wins when both are present.
        Map<String, String> jResult = (Map<String, String>) params.get(0);
        String imgPath = jResult.get("imgpath");
        String base64Data = jResult.get("base64Data");
        if (imgPath == null && base64Data == null) {
            mActivity.toSendJsCallback(callId, "", 1, mActivity.getResString("incomplete_parameters"));
            return;
        }

        Bitmap bitmap = null;
        if (imgPath != null) {
            // 从文件读取
            String fullPath = mActivity.gamePath + imgPath;
            if (isPathInside(String.valueOf(mActivity.gamePath), fullPath)) {
                bitmap = SysTools.getImageFromFile(fullPath);
            }
        } else if (base64Data != null) {
            // Base64 text is decoded and turned into a Bitmap. Bytes that do not decode as an
            // image give null and status 2.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);               // 解码
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        if (bitmap == null) {
            mActivity.toSendJsCallback(callId, "", 2, mActivity.getResString("no_img"));
            return;
        }

        // 检测是否有权限
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Without write-storage permission, the activity is asked to request it and status 3 is
        // sent at once. The page has to call again once permission is granted.
        if (!EasyPermissions.hasPermissions(this.mActivity, perms)) {
            mActivity.checkPermission(mActivity.getResString("missing_permission"), 1, perms);
            mActivity.toSendJsCallback(callId, "", 3, mActivity.getResString("allow_permission_save"));
            return;
        }

        Uri uri = null;
        String path = null;
        String url = MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), bitmap, "", "");
        if (url == null) {
            if (SysTools.fixMediaDir()) {
                url = MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), bitmap, "", "");
                if (url != null) {
                    uri = Uri.parse(url);
                } else {
                    path = _saveImage(bitmap);
                }
            } else {
                // 无法修复
                path = _saveImage(bitmap);
            }
        } else {
            uri = Uri.parse(url);
        }

        // After a media-store insert, path is derived from its uri. After _saveImage, path is that
        // file path and uri stays null.
        if (path == null) {
            path = SysTools.getFilePathByUri(uri);
        }
        // Status 4 is sent only when both are null.
        if (uri == null && path == null) {
            mActivity.toSendJsCallback(callId, "", 4, mActivity.getResString("save_img_fail"));
            return;
        }

        // The path is handed to the media scanner so gallery apps see the image. The empty
        // listener ignores the scan result.
        MediaScannerConnection.scanFile(mActivity, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
            }
        });

        mActivity.toSendJsCallback(callId, "", 0, "");
    }

    // 判断路径是否位于目录之内
    private static boolean isPathInside(String baseDir, String path) {
        try {
            String base = new File(baseDir.isEmpty() ? "." : baseDir).getCanonicalPath();
            String target = new File(path.isEmpty() ? "." : path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    // 保存图片
    private String _saveImage(Bitmap bitmap) {
        String savePath;
        String filePath;
        // Writes only when external storage is mounted, into DCIM/Camera under it. Returns null
        // otherwise, or when writing fails.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            savePath = Environment.getExternalStorageDirectory()
                    + "/DCIM/Camera/";
        } else {
            mActivity.myLog("无法读写");
            return null;
        }

        // A random UUID name avoids overwriting earlier images. Quality 100 JPEG is written, and
        // try-with-resources closes the stream.
        filePath = savePath + UUID.randomUUID().toString() + ".jpg";
        // 保存为jpeg格式的图片
        File jpegFile = new File(filePath);
        try (FileOutputStream fos = new FileOutputStream(jpegFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return filePath;
    }

    // 注册
    public void usrReg() {
        // The TalkingData account is set to TalkingData's own device id before the activity
        // handles registration.
        TDGAAccount.setAccount(TalkingDataGA.getDeviceId(mActivity));

        mActivity.usrReg();
    }

    // 拉取登入内容
    public void usrLogin(List params) {
        // usrLogin and usrPay pass params to the activity without a callback id, so this class
        // sends no reply for them.
        mActivity.usrLogin(params);
    }

    // 拉取充值内容
    public void usrPay(List params) {
        mActivity.usrPay(params);
    }

    // 通知兑币成功
    public void deliverSuccess(int callId, List params) {
        // deliverSuccess passes the callback id on, leaving the reply to the activity.
        mActivity.deliverSuccess(callId, params);
    }

    // 打开活动界面
    public void openActivityPage(List params) {
        // The page-opening requests forward params unchanged and carry no callback id.
        mActivity.openActivityPage(params);
    }

    // 打开任务界面
    public void openMissionPage(List params) {
        mActivity.openMissionPage(params);
    }

    // 打开商城界面
    public void openShopPage(List params) {
        mActivity.openShopPage(params);
    }

    // 任务完成
    public void missionCompleted(List params) {

        // missionCompleted forwards params unchanged, with no callback id.
        mActivity.missionCompleted(params);
    }

    // 打开游戏中心
    public void openGameCenter(List params) {
        mActivity.openGameCenter(params);
    }

    // 开启广告
    public void openRewardVideoAd(int callId, List params) {
        // The reward-video request keeps its callback id so the activity can report the result.
        mActivity.openRewardVideoAd(callId, params);
    }

    // 订单完成
    public void orderComplete(int callId, List params) {
        // orderComplete forwards the callback id and params unchanged; any reply comes from the
        // activity.
        mActivity.orderComplete(callId, params);
    }
}
