package com.velrotor.reader.model.content;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An article of a catalog, read from its JSON as the server sends it: "ref", "headline",
 * "subtitle", "content", "sections" (names) and "large_images", "medium_images", "small_images"
 * (each a list of images, see Image).
 */
public class Article implements Serializable {

    private final long id;
    private final int sortOrder;
    private final Catalog catalog;
    private final String articleRef;
    private final String headline;
    private final String subtitle;
    private final String content;
    private final ArrayList<String> sections = new ArrayList<>();
    private final ArrayList<Image> largeImages;
    private final ArrayList<Image> mediumImages;
    private final ArrayList<Image> smallImages;

    /**
     * @param id        the article's row id
     * @param sortOrder its place in the catalog, 0 first
     */
    public Article(long id, int sortOrder, Catalog catalog, JSONObject json) {
        this.id = id;
        this.sortOrder = sortOrder;
        this.catalog = catalog;
        articleRef = json.optString("ref");
        headline = json.optString("headline");
        subtitle = json.optString("subtitle");
        content = json.optString("content");
        JSONArray names = json.optJSONArray("sections");
        for (int i = 0; names != null && i < names.length(); i++) {
            sections.add(names.optString(i));
        }
        largeImages = readImages(json.optJSONArray("large_images"));
        mediumImages = readImages(json.optJSONArray("medium_images"));
        smallImages = readImages(json.optJSONArray("small_images"));
    }

    private static ArrayList<Image> readImages(JSONArray array) {
        ArrayList<Image> images = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            images.add(new Image(array.optJSONObject(i)));
        }
        return images;
    }

    public long getId() {
        return id;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public String getCustomer() {
        return catalog.getCustomer();
    }

    public int getCatalogId() {
        return catalog.getCatalogId();
    }

    public String getArticleRef() {
        return articleRef;
    }

    public String getHeadline() {
        return headline;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getContent() {
        return content;
    }

    public List<String> getSections() {
        return sections;
    }

    public List<Image> getLargeImages() {
        return largeImages;
    }

    public List<Image> getMediumImages() {
        return mediumImages;
    }

    public List<Image> getSmallImages() {
        return smallImages;
    }

    /**
     * All images: the large ones first, then the medium and the small ones.
     */
    public List<Image> getImages() {
        List<Image> images = new ArrayList<>(largeImages);
        images.addAll(mediumImages);
        images.addAll(smallImages);
        return images;
    }

    /**
     * Names the article in tracked events: customer, catalog id and headline.
     */
    public String getTrackingName() {
        return getCustomer() + "/" + getCatalogId() + "/" + headline;
    }

    /**
     * Articles are the same when they are the same row.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Article && ((Article) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
