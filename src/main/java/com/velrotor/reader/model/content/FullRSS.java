package com.velrotor.reader.model.content;

import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Response;

/**
 * An RSS item with its image (media:content url, width, height) and read mark. The feed (rss_url)
 * is kept in Storage for offline reading: the XML, each item's page and image, under "rss/".
 */
public class FullRSS extends RSSItem {
    private static final String LAST_DOWNLOADED_KEY = "com.velrotor.reader.full_rss_xml_last_downloaded_key";
    private static final String READ_KEY = "com.velrotor.reader.rss_read_";

    private final String imageUrl;
    private final int imageWidth;
    private final int imageHeight;

    public static class ImageSize {
        public final int width;
        public final int height;

        ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public FullRSS(Map<String, String> values) {
        super(values);
        imageUrl = values.get("url");
        imageWidth = values.containsKey("width") ? Integer.parseInt(values.get("width")) : 0;
        imageHeight = values.containsKey("height") ? Integer.parseInt(values.get("height")) : 0;
    }

    /**
     * The image's URL; null for an item without one.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The image's size as the feed gives it; 0x0 when unknown.
     */
    public ImageSize getImageSize() {
        return new ImageSize(imageWidth, imageHeight);
    }

    /**
     * The Storage name of the item's page, kept for offline reading.
     */
    public String getUrl() {
        return getCacheFileName(getLink());
    }

    /**
     * The Storage name of a file of this feed downloaded from the URL.
     */
    public String getCacheFileName(String url) {
        return "rss/" + Integer.toHexString(url.hashCode());
    }

    public boolean isRead() {
        return ReaderPreferenceUtilities.getBooleanPreference(READ_KEY + getGuid(), false);
    }

    public void markAsRead() {
        ReaderPreferenceUtilities.setBooleanPreference(READ_KEY + getGuid(), true);
    }

    /**
     * The customer the feed is fetched for; it names the last-downloaded key and the stored XML.
     */
    public static String getPreferenceKeySuffix() {
        return "_" + StringHelper.getDefaultCustomerPrefix();
    }

    /**
     * Reads the feed: the copy in Storage when offline, or when it was downloaded less than
     * kiosk_xml_redownload_period ago; else downloads it and notes the time. Blocks.
     */
    public static FullRSSParser createParser() throws IOException {
        String key = LAST_DOWNLOADED_KEY + getPreferenceKeySuffix();
        String name = "rss/full_rss" + getPreferenceKeySuffix() + ".xml";
        long age = System.currentTimeMillis() - ReaderPreferenceUtilities.getPreferences().getLong(key, 0);
        Response response = null;
        InputStream in;
        if (!NetworksUtility.isNetworkAvailable()
                || (age < Application.getAppResources().getInteger(R.integer.kiosk_xml_redownload_period) && Storage.getInstance().fileExists(name))) {
            in = new FileInputStream(Storage.getInstance().getFile(name));
        } else {
            response = URLHelper.getResponse(Application.getAppResources().getString(R.string.rss_url, StringHelper.getDefaultCustomerPrefix()));
            in = response.body().byteStream();
            ReaderPreferenceUtilities.getPreferences().edit().putLong(key, System.currentTimeMillis()).apply();
        }
        try {
            return new FullRSSParser(StreamHandling.readString(in));
        } finally {
            Utils.closeQuietly(in);
            Utils.closeQuietly(response);
        }
    }

    /**
     * Stores the feed's XML, then each item's page and image not stored yet. Blocks.
     */
    public static void saveParser(FullRSSParser parser) throws IOException {
        Storage storage = Storage.getInstance();
        storage.save(new ByteArrayInputStream(parser.getXml().getBytes("UTF-8")), "rss/full_rss" + getPreferenceKeySuffix() + ".xml");
        for (FullRSS item : parser.getItems()) {
            store(storage, item.getLink(), item.getUrl());
            if (!TextUtils.isEmpty(item.getImageUrl())) {
                store(storage, item.getImageUrl(), item.getCacheFileName(item.getImageUrl()));
            }
        }
    }

    private static void store(Storage storage, String url, String name) throws IOException {
        if (!storage.fileExists(name)) {
            Response response = URLHelper.getResponse(url);
            try {
                storage.save(response.body().byteStream(), name);
            } finally {
                response.close();
            }
        }
    }
}
