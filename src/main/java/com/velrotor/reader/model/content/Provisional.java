package com.velrotor.reader.model.content;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An issue as the content server lists it, before it is downloaded.
 */
public class Provisional extends AbstractCatalogData {
    private static final String CUSTOMER_PREFIX_KEY = "com.velrotor.reader.customer_prefix_";
    private static final String FOLDER_ID_KEY = "com.velrotor.reader.folder_id_";

    private final String key;
    private final String folder;
    private final String readableDate;
    private final String imageUrl;
    private final int imageWidth;
    private final int imageHeight;
    private final String topPhotoUrl;
    private final FrontPage[] frontPages;
    private boolean isNew;

    /**
     * The first page of a section: the cover and the pages the sections strip opens.
     */
    public static class FrontPage implements Serializable {
        private final int pageNumber;
        private final String section;
        private final String imageUrl;
        private final int imageWidth;
        private final int imageHeight;

        FrontPage(JSONObject json) {
            pageNumber = json.optInt("page");
            section = json.optString("section");
            imageUrl = json.optString("image_url", null);
            imageWidth = json.optInt("image_width");
            imageHeight = json.optInt("image_height");
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    public Provisional(JSONObject json) {
        customer = json.optString("customer");
        folder = json.optString("folder");
        catalogId = json.optInt("catalog_id");
        version = json.optInt("version");
        title = json.optString("title");
        date = json.optString("date");
        key = json.optString("key");
        readableDate = json.optString("readable_date");
        imageUrl = json.optString("image_url", null);
        imageWidth = json.optInt("image_width");
        imageHeight = json.optInt("image_height");
        topPhotoUrl = json.optString("top_photo_url", null);
        JSONArray pages = json.optJSONArray("front_pages");
        frontPages = new FrontPage[pages == null ? 0 : pages.length()];
        for (int i = 0; i < frontPages.length; i++) {
            frontPages[i] = new FrontPage(pages.optJSONObject(i));
        }
    }

    /**
     * The customer's issues in the folder ("" for all folders), newest first: the newest ones for
     * an empty key, else those around the key's date.
     */
    public static List<Provisional> getProvisionals(String customerPrefix, String folderId, String key, Bias bias) throws IOException {
        String url = Application.getAppResources().getString(R.string.url_provisionals, StringHelper.encodeUrl(customerPrefix),
                StringHelper.encodeUrl(folderId), StringHelper.encodeUrl(key), bias);
        List<Provisional> provisionals = new ArrayList<>();
        try {
            JSONArray items = new JSONObject(URLHelper.getResponse(url).body().string()).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                provisionals.add(new Provisional(items.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return provisionals;
    }

    /**
     * The customer chosen for a kiosk drawer item; "" until one is chosen.
     */
    public static String getCustomerPrefix(int navDrawerItemId) {
        return ReaderPreferenceUtilities.getString(CUSTOMER_PREFIX_KEY + navDrawerItemId, "");
    }

    public static void setCustomerPrefix(int navDrawerItemId, String customerPrefix) {
        ReaderPreferenceUtilities.putString(CUSTOMER_PREFIX_KEY + navDrawerItemId, customerPrefix);
    }

    /**
     * The folder chosen for a kiosk drawer item; "" until one is chosen.
     */
    public static String getFolderId(int navDrawerItemId) {
        return ReaderPreferenceUtilities.getString(FOLDER_ID_KEY + navDrawerItemId, "");
    }

    public static void setFolderId(int navDrawerItemId, String folderId) {
        ReaderPreferenceUtilities.putString(FOLDER_ID_KEY + navDrawerItemId, folderId);
    }

    /**
     * The paging key of the issue list: the date.
     */
    public String getKey() {
        return key;
    }

    public String getFolder() {
        return folder;
    }

    /**
     * The date as a tab title shows it, e.g. "Tuesday 5 May".
     */
    public String getReadableDate() {
        return readableDate;
    }

    /**
     * The cover preview.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public String getTopPhotoUrl() {
        return topPhotoUrl;
    }

    public FrontPage[] getFrontPages() {
        return frontPages;
    }

    public String getFrontPageUrl() {
        return frontPages[0].imageUrl;
    }

    public int getFrontPageWidth() {
        return frontPages[0].imageWidth;
    }

    public int getFrontPageHeight() {
        return frontPages[0].imageHeight;
    }

    /**
     * The sections in page order, one per front page.
     */
    public String[] getSectionIds() {
        String[] sections = new String[frontPages.length];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = frontPages[i].section;
        }
        return sections;
    }

    /**
     * Whether the kiosk badges the issue as a newer version than the one read.
     */
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * The same issue: customer and catalog id.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Provisional && customer.equals(((Provisional) o).customer) && catalogId == ((Provisional) o).catalogId;
    }

    @Override
    public int hashCode() {
        return customer.hashCode() * 31 + catalogId;
    }

    @Override
    public String toString() {
        return customer + "/" + catalogId;
    }
}
