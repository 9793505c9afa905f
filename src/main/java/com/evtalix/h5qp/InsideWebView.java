/*
 * Hosts a full-screen Tencent X5 WebView page whose start URL comes from the launching Intent's
 * "url" extra. An optional referer comes from the "referer" field of the JSON in the "extraData"
 * extra. Every link the page follows is intercepted and passed to doSchemeJump, which loads http
 * and https links in place with the referer header and hands other schemes to the system via
 * ACTION_VIEW. An http(s) link whose "scheme" query parameter starts with "alipays" is instead
 * decoded and started as an intent URI. Closing from the toolbar, or a failed intent launch,
 * finishes with RESULT_CANCELED and the launching Intent carrying "bClose" set to true.
 */
package com.evtalix.h5qp;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InsideWebView extends AppCompatActivity
{
    private WebView mWebView;
    /**
     * Headers for the first load only: they hold Referer when one was supplied and are otherwise
     * empty.
     */
    private HashMap<String, String> headers;
    /**
     * refererUrl stays null unless extraData is present and holds a "referer" string.
     */
    private String url, extraData, refererUrl;
    private Toolbar toolbar;
    /**
     * Becomes true after the first link intercepted by TheWebViewClient.
     */
    boolean isFirstLoad=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws, so these
        // lines stay ahead of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // Layout and view ids are resolved by name at runtime, so the app must ship a layout
        // "insidewebview" with views whose ids are "insidewebview" and "toolbar". An unknown name
        // yields id 0 and inflation fails.
        setContentView(getResources().getIdentifier("insidewebview","layout",getPackageName()));
        mWebView=this.findViewById(getResources().getIdentifier("insidewebview","id",getPackageName()));
        toolbar=findViewById(getResources().getIdentifier("toolbar","id",getPackageName()));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                // The launching Intent itself is returned as result data, with bClose marking a
                // user close.
                intent.putExtra("bClose",true);
                InsideWebView.this.setResult(RESULT_CANCELED,intent);
                InsideWebView.this.finish();
            }
        });

        Intent intent = getIntent();
        url = intent.getStringExtra("url");

        extraData = intent.getStringExtra("extraData");
        if(extraData!=null)
        {
            // getString returns null when the JSON has no "referer" key, leaving refererUrl unset.
            JSONObject jsonObject = JSON.parseObject(extraData);

            refererUrl = jsonObject.getString("referer");
        }

        // On Android 9 and later, content is laid out into the display cutout and behind the
        // system bars.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        initWebView();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null)
        {
            // The view is hidden and emptied before destroy, and all of this runs before
            // super.onDestroy.
            mWebView.setVisibility(View.GONE);
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        super.onDestroy();
    }

    private void initWebView()
    {
        // 注册WebView视图

        headers=new HashMap<String, String>();

        // The Referer header is added only when a referer was supplied; otherwise the page loads
        // with no extra headers.
        if(refererUrl!=null)
            headers.put("Referer", refererUrl);
        WebSettings mWebSettings = mWebView.getSettings();

        // 支持JavaScript
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        mWebView.requestFocus();
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setDatabaseEnabled(true);

        mWebSettings.setSupportZoom(false);
        mWebSettings.setDisplayZoomControls(false);
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setTextZoom(100);

        mWebSettings.setAppCacheEnabled(true);

        mWebSettings.setAppCachePath("insideWebViewCache");

        mWebSettings.setAllowFileAccess(true);

        mWebSettings.setSavePassword(false);
        mWebSettings.setLoadsImagesAutomatically(true);
        // 设置WebView支持的页面布局
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // 设置默认允许打开新的窗口
        mWebSettings.setSupportMultipleWindows(true);
        //启用地理定位
        mWebSettings.setGeolocationEnabled(true);
        //开启插件
        mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        mWebView.loadUrl(url,headers);

        mWebView.setWebChromeClient(new WebClient());
        mWebView.setWebViewClient(new TheWebViewClient());

    }

    public String getResString(String id)
    {

        // An unknown name makes getIdentifier return 0, so getString throws
        // Resources.NotFoundException.
        return getResources().getString(getResources().getIdentifier(id,"string",getPackageName()));
    }

    class WebClient extends WebChromeClient
    {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            // Confirming at once and returning true means no dialog appears, and the page's script
            // carries on as if OK was pressed.
            result.confirm();
            return true;

        }
    }

    class TheWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
              // Every branch builds the same Referer map and returns true, so the WebView never
              // follows a link by itself and doSchemeJump chooses the route.
              if(url.contains("wx.tenpay.com")){
                // force referer
                  Map<String, String> headers = new HashMap<>();

                  if(refererUrl!=null)
                      headers.put("Referer", refererUrl);
                  doSchemeJump(url, headers);
                  return true;
              } else {
                  if(!isFirstLoad)
                  {
                      Map<String, String> headers = new HashMap<>();

                      if(refererUrl!=null)
                          headers.put("Referer", refererUrl);
                      isFirstLoad = true;
                      doSchemeJump(url, headers);
                      return true;
                  }
                  else {

                      Map<String, String> headers = new HashMap<>();

                      if(refererUrl!=null)
                          headers.put("Referer", refererUrl);

                      doSchemeJump(url, headers);
                      return true;
                  }
              }
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
           super.onReceivedSslError(webView, sslErrorHandler, sslError);
        }

    }

    public void doSchemeJump(String url, Map<String, String> headers) {
        try {
            // A null or empty URL is ignored.
            if (TextUtils.isEmpty(url)) return;
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // getScheme is null for a relative link such as "page.html". The equals call then
            // throws, and the exception is only logged. The comparison is case-sensitive, so
            // "HTTP:" goes to openBrowser.
            if ( scheme.equals("http") || scheme.equals("https")) {
                loadUrl(url, uri, headers);
            } else {
                openBrowser(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadUrl(String url, Uri uri, Map<String, String> headers) {
        // For example, a link whose "scheme" parameter starts with alipays is decoded and launched
        // through open. Any other http(s) link, including one with no query, is loaded in the
        // WebView with the given headers.
        Bundle bundle = parseExtras(uri);
        if (bundle != null && bundle.containsKey("scheme")) {
            String param = bundle.getString("scheme");
            if (param != null && param.startsWith("alipays")) {
                // getQueryParameter has already decoded the value once; this second decode turns a
                // doubly encoded value into a plain intent URI.
                String s = URLDecoder.decode(param);
                try {
                    open(s);
                } catch (Exception e) {
                    e.printStackTrace();
                    openBrowser(url);
                    Intent intent = getIntent();
                    intent.putExtra("bClose",true);
                    InsideWebView.this.setResult(RESULT_CANCELED,intent);
                    InsideWebView.this.finish();
                }
                // Returning here keeps the WebView from also loading the link.
                return ;
            }
        }
        mWebView.loadUrl(url, headers);
    }

    /**
     * Returns null when the URI has no query, so callers must check for null. A repeated name
     * keeps only its first value, so "a=1&a=2" stores a as "1".
     */
    public static Bundle parseExtras(Uri uri) {
        Set<String> paramNames = uri.getQueryParameterNames();
        Bundle bundle = null;
        for (String paramName : paramNames) {
            String paramValue = uri.getQueryParameter(paramName);
            if (bundle == null) bundle = new Bundle();
            bundle.putString(paramName, paramValue);
        }
        return bundle;
    }

    private void openBrowser(String url) {
        // A failed parse or a scheme with no handling app is only logged, so the link is silently
        // dropped.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void open(String intentFullUrl) throws URISyntaxException {
        // URISyntaxException from parsing and ActivityNotFoundException from startActivity both
        // propagate to loadUrl, which handles the fallback.
        Intent intent = Intent.parseUri(intentFullUrl, Intent.URI_INTENT_SCHEME);
        // 仅允许可浏览的目标，并清除显式指定的组件
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.setComponent(null);
        startActivity(intent);
    }
}
