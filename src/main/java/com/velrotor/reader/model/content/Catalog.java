package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An issue kept on the device: a row of the catalogs table, with its pages and previews in
 * Storage and its articles in the database.
 */
public class Catalog extends AbstractCatalogData {

    /**
     * Reading marks kept per catalog, each in its own column ("bookmark" + lower-case name).
     */
    public enum Bookmark {
        Page
    }

    private long id;
    private int pageCount;
    private int width;
    private int height;
    private boolean downloaded;
    /**
     * A locked catalog is kept from auto-delete.
     */
    private boolean locked;
    /**
     * The version last seen by the reader, 0 when none.
     */
    private int seenVersion;
    private final int[] bookmarks = new int[Bookmark.values().length];
    private AbstractCatalogData provisional;

    /**
     * A new catalog for an issue being downloaded; it gets its id once stored.
     */
    public Catalog(AbstractCatalogData data, int pageCount, int width, int height) {
        customer = data.customer;
        catalogId = data.catalogId;
        version = data.version;
        title = data.title;
        date = data.date;
        partialContent = data.partialContent;
        this.pageCount = pageCount;
        this.width = width;
        this.height = height;
    }

    /**
     * A catalog from a row of the catalogs table.
     */
    public Catalog(ContentValues values) {
        id = values.getAsLong("_id");
        customer = values.getAsString("customer");
        catalogId = values.getAsInteger("catalogid");
        version = values.getAsInteger("version");
        title = values.getAsString("title");
        date = values.getAsString("published");
        partialContent = PartialContent.valueOf(values.getAsString("partialcontent"));
        pageCount = values.getAsInteger("pagecount");
        width = values.getAsInteger("width");
        height = values.getAsInteger("height");
        downloaded = values.getAsInteger("downloaded") != 0;
        locked = values.getAsInteger("locked") != 0;
        seenVersion = values.getAsInteger("seenversion");
        for (Bookmark bookmark : Bookmark.values()) {
            bookmarks[bookmark.ordinal()] = values.getAsInteger("bookmark" + bookmark.name().toLowerCase());
        }
    }

    /**
     * The row of this catalog, without its _id.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("customer", customer);
        values.put("catalogid", catalogId);
        values.put("version", version);
        values.put("title", title);
        values.put("published", date);
        values.put("partialcontent", partialContent.name());
        values.put("pagecount", pageCount);
        values.put("width", width);
        values.put("height", height);
        values.put("downloaded", downloaded ? 1 : 0);
        values.put("locked", locked ? 1 : 0);
        values.put("seenversion", seenVersion);
        for (Bookmark bookmark : Bookmark.values()) {
            values.put("bookmark" + bookmark.name().toLowerCase(), bookmarks[bookmark.ordinal()]);
        }
        return values;
    }

    public long getId() {
        return id;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * True when the pages can be read: the whole issue is downloaded.
     */
    public boolean isAvailable() {
        return downloaded && partialContent == PartialContent.Full;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getSeenVersion() {
        return seenVersion;
    }

    public void setSeenVersion(int seenVersion) {
        this.seenVersion = seenVersion;
    }

    /**
     * The mark's value, 0 when none is set; for Page the page last read.
     */
    public int getBookmark(Bookmark bookmark) {
        return bookmarks[bookmark.ordinal()];
    }

    public void setBookmark(Bookmark bookmark, int value) {
        bookmarks[bookmark.ordinal()] = value;
    }

    /**
     * The provisional this catalog was opened from.
     */
    public void setProvisional(AbstractCatalogData provisional) {
        this.provisional = provisional;
    }

    public String getPageFileName(int page) {
        return customer + "_" + catalogId + "_page_" + page + ".jpg";
    }

    public String getPreviewFileName(int page) {
        return customer + "_" + catalogId + "_preview_" + page + ".jpg";
    }

    /**
     * The page numbers whose file is not in Storage.
     */
    public List<Integer> getMissingPages() {
        List<Integer> missing = new ArrayList<>();
        for (int page = 1; page <= pageCount; page++) {
            if (!Storage.getInstance().getFile(getPageFileName(page)).exists()) {
                missing.add(page);
            }
        }
        return missing;
    }

    /**
     * Deletes the empty page files, so they count as missing and are downloaded again; true when
     * there was one.
     */
    public boolean hasBlankPages() {
        boolean blank = false;
        for (int page = 1; page <= pageCount; page++) {
            File file = Storage.getInstance().getFile(getPageFileName(page));
            if (file.exists() && file.length() == 0) {
                blank |= file.delete();
            }
        }
        return blank;
    }

    public boolean hasArticle(String articleRef) {
        return DatabaseHelper.getInstance().hasArticles(this, articleRef);
    }
}
