/*
 * Shows a page in an in-app WebView. openInternal packs the URL, the fallback URL, the title and
 * two link flags into intent extras, and onCreate reads them back under the same keys. The
 * fallback loads at once when the network is unavailable, and also after a load error on any other
 * URL. The WebViewClient decides for each link whether the WebView follows it or openExternal
 * hands it to another app. Back steps through the WebView's history before leaving the screen.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.NetworksUtility;

/**
 * A page in the app's web view. Offline, or when the page fails to load, the fallback URL is
 * shown instead. Links stay in the web view when it handles links (web links only) or is forced
 * to (every link); otherwise they open in the outside browser.
 */
public class WebActivity extends AppCompatActivity {
    private WebView webView;

    /**
     * The extra keys written here must match the ones onCreate reads; a null title leaves the
     * activity's default title in place.
     */
    public static void openInternal(Activity activity, String url, String fallbackUrl, String title,
                                    boolean webViewHandlesLinks, boolean forceUseWebView) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("extra_web_url", url);
        intent.putExtra("extra_web_fallback_url", fallbackUrl);
        intent.putExtra("extra_web_title", title);
        intent.putExtra("extra_web_view_handles_links", webViewHandlesLinks);
        intent.putExtra("extra_force_use_web_view", forceUseWebView);
        activity.startActivity(intent);
    }

    public static void openExternal(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Intent intent = getIntent();
        final String fallbackUrl = intent.getStringExtra("extra_web_fallback_url");
        final boolean handlesLinks = intent.getBooleanExtra("extra_web_view_handles_links", false);
        final boolean forceUseWebView = intent.getBooleanExtra("extra_force_use_web_view", false);
        if (intent.getStringExtra("extra_web_title") != null) {
            setTitle(intent.getStringExtra("extra_web_title"));
        }
        final View progress = findViewById(R.id.web_progress);
        webView = (WebView) findViewById(R.id.web_view);
        // The offline fallback may be a file kept on the device (info.html).
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // && binds tighter than ||, so a forced WebView keeps every link; otherwise only
                // http/https links stay, and only when handlesLinks is set. For example, a mailto:
                // link with handlesLinks true and forceUseWebView false goes to openExternal.
                if (forceUseWebView || handlesLinks && URLUtil.isNetworkUrl(url)) {
                    return false;
                }
                openExternal(WebActivity.this, url);
                // Returning true tells the WebView not to load the URL itself, since another app
                // is now showing it.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The comparison with failingUrl stops a loop: when the fallback itself fails, it
                // is not loaded again.
                if (fallbackUrl != null && !fallbackUrl.equals(failingUrl)) {
                    view.loadUrl(fallbackUrl);
                }
            }
        });
        String url = intent.getStringExtra("extra_web_url");
        // Online, or with no fallback given, the requested url loads; only when offline with a
        // fallback does the fallback load directly.
        webView.loadUrl(NetworksUtility.isNetworkAvailable() || fallbackUrl == null ? url : fallbackUrl);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history, so pages reached through followed links are
        // left one at a time.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
