/*
 * Keeps bookmarks in step between DatabaseHelper and the server's bookmark URLs, which are
 * resource strings filled in with the stored username and password. init sets a preference flag so
 * that the next sync first uploads every local bookmark. syncBookmarks runs sync on the thread
 * pool and reports whether the server's list was read, and removeBookmark clears one bookmark
 * locally and then on the server. Every server call goes through request.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.content.DataSynced;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Bookmarked articles, kept in the database and, for the user whose credentials are stored, on the
 * server (url_bookmarks). A sync makes the device's bookmarks the server's; articles of issues not
 * on the device are kept in a Partial catalog of their issue.
 */
public class BookmarkUtility {
    private static final String TAG = BookmarkUtility.class.getSimpleName();
    /**
     * Preference key of the one-shot upload flag; init sets it, and sync clears it after the
     * upload.
     */
    private static final String UPLOAD_KEY = "bookmarks_upload_local";

    /**
     * After a login: the next sync first adds the device's bookmarks to the user's.
     */
    public static void init() {
        ReaderPreferenceUtilities.setBooleanPreference(UPLOAD_KEY, true);
    }

    /**
     * Syncs in the background; then tells the callback, if any, whether the server's bookmarks
     * were read.
     */
    public static void syncBookmarks(final DataSynced callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // With no stored username, nothing is requested and the result is false; the
                    // && keeps sync from running in that case.
                    return !User.getUsername().isEmpty() && sync();
                } catch (IOException | JSONException e) {
                    L.error(TAG, e.getMessage(), e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean synced) {
                if (callback != null) {
                    callback.onDataSynced(synced);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static boolean sync() throws IOException, JSONException {
        DatabaseHelper db = DatabaseHelper.getInstance();
        // The flag is cleared only after every add request has returned. If one throws, the flag
        // stays set, and the next sync uploads all of them again.
        if (ReaderPreferenceUtilities.getBooleanPreference(UPLOAD_KEY, false)) {
            for (Article article : db.getBookmarks()) {
                request(R.string.url_bookmark_add, article);
            }
            ReaderPreferenceUtilities.setBooleanPreference(UPLOAD_KEY, false);
        }
        // The server's list is read after the upload, so it already holds the bookmarks just
        // added.
        JSONArray items = request(R.string.url_bookmarks, null).getJSONArray("items");
        Set<String> refs = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            refs.add(items.getJSONObject(i).getString("article_ref"));
        }
        // Any local bookmark whose article_ref the server does not list is unset, so the server's
        // set wins; the match is on the reference alone, not on customer or catalog.
        for (Article article : db.getBookmarks()) {
            if (!refs.contains(article.getArticleRef())) {
                db.setBookmark(article.getCustomer(), article.getCatalogId(), article.getArticleRef(), false);
            }
        }
        Map<String, Catalog> partialCatalogs = new HashMap<>();
        Map<String, JSONArray> partialArticles = new HashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String customer = item.getString("customer");
            int catalogId = item.getInt("catalog_id");
            Catalog catalog = db.getCatalog(customer, catalogId);
            // An issue missing from the database, or held only as Partial, gets its catalog and
            // bookmarked articles from the item's provisional and article objects; an issue fully
            // on the device only gets the bookmark flag.
            if (catalog == null || catalog.getPartialContent() == Catalog.PartialContent.Partial) {
                // The key groups items of one issue. For example, three bookmarks from customer
                // abc, issue 42, all share abc/42, so one Catalog is built and their three article
                // objects go into one array.
                String key = customer + "/" + catalogId;
                if (!partialCatalogs.containsKey(key)) {
                    JSONObject json = item.getJSONObject("provisional");
                    // The anonymous subclass's initializer runs after Provisional's constructor
                    // has read the JSON, so the Partial value it sets is not overwritten.
                    Provisional issue = new Provisional(json) {{
                        partialContent = PartialContent.Partial;
                    }};
                    // optInt yields 0 when page_count, image_width or image_height is absent.
                    partialCatalogs.put(key, new Catalog(issue, json.optInt("page_count"), json.optInt("image_width"), json.optInt("image_height")));
                    partialArticles.put(key, new JSONArray());
                }
                partialArticles.get(key).put(item.getJSONObject("article"));
            }
            db.setBookmark(customer, catalogId, item.getString("article_ref"), true);
        }
        // Catalogs are written only after all items have been read, each together with every
        // article collected under its key.
        for (String key : partialCatalogs.keySet()) {
            db.updateCatalog(partialCatalogs.get(key));
            db.setArticles(partialCatalogs.get(key), partialArticles.get(key));
        }
        return true;
    }

    /**
     * Removes the article's bookmark here and on the server. Blocks.
     */
    public static void removeBookmark(Context context, Article article) {
        // The local bookmark is cleared first, so it is gone even when the server call fails; that
        // failure is only logged.
        DatabaseHelper.getInstance(context).setBookmark(article.getCustomer(), article.getCatalogId(), article.getArticleRef(), false);
        if (!User.getUsername().isEmpty()) {
            try {
                request(R.string.url_bookmark_remove, article);
            } catch (IOException | JSONException e) {
                L.error(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Calls a bookmarks url with the user's credentials and, when given, the article's issue and
     * reference.
     */
    private static JSONObject request(int urlId, Article article) throws IOException, JSONException {
        // Without an article, the customer and reference placeholders get empty text and the
        // catalog id gets 0, which is the form used for the list URL.
        String url = Application.getAppResources().getString(urlId, StringHelper.encodeUrl(User.getUsername()),
                StringHelper.encodeUrl(User.getPassword()), article == null ? "" : StringHelper.encodeUrl(article.getCustomer()),
                article == null ? 0 : article.getCatalogId(), article == null ? "" : StringHelper.encodeUrl(article.getArticleRef()));
        // The body must be a JSON object; a JSONException from a malformed body reaches the
        // caller.
        return new JSONObject(URLHelper.getResponse(url).body().string());
    }
}
