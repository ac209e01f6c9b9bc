/*
 * Shows a portal web page in a WebView, opened with a query string that carries the device
 * language, app version, every camera UID in InitCamActivity.CameraList and the push token.
 * onCreate builds the URL once, sets up the WebView and wires the toolbar's close, reload and back
 * buttons. The shared webClient shows the toolbar progress bar when a page starts and hides it
 * when it finishes. On destroy, the cookie for the page URL is written to shared preferences
 * through PersistentConfig. WebViewTask can put that cookie back into the cookie store before
 * loading a URL after a one-second background wait.
 */
package com.tutk.P2PCam264;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.upCam.Connect.R;

import general.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WebActivity extends Activity {

    WebView webView = null;
    private List<MyCamera> cameras = new ArrayList<MyCamera>();

    /**
     * Query prefix: parameters are appended directly after the '?', and each ends with '&' except
     * the final device token.
     */
    private String baseUrl = "https://portal.example/?";
    private String pageUrl;

    private ImageButton reloadButton = null;
    private ImageButton navigateBackButton = null;
    private ImageButton closeButton;
    private ProgressBar progressBar = null;

    /**
     * Returns the installed package's versionName, or an empty string when the package lookup
     * fails, so app_version is then sent blank.
     */
    private String getAppVersion()
    {
        String app_version;

        try {
            app_version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            app_version = "";
        }

        return app_version;
    }

    /**
     * Passes through only German, French or English device languages; any other language, such as
     * 'es', is sent as 'zh'.
     */
    private String getLanguageCode(){
        String device_lang = Locale.getDefault().getLanguage();
        String lang = "";
        if(device_lang.equalsIgnoreCase("de") || device_lang.equalsIgnoreCase("fr") || device_lang.equalsIgnoreCase("en")){
            lang = device_lang;
        }
        else {
            lang = "zh";
        }
        return lang;
    }

    /**
     * Concatenates the fixed parameters, one uid[] entry per camera and the push token last. With
     * cameras A and B, the tail reads api=0&uid[]=A&uid[]=B&device_regid= followed by the token.
     * The result is also assigned to baseUrl, so each call extends the stored prefix.
     */
    private String buildPageUrl(){
        String lang = "lang=" + getLanguageCode() + "&";
        String app_name = "app_name=upcam_connect&";
        String os = "device_type=android&";
        String os_version = "app_version=" + getAppVersion() + "&";
        String menu = "menu=recordings&";
        String mobile = "mobile=1&";
        String mobile_menu = "mobile_menu=2&";
        String api = "api=0&";

        // Takes the same list object from InitCamActivity; an empty list gives no uid[] entries.
        cameras = InitCamActivity.CameraList;
        String uids = "";
        int camera_count = cameras.size();
        for (int i=0;i<camera_count;i++){
            uids += "uid[]=" + cameras.get(i).getUID() + "&";
        }

        // No trailing '&' here because this is the last parameter.
        String device_token = "device_regid=" + DatabaseManager.s_GCM_token;

        baseUrl = baseUrl + lang + app_name + os + os_version + menu + mobile + mobile_menu + api + uids + device_token;

        return baseUrl;
    }

    /**
     * Both progress helpers post to the UI thread, so WebView callbacks can call them whatever
     * thread they run on.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_ui);

        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) bar.findViewById(R.id.bar_text)).setText(getText(R.string.app_name));

        progressBar = (ProgressBar) bar.findViewById(R.id.progressBar);
        reloadButton = (ImageButton) bar.findViewById(R.id.bar_btn3);
        navigateBackButton = (ImageButton) bar.findViewById(R.id.bar_btn2);

        closeButton = (ImageButton) bar.findViewById(R.id.bar_btn);
        closeButton.setBackgroundResource(R.drawable.btn_back);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Kept in pageUrl so that onDestroy looks up cookies for the same address that was loaded.
        pageUrl = buildPageUrl();

        webView = (WebView) findViewById(R.id.webview);
        // JavaScript and DOM storage are enabled for the portal page; the wide viewport plus
        // overview mode scale the page to the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort( true );
        webView.getSettings().setLoadWithOverviewMode( true );
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // The client is set before loadUrl, so the first load already drives the progress bar.
        webView.setWebViewClient(webClient);
        webView.loadUrl(pageUrl);

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads through page JavaScript rather than WebView.reload, so this button
                // depends on JavaScript staying enabled.
                webView.loadUrl("javascript:window.location.reload( true )");
            }
        });

        // Unlike the hardware back key, this button does nothing when there is no history and
        // never closes the activity.
        navigateBackButton.setOnClickListener(goBackListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 保存Cookie
        String cookie = CookieManager.getInstance().getCookie(pageUrl);
        // PersistentConfig ignores a null cookie, so when there is no cookie any earlier saved
        // value stays in place.
        PersistentConfig config = new PersistentConfig(getApplicationContext());
        config.setCookie(cookie);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and finishes the activity only when there is
        // none; the finish path still falls through to the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    WebViewClient webClient = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every followed link inside this WebView instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgress();
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The superclass default cancels the load; the dialog only informs the user, and its
            // button just dismisses it.
            super.onReceivedSslError(view, handler, error);
            hideProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    WebActivity.this);
            builder.setMessage(R.string.ssl_error);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    private View.OnClickListener goBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
    };

    /**
     * Wraps a private preferences file that holds one cookie string under a single key; reading
     * returns an empty string when nothing was saved.
     */
    public class PersistentConfig {
        private SharedPreferences prefs;

        public PersistentConfig(Context c) {
            prefs = c.getSharedPreferences("prefs_file", Context.MODE_PRIVATE);
        }

        public String getCookieString() {
            return prefs.getString("my_cookie", "");
        }

        public void setCookie(String cookie) {
            if (cookie != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("my_cookie", cookie);
                editor.commit();
            }
        }
    }

    /**
     * Restores a saved cookie for the portal domain and then loads a URL. onPreExecute reads the
     * saved cookie and clears session cookies, doInBackground waits one second, and onPostExecute
     * sets the cookie, syncs and loads the URL on the UI thread.
     */
    public class WebViewTask
            extends AsyncTask {
        WebView webView;
        String url;
        String cookie;
        CookieManager cookieManager;
        Context context;

        public WebViewTask(Context context, WebView webView, String url)
        {
            this.webView = webView;
            this.url = url;
            this.context = context;
        }

        @SuppressLint({"SetJavaScriptEnabled"})
        protected void onPostExecute(Object result)
        {
            // With the empty-string default, the cookie read in onPreExecute is non-null even when
            // nothing was saved, so an empty value is set in that case.
            if (this.cookie != null) {
                this.cookieManager.setCookie("portal.example", this.cookie);
                CookieSyncManager.getInstance().sync();
            }
            this.webView.loadUrl(this.url);
        }

        protected void onPreExecute()
        {
            CookieSyncManager.createInstance(this.context);
            this.cookieManager = CookieManager.getInstance();
            PersistentConfig config = new PersistentConfig(this.context);
            this.cookie = config.getCookieString();
            if (this.cookie != null) {
                this.cookieManager.removeSessionCookie();
            }
            super.onPreExecute();
        }

        protected Boolean doInBackground(Object[] params)
        {
            // The one-second sleep only delays onPostExecute; the returned value is not used.
            SystemClock.sleep(1000L);
            return Boolean.valueOf(false);
        }
    }
}
