/*
 * Hosts the site in one WebView and routes incoming links and notification data to it. onCreate
 * for a fresh start and onNewIntent both pass the intent to handleNewIntent, which picks a link
 * from the intent data, else a notification URL from the extras, else a fallback, and gives it to
 * loadTargetUrl: site pages load in the WebView, other http(s) links open in a Custom Tab, other
 * schemes are ignored. The WebViewClient keeps site navigation in the WebView and runs
 * DeviceRegistration checks on site pages.
 */
package com.priravex.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity {
  WebView webView;

  /**
   * Returns a URL only when the notification came while the app was not in the foreground;
   * appInFocus counts only when the extra is a Boolean true. With the app in focus the data goes
   * to the page script if executeJS is set, and null is returned so nothing navigates. A missing
   * notificationData extra also gives null.
   */
  private String handleNotificationBundle(Bundle bundle, Boolean executeJS) {

    Boolean appInFocus = Boolean.TRUE.equals(bundle.get("appInFocus"));
    Object notificationData = bundle.get("notificationData");
    if (notificationData == null) return null;
    Timber.d("notificationData: " + notificationData);
    if (appInFocus) {
      Timber.d("appInFocus = true. Skipping any url action.");
      if (executeJS) {
        // pass the data as a quoted JS string literal
        String js = "window.CPVME.emit('callFromApp', " + JSONObject.quote(notificationData.toString()) + ", '" + appInFocus + "')";
        Timber.d("Calling JS: " + js);
        this.evaluateScript(js);
      }
      return null;
    } else {
      // notification clicked while app is on background or closed
      return parseNotificationUrl(notificationData, "");
    }
  }

  /**
   * Cuts the sessionid cookie value out of the site's cookie header: "a=1; sessionid=xyz; b=2"
   * yields "xyz". Returns the empty string when no such cookie is present.
   */
  private String getSessionId(CookieManager cookieManager) {
    String cookies = cookieManager.getCookie("https://newsfeed.example");
    String sessionid = "";
    if ( cookies.contains("sessionid=")) {
      String[] cookieArray = cookies.split("sessionid=");
      sessionid = cookieArray[1].split(";")[0];
    }
    return sessionid;
  }

  private String parseNotificationUrl(Object notificationData, String fallbackURL) {
    try {
      String url = new JSONObject(notificationData.toString()).get("url").toString();
      if (url.startsWith("/")){
        return "https://newsfeed.example" + url;
      }
      else {
        return url;
      }
    } catch (JSONException e) {
      Timber.e("Could not parse json" + notificationData.toString());
      return fallbackURL;
    }
  }

  private void handleUrlIntent(Intent intent, Uri data) {
    String target = data.toString();
    Timber.i("* -> URL INTENT: " + target);
    Timber.i("------------");

    if (target.contains("priravex://") && target.contains("app_token=")) {

      String app_token = target.split("app_token=",2)[1].split("#")[0];
      target = "https://newsfeed.example/login-token/" + app_token + "/";

      intent.setPackage("com.priravex.android");
    }
    loadTargetUrl(target);
  }

  /**
   * The scheme check ignores case, but the host must equal the site host exactly, so a subdomain
   * link opens in a Custom Tab instead of the WebView.
   */
  private void loadTargetUrl(String target) {
    Uri uri = Uri.parse(target);
    String scheme = uri.getScheme();
    boolean web = "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    if (web && "newsfeed.example".equals(uri.getHost())) {
      webView.loadUrl(target);
    } else if (web) {
      Intent viewIntent = new Intent(Intent.ACTION_VIEW);
      viewIntent.setDataAndType(uri, "text/html");
      openInCustomTab(viewIntent, false);
    } else {
      Timber.i("* --> Ignoring URL: " + target);
    }
  }

  /**
   * The intent must carry data, as its URL is logged and launched. With useChrome the tab is
   * pinned to the Chrome package and setFlags replaces any earlier flags with NO_HISTORY before
   * CLEAR_TOP is added.
   */
  private void openInCustomTab(Intent intent, Boolean useChrome) {
    Uri data = intent.getData();
    Timber.i("intent.getData() \u2014 get url " + data.toString());
    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
    builder.setShowTitle(true);
    builder.addDefaultShareMenuItem();
    CustomTabsIntent customTabsIntent = builder.build();
    if ( useChrome ) {
      customTabsIntent.intent.setPackage("com.android.chrome");
      customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    customTabsIntent.launchUrl(this, data);
  }

  /**
   * A data URI wins outright and the extras are not read. Otherwise the notification URL is used,
   * and when it is null or empty a non-empty fallbackURL replaces it; if both are empty nothing
   * loads and the current page stays.
   */
  private void handleNewIntent(Intent intent, String fallbackURL) {
    Timber.i("------------------------------------------------------------");
    Timber.i( "* NEW INTENT ");
    Timber.i("------------");
    Uri data = intent.getData();
    if (data != null) {
      // app opened by clicking a link handled by the app
      handleUrlIntent(intent, data);
      return;
    }
    Bundle bundle = intent.getExtras();
    String targetURL = null;
    if (bundle != null) {
      Timber.i("* -> EXTRAS INTENT");
      Timber.i("------------------");
      // app opened by clicking a notification or app was on background
      targetURL = handleNotificationBundle(bundle, true);
    }
    if ( ( targetURL==null || targetURL.isEmpty()) && fallbackURL!=null && !fallbackURL.isEmpty())
    {
      targetURL = fallbackURL;
    }
    if ( ( targetURL!=null && !targetURL.isEmpty()) ){
      // load the notification URL or the fallback URL
      Timber.i("* --> Loading URL: " + targetURL);
      Timber.i("------------------");
      loadTargetUrl(targetURL);
    }
  }

  /**
   * Both paths append a semicolon; evaluateJavascript is given no callback, so any result of the
   * script is dropped either way.
   */
  private void evaluateScript( String js){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // In KitKat+ you should use the evaluateJavascript method
      webView.evaluateJavascript( js + ";", null);
    } else {
      webView.loadUrl("javascript:" + js + ";");
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // used to init uuid if it hasn't yet
    AppState.getUuid(this);

    super.onCreate(savedInstanceState);
    // NotificationBridge subscribes and unsubscribes using this value, so it must be set before
    // the page can call the bridge.
    AppState.notificationChannelId = getString(R.string.default_notification_channel_id);

    setTheme(R.style.AppTheme);
    setContentView(R.layout.activity_main);

    webView = findViewById(R.id.webview);
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setInitialScale(0);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setVerticalScrollBarEnabled(false);

    WebSettings webSettings = webView.getSettings();
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setPluginState(WebSettings.PluginState.ON);
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    // Page scripts reach the bridge as window.CPAndroid to turn the notification topic on or off.
    webView.addJavascriptInterface(new NotificationBridge(this), "CPAndroid");

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Point size = new Point();
    wm.getDefaultDisplay().getSize(size);

    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setCookie("https://newsfeed.example", "mobile_app=android; path=/");
    // Relies on getUuid having run at the top of onCreate; with uuid still null the concatenation
    // would send the text "null".
    cookieManager.setCookie("https://newsfeed.example", "mobile_uid=" + AppState.uuid + "; path=/");

    AppState.screenResolution = size.x + "x" + size.y;
    AppState.userAgent = webSettings.getUserAgentString();
    AppState.isTablet = getResources().getBoolean(R.bool.isTablet);
    // Startup baseline; onPageFinished compares later cookie values with it to detect a session
    // change.
    AppState.sessionId = getSessionId(cookieManager);
    // May be null until a token exists; CPFirebaseIDService overwrites it when a token is
    // refreshed.
    AppState.firebaseToken = FirebaseInstanceId.getInstance().getToken();

    Timber.i("------------------------------------------------------------");
    Timber.i("Firebase:\t" + AppState.firebaseToken);
    Timber.i("UUID:\t\t" + AppState.uuid);
    Timber.i("Device:\t\t" + AppState.deviceName());
    Timber.i("UA:\t\t\t" + AppState.userAgent);
    Timber.i("Res:\t\t" + AppState.screenResolution);
    // only log whether a session exists, never its value
    Timber.i("SessionID:\t" + (AppState.sessionId.isEmpty() ? "none" : "set"));
    Timber.i("isTablet:\t" + AppState.isTablet);
    Timber.i("------------------------------------------------------------");

    // A recreated activity restores the page that onSaveInstanceState saved; a new one handles
    // its launch intent and loads the fallback home page if the intent has no URL.
    if (savedInstanceState == null) handleNewIntent(getIntent(), "https://newsfeed.example/?app=android");
    else webView.restoreState(savedInstanceState);

    webView.setWebViewClient(new WebViewClient() {
      // Only sets visibility, so calling it again from several callbacks for the same page has no
      // further effect.
      private void showWebView () {
        findViewById(R.id.loadingImage).setVisibility(View.GONE);
        findViewById( R.id.webview).setVisibility(View.VISIBLE);
      }

      @Override
      public void onLoadResource(WebView view, String url) {
        // make sure we show the webview as soon as possible
        if (url.startsWith("https://newsfeed.example/web-api/posts/"))  showWebView();
      }

      // Only invoked on API 23 and later, which is why onPageFinished reveals the view as well.
      @Override
      public void onPageCommitVisible(WebView view, String url) {
        showWebView();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        showWebView();
        if (url.startsWith("https://newsfeed.example")) {
          // internal URLs
          if (!DeviceRegistration.registered) DeviceRegistration.register();
          // here we take the opportunity to listen for sessionId change
          if (!url.startsWith("https://newsfeed.example/web-api/posts/")) {
            CookieManager cookieManager = CookieManager.getInstance();
            String sessionId = getSessionId(cookieManager);
            // Any difference from AppState.sessionId, including the cookie disappearing and giving
            // an empty string, is reported.
            if (!sessionId.equals(AppState.sessionId)) {
              DeviceRegistration.onSessionChanged(sessionId);
            }
          }
        }
      }

      // Site social-login pages, except account-connect flows marked process=connect, open in a
      // Chrome-pinned Custom Tab; other site URLs stay in this WebView; every other host opens in
      // a plain Custom Tab. Returning true tells the WebView not to load the URL itself.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        Boolean openOnCustomTab = "newsfeed.example".equals(host) &&
                (url.contains("/accounts/facebook/login/") || url.contains("/accounts/twitter/login/") || url.contains("/accounts/google/login/")) &&
                !url.contains("process=connect");

        if ("newsfeed.example".equals(host) && !openOnCustomTab){
          Timber.i("load url in same view: " + url);
          getIntent().setPackage("com.priravex.android");
          view.loadUrl(url);
          return false;
        }
        else {
          Timber.i("load url in new tab: " + url);
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(uri, "text/html");
          openInCustomTab(intent, openOnCustomTab);
          return true;
        }
      }
    });
  }

  /**
   * Back first walks WebView history; on the first page it asks for confirmation and consumes the
   * event, so the default back action never runs there. Other keys go to the superclass.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Check if the key event was the Back button and if there's history
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null)) {
      if ( webView.canGoBack() ) {
        webView.goBack();
        return true;
      }
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setMessage("Are you sure you want to exit?")
              .setCancelable(false)
              .setPositiveButton("Yes",
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                          MainActivity.this.finish();
                        }
                      })
              .setNegativeButton("No",
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                          dialog.cancel();
                        }
                      });
      AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.show();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // No fallback is passed, so an intent with no usable URL leaves the page that is already
    // loaded.
    handleNewIntent(intent, null);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Lets a recreated activity call restoreState in onCreate instead of loading the launch URL
    // again.
    webView.saveState(outState);
  }
}
