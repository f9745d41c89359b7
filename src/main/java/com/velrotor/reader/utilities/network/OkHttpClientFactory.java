package com.velrotor.reader.utilities.network;

import com.velrotor.reader.Application;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class OkHttpClientFactory {
    private static OkHttpClient client;

    /**
     * The app's one client. Its 10 MB disk cache in the cache directory lets the callers' cache
     * control (max age, max stale) serve answers without the network.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .cache(new Cache(new File(Application.getAppContext().getCacheDir(), "http"), 10L * 1024 * 1024))
                    .build();
        }
        return client;
    }
}
