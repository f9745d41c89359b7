/*
 * A web drawer entry whose URL, fallback URL, page title and drawer title come from fixed string
 * resources and replace any layout attributes, with "Help" as its tracking name.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

public class NavDrawerItemHelp extends NavDrawerItemWeb {
    public NavDrawerItemHelp(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = Application.getAppResources();
        this.url = resources.getString(R.string.help_url);
        this.fallbackUrl = resources.getString(R.string.help_fallback_url);
        // Offline availability stays on only if the layout flag allowed it and the fallback is a
        // local URL; the main URL is not checked.
        this.availableOffline = availableOffline && ResourcesUtilities.isLocalUrl(fallbackUrl);
        this.webTitle = resources.getString(R.string.help);
        setTitle(resources.getString(R.string.navdrawer_item_help));
        this.tracking = "Help";
    }
}
