/*
 * Runs a single sign-on page in a WebView and turns the patron data it exposes into the app
 * session. onCreate wires the view, the WebView settings and callbacks, then clears cookies and
 * cache and loads the provider URL taken from AppSession; swipe-to-refresh repeats that reset and
 * reload. When a page whose URL equals the provider URL finishes loading, an injected script reads
 * the 'json-data' element and passes its text to onResult through the 'android' JavaScript bridge.
 * onResult stores the barcode and optional name in AppSession and closes the activity, but only
 * while ssoPageLoaded, set and cleared by the page callbacks, is true.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class SSOActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {


    //region onCreate
    ///////////////////////////////////////////////////////////////////////////
    // onCreate
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout
        setContentView(2131427366);

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        // The activity itself handles pull-to-refresh, which clears the session and reloads the
        // provider page.
        swipeRefresh.setOnRefreshListener(this);
        urlLabel = (TextView) findViewById(R.id.urlTextView);

        WebSettings settings = webView.getSettings();
        // JavaScript must stay enabled: both the injected reader script and the page's call back
        // into onResult depend on it.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        webView.setInitialScale(100);
        // Exposes this activity to page scripts under the name android; the injected script calls
        // android.onResult, and only methods marked @JavascriptInterface are reachable that way.
        webView.addJavascriptInterface(this, "android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    String ssoUrl = AppSession.getInstance().getSsoProvider();
                    // Only a case-insensitive exact match counts, so the same page with an extra
                    // query string or trailing slash is not read; a null provider URL throws here
                    // and is swallowed by the catch below.
                    if (url.compareToIgnoreCase(ssoUrl) == 0) {
                        ssoPageLoaded = true;
                        String script = "{ " +
                                "  var meeScan_json=document.getElementById('json-data').innerHTML;" +
                                "  if(meeScan_json) " +
                                "{" +
                                "    android.onResult(meeScan_json);" +
                                "  }" +
                                "}";
                        // Runs only after the flag is set, so onResult will accept whatever this
                        // page reports.
                        evaluateScript(webView, script);
                    }
                }
                catch (Exception e) {
                    // Errors while checking the loaded page are ignored
                }
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any navigation clears the flag first, so a page reached after leaving the
                // provider URL cannot hand over a patron until the provider page finishes loading
                // again.
                ssoPageLoaded = false;
                urlLabel.setText(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.INVISIBLE);
                // A finished load also ends the pull-to-refresh spinner if one is showing.
                if (newProgress == 100) {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            }
        });
        // Every visit starts from a cleared session, so the provider does not see cookies or cache
        // from an earlier sign-in.
        clearSessionAndReload();
    }
    //endregion

    //region WebKit and Javascript
    ///////////////////////////////////////////////////////////////////////////
    // WebKit and Javascript
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Evaluates an arbitrary Javascript by passing it to the webview's underlying javascript
     * engine to be evaluated.
     *
     * @param script    a String containing the Javascript to be executed
     */
    private void evaluateScript(WebView webView, String script) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * Clears the current webview session's cache and cookies, then reloads the SSO page.
     */
    private void clearSessionAndReload() {
        webView.clearCache(true);
        webView.clearHistory();

        // API 22 and later remove cookies asynchronously and persist the removal with flush; older
        // versions need the CookieSyncManager start, remove, stop and sync sequence.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

        String ssoUrl = AppSession.getInstance().getSsoProvider();
        webView.loadUrl(ssoUrl);
    }

    /**
     * Called by Javascript within the webview with the JSON data found in the loaded page.
     *
     * @param json  the JSON string obtained from the webview's DOM
     */
    @JavascriptInterface
    public void onResult(String json)
    {
        // Only the SSO page, once loaded, may hand over a patron; any other page is ignored.
        if (!ssoPageLoaded)
            return;
        // A missing barcode or malformed JSON raises JSONException, which is ignored, so the
        // activity stays open on the page.
        try {
            JSONObject jsonObject = new JSONObject(json);
            String barcode = jsonObject.getString("barcode");
            AppSession.getInstance().setPatronCode(barcode);
            // optString yields an empty string when name is absent, which leaves the current
            // display code untouched.
            String name = jsonObject.optString("name");
            if (name != null && !name.isEmpty()) {
                AppSession.getInstance().setPatronDisplayCode(name);
            }
            // Closing here uses the same transition pair as onBackPressed.
            finish();
            overridePendingTransition(2130772020, 2130772017);
        }
        catch (JSONException ex) {

        }
    }
    //endregion

    //region Refresh Event Handlers
    ///////////////////////////////////////////////////////////////////////////
    // Refresh Event Handlers
    ///////////////////////////////////////////////////////////////////////////


    @Override
    public void onRefresh() {
        clearSessionAndReload();
    }
    //endregion

    //region Accessories
    ///////////////////////////////////////////////////////////////////////////
    // Accessories
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(2130772020, 2130772017);
    }
    //endregion

    //region Properties
    ///////////////////////////////////////////////////////////////////////////
    // Properties
    ///////////////////////////////////////////////////////////////////////////

    private WebView webView = null;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private TextView urlLabel;
    /**
     * Volatile because the WebView callbacks write it on the UI thread while onResult, invoked
     * from JavaScript, runs on a WebView background thread.
     */
    private volatile boolean ssoPageLoaded = false;
    //endregion
}
