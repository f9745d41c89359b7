package com.velrotor.reader.utilities;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

/**
 * Switches of the internal debug screen, kept in the reader preferences. Features are on and the
 * overrides empty until the debug screen changes them.
 */
public class DebugPrefsUtil {

    /**
     * A folder to offer as an extra region; "" for none.
     */
    public static String getCustomRegion() {
        return ReaderPreferenceUtilities.getString("debug_custom_region", "");
    }

    /**
     * Comma-separated customers that replace the app's own in archive searches; "" for none.
     */
    public static String getDebugCustomers() {
        return ReaderPreferenceUtilities.getString("debug_customers", "");
    }

    public static boolean isArchiveEnabled() {
        return ReaderPreferenceUtilities.getBooleanPreference("debug_archive_enabled", true);
    }

    public static boolean isArchiveSearchEnabled() {
        return ReaderPreferenceUtilities.getBooleanPreference("debug_archive_search_enabled", true);
    }

    public static boolean isRssEnabled() {
        return ReaderPreferenceUtilities.getBooleanPreference("debug_rss_enabled", true);
    }

    /**
     * Whether kiosk lists ignore the folder and show all of the customer's issues.
     */
    public static boolean isFolderIgnored() {
        return ReaderPreferenceUtilities.getBooleanPreference("debug_ignore_folder", false);
    }

    public static boolean shouldOpenRssInBrowser() {
        return ReaderPreferenceUtilities.getBooleanPreference("debug_open_rss_in_browser", false);
    }
}
