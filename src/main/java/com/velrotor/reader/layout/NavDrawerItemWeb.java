/*
 * A drawer entry that opens a URL and then records a tracking event. The URL opens either inside
 * the app's WebActivity or in an external browser. The constructor reads the URL, fallback,
 * titles, browser flags and tracking name from layout attributes, and the help, info and link
 * subclasses overwrite these fields afterwards.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.TrackingUtilities;

public class NavDrawerItemWeb extends NavDrawerItemLayout {
    protected String url;
    /**
     * Only the internal browser receives this; openExternal is given the main url alone.
     */
    protected String fallbackUrl;
    protected String webTitle;
    /**
     * False by default, which sends the URL to the external browser.
     */
    protected boolean useInternalBrowser;
    protected boolean webViewHandlesLinks;
    protected boolean forceUseWebView;
    protected String tracking;

    public NavDrawerItemWeb(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray navdrawerItemArguments = context.obtainStyledAttributes(attrs,
                R.styleable.NavDrawerArguments, 0, 0);

        url = navdrawerItemArguments.getString(R.styleable.NavDrawerArguments_nav_drawer_item_url);
        fallbackUrl = navdrawerItemArguments.getString(R.styleable.NavDrawerArguments_nav_drawer_item_fallback_url);
        webTitle = navdrawerItemArguments.getString(R.styleable.NavDrawerArguments_nav_drawer_item_web_title);
        useInternalBrowser = navdrawerItemArguments.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_use_internal_browser, false);
        webViewHandlesLinks = navdrawerItemArguments.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_web_view_handles_links, false);
        forceUseWebView = navdrawerItemArguments.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_force_use_web_view, false);
        tracking = navdrawerItemArguments.getString(R.styleable.NavDrawerArguments_nav_drawer_item_tracking);

        navdrawerItemArguments.recycle();

        // A missing web title falls back to the app name; subclasses that set webTitle afterwards
        // replace it.
        if (webTitle == null) {
            webTitle = Application.getAppResources().getString(R.string.app_name);
        }
    }

    @Override
    public void launch() {
        if (useInternalBrowser) {
            WebActivity.openInternal(activity, url, fallbackUrl, webTitle, webViewHandlesLinks, forceUseWebView);
        } else {
            WebActivity.openExternal(activity, url);
        }

        // Tracking runs after either branch has been taken.
        trackItem();
    }

    protected void trackItem() {
        // Track the tracking name if available, otherwise the title
        if (!TextUtils.isEmpty(this.tracking)) {
            TrackingUtilities.getInstance().track(this.tracking);
        } else if (!TextUtils.isEmpty(this.title)) {
            TrackingUtilities.getInstance().track(this.title);
        }
    }
}
