package com.velrotor.reader.model.content;

import android.net.Uri;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An article image: its url, a url per screen size ("sizes"), a fallback url and its pixel size.
 */
public class Image implements Serializable {

    private final String url;
    private final String fallbackUrl;
    private final int width;
    private final int height;
    private final HashMap<String, String> urls = new HashMap<>();

    public Image(JSONObject json) {
        url = json.optString("url", null);
        fallbackUrl = json.optString("fallback_url", null);
        width = json.optInt("width");
        height = json.optInt("height");
        JSONObject sizes = json.optJSONObject("sizes");
        if (sizes != null) {
            for (Iterator<String> keys = sizes.keys(); keys.hasNext(); ) {
                String size = keys.next();
                urls.put(size, sizes.optString(size));
            }
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * The url for a screen size as Screen names it; the plain url when there is none for it.
     */
    public String getUrl(String size) {
        String sizeUrl = urls.get(size);
        return sizeUrl != null ? sizeUrl : url;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    /**
     * The Storage file name the image at this url is kept under.
     */
    public String getFileName(String url) {
        return "image" + Uri.parse(url).getPath().replace('/', '_');
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
