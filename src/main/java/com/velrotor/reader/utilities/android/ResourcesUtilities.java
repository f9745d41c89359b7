package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.webkit.URLUtil;

import com.velrotor.reader.Application;

/**
 * Shortcuts to the app-wide resources.
 */
public class ResourcesUtilities {

    public static String getString(int id) {
        return Application.getAppResources().getString(id);
    }

    public static CharSequence getText(int id) {
        return Application.getAppResources().getText(id);
    }

    /**
     * A dimen written as a plain number (format="float"), such as an alpha value.
     */
    public static float getFloat(int id) {
        TypedValue value = new TypedValue();
        Application.getAppResources().getValue(id, value, true);
        return value.getFloat();
    }

    public static int getStatusBarHeight() {
        Resources resources = Application.getAppResources();
        return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
    }

    public static int getActionBarHeight() {
        return getActionBarHeight(Application.getAppContext());
    }

    /**
     * The action bar height of the context's theme.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true);
        return TypedValue.complexToDimensionPixelSize(value.data, Application.getAppResources().getDisplayMetrics());
    }

    /**
     * True for pages on the device (file:// URLs, app assets included), which open offline.
     */
    public static boolean isLocalUrl(String url) {
        return URLUtil.isFileUrl(url) || URLUtil.isAssetUrl(url);
    }
}
