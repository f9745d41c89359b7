package com.velrotor.reader.model.network;

import android.webkit.URLUtil;

import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class URLHelper {

    /**
     * True for http and https URLs.
     */
    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    /**
     * The URL with "http://" in front when it names no scheme.
     */
    public static String buildUrl(String url) {
        return url.contains("://") ? url : "http://" + url;
    }

    /**
     * Fetches the URL with the app's client. The caller closes the response.
     *
     * @throws HttpException for a status outside 200-299 (the response is closed then)
     */
    public static Response getResponse(String url) throws IOException {
        Response response = OkHttpClientFactory.getClient().newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new HttpException(response.code(), response.message());
        }
        return response;
    }
}
