/*
 * A web drawer entry whose URL, titles, browser flags and validation requirement all come from
 * resources, overriding the layout attributes read by the base constructors.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

public class NavDrawerItemWebLink extends NavDrawerItemWeb {
    public NavDrawerItemWebLink(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = Application.getAppResources();
        this.url = resources.getString(R.string.link_to_navdrawer_item);
        this.webTitle = resources.getString(R.string.navdrawer_link_item_name);
        this.title = resources.getString(R.string.navdrawer_link_item_name);
        this.useInternalBrowser = resources.getBoolean(R.bool.navdrawer_link_item_name_internal_browser);
        this.webViewHandlesLinks = resources.getBoolean(R.bool.navdrawer_link_item_web_view_handles_links);
        this.forceUseWebView = resources.getBoolean(R.bool.navdrawer_link_item_force_use_web_view);
        // validate is set after super, so availableOffline keeps the default derived from the
        // layout's validate attribute, not from this resource.
        this.validate = resources.getBoolean(R.bool.validate_navdrawer_item_link);

        // Needed because the base constructor already showed the layout title before title was
        // overwritten here.
        setTitle(this.title);
    }

}
