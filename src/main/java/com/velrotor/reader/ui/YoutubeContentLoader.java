/*
 * Fetches one page of a YouTube playlist over HTTP and turns each element of the response's
 * "items" array into a YoutubeContentItem. A null or empty playlist id falls back to the
 * configured one. A missing API key or playlist id returns an empty list without making a request.
 * The page size depends on the connection type. Network, HTTP status and JSON errors are logged,
 * and the items parsed up to that point are returned.
 */
package com.velrotor.reader.ui;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeContentLoader {

    private static final String TAG = YoutubeContentLoader.class.getSimpleName();
    private final Resources resources = Application.getAppResources();
    private final String apiKey = resources.getString(R.string.google_developer_api_key);
    /**
     * Treated as milliseconds: the request divides it by 1000 to get the cache max-age in seconds.
     */
    private final int refreshPeriod = resources.getInteger(R.integer.kiosk_xml_redownload_period);

    public ArrayList<YoutubeContentItem> loadItems(String playlistId) {
        ArrayList<YoutubeContentItem> items;

        if (playlistId == null || playlistId.length() == 0) {
            playlistId = resources.getString(R.string.youtube_playlist_id);
        }

        if (apiKey.length() == 0) {
            L.error(TAG, "No Google Developer API key available");
            items = new ArrayList<>();
        } else if (playlistId.length() == 0) {
            L.error(TAG, "YouTube playlist id");
            items = new ArrayList<>();
        } else {
            int playlistSize;
            // Only a mobile connection gets the mobile page size; wifi and every other or unknown
            // type get the wifi size.
            switch (NetworksUtility.getConnectionType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    playlistSize = resources.getInteger(R.integer.youtube_playlist_size_mobile);
                    break;
                default:
                    playlistSize = resources.getInteger(R.integer.youtube_playlist_size_wifi);
                    break;
            }

            // The format arguments are filled in the order playlist id, page size, API key.
            String url = resources.getString(R.string.url_youtube_playlist_items, playlistId, playlistSize, apiKey);

            // The request URL carries the API key, so only the playlist id is logged
            L.debug(TAG, "Loading youtube items: " + playlistId);

            items = new ArrayList<>();

            OkHttpClient okHttpClient = OkHttpClientFactory.getClient();
            Request request = new Request.Builder()
                    .url(url)
                    .cacheControl(new CacheControl.Builder()
                            .maxAge(refreshPeriod / 1000, TimeUnit.SECONDS)
                            .maxStale(2 * 60 * 60, TimeUnit.SECONDS)
                            .build())
                    .build();

            Response response = null;

            try {
                response = okHttpClient.newCall(request).execute();

                // A non-2xx status becomes an IOException, so it is logged by the same catch as
                // network failures.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }

                JSONObject rootObject = new JSONObject(response.body().string());

                JSONArray entryArray = rootObject.getJSONArray("items");

                for (int i = 0; i < entryArray.length(); i++) {
                    // The cast requires each array element to be an object; an entry with missing
                    // fields still becomes an item with empty values.
                    JSONObject entry = (JSONObject) entryArray.get(i);
                    items.add(new YoutubeContentItem(entry));
                }
            } catch (IOException | JSONException e) {
                L.warning(TAG, e.getMessage(), e);
            } finally {
                // response is still null here when execute itself threw.
                Utils.closeQuietly(response);
            }
        }
        return items;
    }
}
