package com.velrotor.reader.utilities;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

/**
 * The reader's account, kept in the reader preferences: user name and password, subscription
 * number, voucher and whether the user is logged in. Missing values read as "".
 */
public class User {
    private static final String USERNAME = "user_username";
    private static final String PASSWORD = "user_password";
    private static final String SUBSCRIPTION_NUMBER = "user_subscription_number";
    private static final String VOUCHER = "user_voucher";
    private static final String LOGGED_IN = "user_logged_in";

    public static String getUsername() {
        return ReaderPreferenceUtilities.getString(USERNAME, "");
    }

    public static String getPassword() {
        return ReaderPreferenceUtilities.getString(PASSWORD, "");
    }

    public static String getSubscriptionNumber() {
        return ReaderPreferenceUtilities.getString(SUBSCRIPTION_NUMBER, "");
    }

    public static String getVoucher() {
        return ReaderPreferenceUtilities.getString(VOUCHER, "");
    }

    /**
     * Stores user name and password at once; false when they could not be written.
     */
    public static boolean setCredentials(String username, String password) {
        return ReaderPreferenceUtilities.getPreferences().edit()
                .putString(USERNAME, username)
                .putString(PASSWORD, password)
                .commit();
    }

    public static void setSubscriptionNumber(String subscriptionNumber) {
        ReaderPreferenceUtilities.putString(SUBSCRIPTION_NUMBER, subscriptionNumber);
    }

    public static boolean isLoggedIn() {
        return ReaderPreferenceUtilities.getBooleanPreference(LOGGED_IN, false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        ReaderPreferenceUtilities.setBooleanPreference(LOGGED_IN, loggedIn);
    }

    /**
     * The user name, or null when none is stored.
     */
    public static String getPrimaryIdentifier() {
        return nullIfEmpty(getUsername());
    }

    /**
     * The subscription number, or null when none is stored.
     */
    public static String getSecondaryIdentifier() {
        return nullIfEmpty(getSubscriptionNumber());
    }

    /**
     * The voucher, or null when none is stored.
     */
    public static String getFallbackIdentifier() {
        return nullIfEmpty(getVoucher());
    }

    private static String nullIfEmpty(String value) {
        return value.length() > 0 ? value : null;
    }
}
