package com.velrotor.reader.model.content;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A region or edition of the region picker: a customer's folder, with its own editions nested.
 */
public class Edition implements Serializable {
    private String title;
    private String customerPrefix = "";
    private String folderId = "";
    private String publishDate;
    private String imageUrl;
    private boolean useImage;
    private final List<Edition> editions = new ArrayList<>();

    /**
     * An edition of no customer (all customers) and no folder yet.
     */
    public Edition(String title) {
        this.title = title;
    }

    public Edition(JSONObject json) {
        title = json.optString("title");
        customerPrefix = json.optString("customer");
        folderId = json.optString("folder");
        publishDate = json.optString("publish_date", null);
        imageUrl = json.optString("image_url", null);
        useImage = json.optBoolean("use_image");
        JSONArray children = json.optJSONArray("editions");
        for (int i = 0; children != null && i < children.length(); i++) {
            editions.add(new Edition(children.optJSONObject(i)));
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCustomerPrefix() {
        return customerPrefix;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolder(String folderId) {
        this.folderId = folderId;
    }

    /**
     * The time of the newest issue, "yyyy-MM-dd HH:mm"; null when there is none.
     */
    public String getPublishDate() {
        return publishDate;
    }

    /**
     * The newest issue's cover, which the picker shows in place of the title when useImage().
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public boolean useImage() {
        return useImage;
    }

    /**
     * The nested editions; empty when there are none.
     */
    public List<Edition> getEditions() {
        return editions;
    }
}
