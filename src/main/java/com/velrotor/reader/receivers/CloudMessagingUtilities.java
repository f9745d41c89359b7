package com.velrotor.reader.receivers;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.util.UUID;

/**
 * The push token, kept in the preferences, and its registration with the content server. No push
 * service hands out tokens here, so register() makes one when there is none.
 */
public class CloudMessagingUtilities {
    private static final String TAG = CloudMessagingUtilities.class.getSimpleName();
    private static final String TOKEN_KEY = "com.velrotor.reader.cloud_messaging_token";

    /**
     * The token; "" when push messages are not registered.
     */
    public static String getToken() {
        return ReaderPreferenceUtilities.getString(TOKEN_KEY, "");
    }

    /**
     * Registers the token (a new one when there is none) with the server in the background.
     */
    public static void register() {
        if (getToken().isEmpty()) {
            // A made-up token, in place of the one the messaging service would give.
            ReaderPreferenceUtilities.putString(TOKEN_KEY, UUID.randomUUID().toString());
        }
        final String token = getToken();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                registerToken(token);
            }
        });
    }

    /**
     * Drops the token and unregisters it with the server in the background.
     */
    public static void unregister() {
        final String token = getToken();
        ReaderPreferenceUtilities.remove(TOKEN_KEY);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                request(Application.getAppResources().getString(R.string.url_push_unregister, StringHelper.encodeUrl(token)));
            }
        });
    }

    /**
     * Registers the token with this device for the kiosk titles in "push_titles". Blocks.
     */
    public static void registerToken(String token) {
        request(Application.getAppResources().getString(R.string.url_push_register, StringHelper.encodeUrl(token),
                StringHelper.encodeUrl(StringHelper.getDeviceId()), StringHelper.encodeUrl(ReaderPreferenceUtilities.getString("push_titles", ""))));
    }

    private static void request(String url) {
        try {
            URLHelper.getResponse(url).close();
        } catch (IOException e) {
            L.error(TAG, "Push registration: " + e.getMessage(), e);
        }
    }
}
