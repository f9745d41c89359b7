package com.velrotor.reader.utilities;

import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Patterns;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.image.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.Response;

public class StringHelper {
    private static final String TAG = StringHelper.class.getSimpleName();

    /**
     * Upper-cases the first character, so "today" becomes "Today".
     */
    public static String capitalizeFirst(String text) {
        if (text.length() == 0) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * Turns a folder name into a title: "north_jutland" becomes "North jutland".
     */
    public static String toDisplayName(String name) {
        return capitalizeFirst(name.replace('_', ' ').replace('-', ' '));
    }

    public static String encodeUrl(String text) {
        return Uri.encode(text);
    }

    public static boolean isValidEmail(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static String getDefaultCustomerPrefix() {
        return Application.getAppResources().getString(R.string.default_customer_prefix);
    }

    public static String getDefaultFolderId() {
        return Application.getAppResources().getString(R.string.default_folder_id);
    }

    /**
     * The date filter sent with archive searches; empty for none.
     */
    public static String getDateFilter() {
        return Application.getAppResources().getString(R.string.archive_search_date_filter);
    }

    /**
     * The device's Android id, or "" when it has none.
     */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(Application.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /**
     * Downloads the server's texts (a JSON object of string resource names and texts) and stores
     * them as "string.NAME" in the reader preferences, where VolatileResources picks them up in
     * place of the built-in strings. Blocks; run it off the UI thread.
     */
    public static void loadStrings() {
        Response response = null;
        try {
            response = URLHelper.getResponse(Application.getAppResources().getString(R.string.url_strings));
            JSONObject strings = new JSONObject(StreamHandling.readString(response.body().byteStream()));
            SharedPreferences.Editor editor = ReaderPreferenceUtilities.getPreferences().edit();
            for (Iterator<String> names = strings.keys(); names.hasNext(); ) {
                String name = names.next();
                editor.putString("string." + name, strings.getString(name));
            }
            editor.apply();
        } catch (IOException | JSONException e) {
            L.warning(TAG, e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }
    }
}
