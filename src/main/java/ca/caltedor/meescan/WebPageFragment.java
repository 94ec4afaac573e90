/*
 * Shows the library's patron page in a WebView, with pull-to-refresh and a progress bar.
 * onCreateView wires the views, then loads the session's my-library URL after filling its patron
 * placeholders. Each time a page whose address fully matches the session's autofill pattern
 * finishes loading, the WebViewClient injects scripts that fill the patron code and PIN fields
 * named by CSS selectors. The WebChromeClient drives the progress bar and ends the refresh spinner
 * that onRefresh starts by reloading.
 */
package ca.caltedor.meescan;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WebPageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    private WebView webView = null;
    private ProgressBar progressBar = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    /**
     * Prepares a value to sit between double quotes in the injected scripts: backslashes are
     * doubled first, then each double quote gets a backslash, so a"b\c becomes a\"b\\c; the
     * reverse order would double the backslashes just added before quotes.
     */
    private static String escapeForJs(String value) {
        return value.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
    }

    /**
     * Runs a script in the page and discards its result, since no callback is given.
     */
    private void runJavascript(WebView view, String s) {
        view.evaluateJavascript(s, null);
    }

    /**
     * Null becomes an empty string, so a missing session value empties its placeholder; otherwise
     * the value is URI-encoded, so "Ann Lee" becomes "Ann%20Lee".
     */
    private String encodeParam(String s) {
        return s == null ? "" : Uri.encode(s);
    }

    /**
     * Starts a reload; the spinner shown by the swipe is cleared in onProgressChanged once
     * progress reaches 100.
     */
    @Override
    public void onRefresh() {
        this.webView.reload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(ca.caltedor.meescan.R.layout.fragment_webpage, container, false);

        if(rootView != null)
        {
            this.webView = (WebView)rootView.findViewById(ca.caltedor.meescan.R.id.mywebview);
            this.progressBar = (ProgressBar)rootView.findViewById(ca.caltedor.meescan.R.id.mywebview_progressbar);
            this.swipeRefreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
            this.swipeRefreshLayout.setOnRefreshListener(this);

            WebSettings webSettings = this.webView.getSettings();
            // JavaScript must stay on, or the autofill scripts injected after each page load
            // cannot run.
            webSettings.setJavaScriptEnabled(true);
            // Pinch zoom works while the on-screen zoom buttons stay hidden.
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            // Pages honour their viewport width and open zoomed out so the content width fits the
            // screen.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setDomStorageEnabled(true);
            this.webView.setInitialScale(100);
            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    try {
                        AppSession session = AppSession.getInstance();
                        String urlPattern = session.getAutofillUrlPattern();
                        // String.matches needs the whole URL to match the pattern, not just part
                        // of it; a null pattern turns autofill off.
                        if (urlPattern != null && url.matches(urlPattern)) {
                            // 500 is passed to the session getter, and the result is the
                            // setInterval period in milliseconds.
                            int scanInterval = session.getAutofillDelay(500);

                            // Fill the patron code
                            String patronCodeCssSelector = session.getAutofillPatronCodeSelector();
                            // Each field is filled only when its selector is configured and the
                            // patron has a non-empty code.
                            if (patronCodeCssSelector != null) {
                                // The selector goes inside a double-quoted JS string, so it is
                                // escaped like the code value.
                                patronCodeCssSelector = escapeForJs(patronCodeCssSelector);
                                String patronCode = session.getPatronCodeOrEmpty();
                                if (!patronCode.isEmpty()) {
                                    // The page may still be rendering fields after onPageFinished,
                                    // so the script polls until readyState is complete and fills
                                    // each field once and only while empty, never overwriting what
                                    // the user typed or refilling a field the user cleared.
                                    String filldown = " " +
                                            "setInterval(function() { " +
                                            "  if(document.readyState === 'complete') { " +
                                            "    var f = document.querySelectorAll(\""+patronCodeCssSelector+"\"); " +
                                            "    for(var i = 0; i < f.length; i++) { " +
                                            "      if(f[i].value.length == 0 && !f[i].meescanFilled) { " +
                                            "        f[i].value=\"" + escapeForJs(patronCode) + "\"; " +
                                            "        f[i].meescanFilled = true; " +
                                            "      } " +
                                            "    } " +
                                            "  } " +
                                            "}, " + String.valueOf(scanInterval) + ");";
                                    // Each finished matching page starts a new interval that runs
                                    // until the page is unloaded.
                                    runJavascript(view, filldown);
                                }
                            }

                            // Same polling fill as for the code, but with the PIN selector and
                            // value; the meescanFilled marker is per element, so a field matched
                            // by both selectors keeps whichever value lands first.
                            String patronPinCssSelector = session.getAutofillPinSelector();
                            if (patronPinCssSelector != null) {
                                patronPinCssSelector = escapeForJs(patronPinCssSelector);
                                String patronPin = session.getPatronPinOrEmpty();
                                if (!patronPin.isEmpty()) {
                                    String filldown = " " +
                                            "setInterval(function() { " +
                                            "  if(document.readyState === 'complete') { " +
                                            "    var f = document.querySelectorAll(\""+patronPinCssSelector+"\"); " +
                                            "    for(var i = 0; i < f.length; i++) { " +
                                            "      if(f[i].value.length == 0 && !f[i].meescanFilled) { " +
                                            "        f[i].value=\"" + escapeForJs(patronPin) + "\"; " +
                                            "        f[i].meescanFilled = true; " +
                                            "      } " +
                                            "    } " +
                                            "  } " +
                                            "}, " + String.valueOf(scanInterval) + ");";
                                    runJavascript(view, filldown);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Autofill failures are ignored
                    }
                }
            });
            this.webView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public void onProgressChanged(WebView view, int progress)
                {
                    WebPageFragment.this.progressBar.setProgress(progress);
                    // INVISIBLE rather than GONE keeps the bar's layout space, so the page does
                    // not shift when loading ends.
                    WebPageFragment.this.progressBar.setVisibility((progress < 100) ? View.VISIBLE : View.INVISIBLE);

                    // A reload started by a swipe ends here, so the spinner stops only when the
                    // page is fully loaded.
                    if(progress == 100 && WebPageFragment.this.swipeRefreshLayout.isRefreshing())
                    {
                        WebPageFragment.this.swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });

            String url = AppSession.getInstance().getMyLibraryUrl();

            // When no URL is configured nothing is loaded and the WebView stays blank.
            if(url != null)
            {
                // Placeholders are literal text replaced with URI-encoded session values; a null
                // name or email yields an empty parameter.
                url = url.replace("<patron_name>", encodeParam(AppSession.getInstance().getPatronName())).
                    replace("<patron_email>", encodeParam(AppSession.getInstance().patronEmail)).
                    replace("<patron_code>", encodeParam(AppSession.getInstance().getPatronCodeOrEmpty())).
                    replace("<patron_pin>", encodeParam(AppSession.getInstance().getPatronPinOrEmpty()));

                this.webView.loadUrl(url);
            }
        }

        return rootView;
    }
}
