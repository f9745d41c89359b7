package com.velrotor.reader.utilities;

import android.content.res.Configuration;

import com.velrotor.reader.Application;

/**
 * The current screen, read from the app-wide resources' configuration.
 */
public class Screen {

    private static Configuration getConfiguration() {
        return Application.getAppResources().getConfiguration();
    }

    /**
     * At least 600dp on the shortest side.
     */
    public static boolean isTablet() {
        return getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * An extra-large screen, such as a 10" tablet.
     */
    public static boolean isLargeScreen() {
        return (getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isLandscape() {
        return getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The image size that fits this screen: "large", "medium" or "small".
     */
    public static String getCurrentSize() {
        return isLargeScreen() ? "large" : isTablet() ? "medium" : "small";
    }
}
