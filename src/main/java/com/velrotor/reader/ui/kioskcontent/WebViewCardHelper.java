/*
 * Turns a card's WebView into an embedded page configured by resource flags, and routes its link
 * taps. setUpWebCard reads the flags and sets up settings, caching and the touch policy. It then
 * loads the URL with the spinner shown until the first page finishes, after which a replacement
 * client sends each navigation to handleUrl. handleUrl filters taps by a configured substring and
 * sends them to an in-app tab or web page, the system view intent, or WebActivity. The touch
 * listener uses the shared downX and downY fields to decide whether the scrolling parent may take
 * over a gesture.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.L;

public class WebViewCardHelper {

  /**
   * Coordinates of the latest ACTION_DOWN, shared by every web card this helper set up, so they
   * only make sense within one gesture at a time.
   */
  float downY = 0;
  float downX = 0;

  private static final String TAG = WebViewCardHelper.class.getSimpleName();
  public BaseActivity activity;

  private final Resources resources;

  public WebViewCardHelper(BaseActivity activity) {
    this.activity = activity;
    resources = Application.getAppResources();
  }


  private void handleInternalUrl(String strUrl, String strTitle, String gototab) {

    // A gototab parameter takes precedence over url. A non-numeric value such as "abc" is only
    // logged, and nothing opens.
    if (gototab != null) {
      try {
        int iTab = Integer.parseInt(gototab);
        activity.selectTab(iTab);
      } catch (NumberFormatException e) {
        L.error(TAG, e.getMessage(), e);
      }
    } else {
      /*
       * open the internal url in the web activity
       */

      WebActivity.openInternal(activity, strUrl, null, strTitle, true, false);
    }
  }

  public void setUpWebCard(String url, final WebCardViewHolder holder) {

    final boolean openExternal = resources.getBoolean(R.bool.kiosk_web_view_open_external);
    final boolean noScrolling = resources.getBoolean(R.bool.kiosk_web_view_no_scrolling);
    final boolean hardwareAcceleration = resources.getBoolean(R.bool.kiosk_web_view_hardware_acceleration);
    final boolean disableCaching = resources.getBoolean(R.bool.kiosk_web_view_disable_caching);
    int initialScalePercentage = resources.getInteger(R.integer.kiosk_web_view_initial_scale_percentage);

    holder.progress.setVisibility(View.VISIBLE);
    holder.webView.setVisibility(View.INVISIBLE);
    holder.webView.setWebChromeClient(new WebChromeClient());
    WebSettings settings = holder.webView.getSettings();
    settings.setJavaScriptEnabled(true);

    // A negative percentage leaves the WebView's default scale in place.
    if (initialScalePercentage >= 0) {
      holder.webView.setInitialScale(initialScalePercentage);
    }

    // File access and the app cache are switched on only when caching is allowed, with the cache
    // kept in the application's cache directory.
    if (!disableCaching) {
      String cacheDirPath = Application.getAppContext().getCacheDir().getAbsolutePath();
      settings.setAppCachePath(cacheDirPath);
      settings.setAppCacheEnabled(true);
      settings.setAllowFileAccess(true);
    }

    settings.setCacheMode(disableCaching ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);

    if (!hardwareAcceleration) {
      holder.webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }


    // Remote debugging of web content is enabled only on debuggable builds, and only from API 19,
    // where this static call exists.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            && (Application.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    // This first client does not override URL loading, so the initial load and its redirects
    // happen inside the view.
    holder.webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        holder.progress.setVisibility(View.GONE);
        holder.webView.setVisibility(View.VISIBLE);
        // Swapped in after the first page finishes, so every later navigation goes to handleUrl.
        // handleUrl always returns true, which keeps the WebView on the loaded page. The spinner
        // is hidden only once, because the new client has no onPageFinished.
        holder.webView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url, openExternal);

          }
        });
      }
    });

    holder.webView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {

        boolean handled = false;
        // Consuming every ACTION_MOVE stops the page from scrolling, while down and up events
        // still reach it for taps.
        if (noScrolling) {
          handled = (event.getAction() == MotionEvent.ACTION_MOVE);
        } else {
          ViewParent parent = v.getParent();

          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              downY = event.getY();
              downX = event.getX();
              break;
            case MotionEvent.ACTION_MOVE:
              // With a down at (100, 200), a move to (160, 210) stays within 25 vertically, so the
              // WebView keeps the gesture. A move to (105, 260) is off vertically but within 10
              // horizontally, so the parent may intercept. A move to (160, 260) changes nothing.
              if (downY - 25 < event.getY() && event.getY() < downY + 25) {
                //little vertical movement: keep the gesture in the web view
                parent.requestDisallowInterceptTouchEvent(true);
              } else if (downX - 10 < event.getX() && event.getX() < downX + 10) {
                //little horizontal movement: let the parent intercept the gesture
                parent.requestDisallowInterceptTouchEvent(false);
              }
              break;
            case MotionEvent.ACTION_CANCEL:
              parent.requestDisallowInterceptTouchEvent(false);
              break;
          }
        }
        // Returns false whenever scrolling is allowed, so the WebView still processes each event
        // itself.
        return handled;

      }
    });

    holder.webView.setVerticalScrollBarEnabled(false);
    holder.webView.setHorizontalScrollBarEnabled(false);
    holder.webView.setFocusable(false);
    holder.webView.setFocusableInTouchMode(false);
    holder.webView.loadUrl(url);
    holder.webView.setBackgroundColor(Color.TRANSPARENT);
    holder.webView.setContentDescription("Kiosk web card");

  }

  protected boolean handleUrl(String url, boolean openExternal) {
    String clickedUrlsContainsText = resources.getString(R.string.kiosk_web_view_clicked_urls_contains);
    // An empty configured text turns filtering off. Otherwise a URL lacking the text is swallowed
    // without opening anything.
    if (clickedUrlsContainsText.length() > 0) {
      if (!url.contains(clickedUrlsContainsText)) {
        // Ignore clicked URLs that don't contain the configured text.
        return true;
      }
    }
    try {
      // Internal links pass their url, title and gototab query parameters to handleInternalUrl.
      // Other links open through the view intent or in WebActivity, depending on the flag.
      if (url.startsWith("vlinternal://")) {
        Uri uri = Uri.parse(url);
        handleInternalUrl(uri.getQueryParameter("url"),
                uri.getQueryParameter("title"),
                uri.getQueryParameter("gototab"));
      } else if (openExternal) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
      } else {
        WebActivity.openInternal(activity, url, null, null, true, false);
      }
    } catch (ActivityNotFoundException anfe) {
      // Reached when no app can handle the intent. The user sees a short error toast and the
      // exception is logged.
      Context context = Application.getAppContext();
      Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
      L.error(TAG, anfe.getMessage(), anfe);
    }
    // Every path returns true, so the WebView never follows a clicked link itself.
    return true;
  }

}
