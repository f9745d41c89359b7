package com.velrotor.reader.model.content;

import android.graphics.Rect;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.utilities.DateHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An article of an issue as the kiosk cards show it.
 */
public class Teaser {
    /**
     * Followed by the article reference: true once the reader has shown the article.
     */
    public static final String READ_KEY = "com.velrotor.reader.article_read_";

    private final String customer;
    private final int catalogId;
    private final String articleRef;
    private final int version;
    private final int priority;
    private final String label;
    private final String headline;
    private final String bodyText;
    private final int page;
    private final String published;
    private final String image;
    private final String thumbnail;
    private final int imageWidth;
    private final int imageHeight;
    private final Rect cropRect;

    public Teaser(JSONObject json) {
        customer = json.optString("customer");
        catalogId = json.optInt("catalog_id");
        articleRef = json.optString("article_ref");
        version = json.optInt("version");
        priority = json.optInt("priority");
        label = json.optString("label");
        headline = json.optString("title");
        bodyText = json.optString("body");
        page = json.optInt("page");
        published = json.optString("published");
        image = json.optString("image_url", null);
        thumbnail = json.optString("thumbnail_url", null);
        imageWidth = json.optInt("image_width");
        imageHeight = json.optInt("image_height");
        JSONArray crop = json.optJSONArray("crop_rect");
        cropRect = crop == null ? null : new Rect(crop.optInt(0), crop.optInt(1), crop.optInt(2), crop.optInt(3));
    }

    public String getCustomer() {
        return customer;
    }

    public int getCatalogId() {
        return catalogId;
    }

    public String getArticleRef() {
        return articleRef;
    }

    public int getVersion() {
        return version;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * The category: the section of the article's page.
     */
    public String getLabel() {
        return label;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBodyText() {
        return bodyText;
    }

    public int getPage() {
        return page;
    }

    /**
     * "yyyy-MM-dd HH:mm".
     */
    public String getPublished() {
        return published;
    }

    public String getPublishedDay() {
        return DateHelper.formatDate(published, "yyyy-MM-dd");
    }

    /**
     * The article's own image; null when it has none.
     */
    public String getImage() {
        return image;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * The image a card loads: the article's image, else its thumbnail; null for neither.
     */
    public String getImageUrl() {
        return image != null ? image : thumbnail;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    /**
     * The part of the image to show whole; null to show its top.
     */
    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * Whether the reader has opened the article (the mark is kept per article reference).
     */
    public boolean isRead() {
        return ReaderPreferenceUtilities.getBooleanPreference(READ_KEY + articleRef, false);
    }
}
