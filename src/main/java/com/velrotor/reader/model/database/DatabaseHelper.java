package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.utilities.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: the catalogs on the device, their articles (the server's JSON, in its
 * order), the bookmarked articles and the state of each download. Rows of one issue are keyed by
 * customer and catalog id.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String ISSUE = "customer = ? AND catalogid = ?";
    private static final String[] TABLES = {"catalogs", "articles", "bookmarks", "downloads"};
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "reader.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static DatabaseHelper getInstance() {
        return getInstance(Application.getAppContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE catalogs (_id INTEGER PRIMARY KEY AUTOINCREMENT, customer TEXT NOT NULL,"
                + " catalogid INTEGER NOT NULL, version INTEGER, title TEXT, published TEXT, partialcontent TEXT,"
                + " pagecount INTEGER, width INTEGER, height INTEGER, downloaded INTEGER, locked INTEGER,"
                + " seenversion INTEGER, bookmarkpage INTEGER, UNIQUE (customer, catalogid))");
        db.execSQL("CREATE TABLE articles (_id INTEGER PRIMARY KEY AUTOINCREMENT, customer TEXT NOT NULL,"
                + " catalogid INTEGER NOT NULL, articleref TEXT, sortorder INTEGER, data TEXT)");
        db.execSQL("CREATE TABLE bookmarks (customer TEXT NOT NULL, catalogid INTEGER NOT NULL,"
                + " articleref TEXT NOT NULL, PRIMARY KEY (customer, catalogid, articleref))");
        db.execSQL("CREATE TABLE downloads (customer TEXT NOT NULL, catalogid INTEGER NOT NULL, status INTEGER,"
                + " progress INTEGER, total INTEGER, PRIMARY KEY (customer, catalogid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    private static String[] issue(String customer, int catalogId) {
        return new String[]{customer, String.valueOf(catalogId)};
    }

    /**
     * @param selectionArgs values for the ? in selection
     * @param orderBy       an ORDER BY clause without the keywords, or null
     * @param selection     a WHERE clause without the keyword, or null for all catalogs
     */
    public ArrayList<Catalog> getCatalogs(String[] selectionArgs, String orderBy, String selection) {
        ArrayList<Catalog> catalogs = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("catalogs", null, selection, selectionArgs, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                catalogs.add(new Catalog(values));
            }
        } finally {
            cursor.close();
        }
        return catalogs;
    }

    /**
     * @return the stored catalog, or null
     */
    public Catalog getCatalog(String customer, int catalogId) {
        List<Catalog> catalogs = getCatalogs(issue(customer, catalogId), null, ISSUE);
        return catalogs.isEmpty() ? null : catalogs.get(0);
    }

    /**
     * Writes the catalog's row, adding it when the issue has none yet.
     */
    public boolean updateCatalog(Catalog catalog) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = catalog.getContentValues();
        return db.update("catalogs", values, ISSUE, issue(catalog.getCustomer(), catalog.getCatalogId())) > 0
                || db.insert("catalogs", null, values) != -1;
    }

    /**
     * Removes the issue's catalog, articles and download state; its bookmarks stay.
     */
    public boolean deleteCatalog(AbstractCatalogData catalog) {
        SQLiteDatabase db = getWritableDatabase();
        String[] issue = issue(catalog.getCustomer(), catalog.getCatalogId());
        db.delete("articles", ISSUE, issue);
        db.delete("downloads", ISSUE, issue);
        return db.delete("catalogs", ISSUE, issue) > 0;
    }

    /**
     * Replaces the issue's articles with the given JSON objects, kept in their order.
     */
    public void setArticles(AbstractCatalogData catalog, JSONArray articles) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("articles", ISSUE, issue(catalog.getCustomer(), catalog.getCatalogId()));
            for (int i = 0; i < articles.length(); i++) {
                JSONObject article = articles.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("customer", catalog.getCustomer());
                values.put("catalogid", catalog.getCatalogId());
                values.put("articleref", article.getString("ref"));
                values.put("sortorder", i);
                values.put("data", article.toString());
                db.insert("articles", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The catalog's articles in their order.
     *
     * @param articleRef only the article with this reference, or null for all
     * @param limit      a LIMIT clause without the keyword, or null
     */
    public ArrayList<Article> getArticles(Catalog catalog, String articleRef, String limit) {
        ArrayList<Article> articles = new ArrayList<>();
        String[] args = articleRef == null ? issue(catalog.getCustomer(), catalog.getCatalogId())
                : new String[]{catalog.getCustomer(), String.valueOf(catalog.getCatalogId()), articleRef};
        Cursor cursor = getReadableDatabase().query("articles", new String[]{"_id", "sortorder", "data"},
                articleRef == null ? ISSUE : ISSUE + " AND articleref = ?", args, null, null, "sortorder", limit);
        try {
            while (cursor.moveToNext()) {
                articles.add(new Article(cursor.getLong(0), cursor.getInt(1), catalog, new JSONObject(cursor.getString(2))));
            }
        } catch (JSONException e) {
            L.error(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return articles;
    }

    /**
     * The catalog's first article, or null when it has none.
     */
    public Article getArticle(Catalog catalog) {
        List<Article> articles = getArticles(catalog, null, "1");
        return articles.isEmpty() ? null : articles.get(0);
    }

    /**
     * @param articleRef the article looked for, or null for any
     */
    public boolean hasArticles(Catalog catalog, String articleRef) {
        return !getArticles(catalog, articleRef, "1").isEmpty();
    }

    /**
     * The bookmarked articles whose catalog is on the device.
     */
    public List<Article> getBookmarks() {
        List<Article> articles = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("bookmarks", new String[]{"customer", "catalogid", "articleref"},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Catalog catalog = getCatalog(cursor.getString(0), cursor.getInt(1));
                if (catalog != null) {
                    articles.addAll(getArticles(catalog, cursor.getString(2), null));
                }
            }
        } finally {
            cursor.close();
        }
        return articles;
    }

    /**
     * Adds or removes the bookmark of an article.
     */
    public void setBookmark(String customer, int catalogId, String articleRef, boolean bookmarked) {
        SQLiteDatabase db = getWritableDatabase();
        if (bookmarked) {
            ContentValues values = new ContentValues();
            values.put("customer", customer);
            values.put("catalogid", catalogId);
            values.put("articleref", articleRef);
            db.insertWithOnConflict("bookmarks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            db.delete("bookmarks", ISSUE + " AND articleref = ?", new String[]{customer, String.valueOf(catalogId), articleRef});
        }
    }

    /**
     * Keeps the state of the issue's download.
     */
    public void setDownloadState(AbstractCatalogData catalog, int status, long progress, long total) {
        ContentValues values = new ContentValues();
        values.put("customer", catalog.getCustomer());
        values.put("catalogid", catalog.getCatalogId());
        values.put("status", status);
        values.put("progress", progress);
        values.put("total", total);
        getWritableDatabase().insertWithOnConflict("downloads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return status, progress and total of the issue's download, or null when none is kept
     */
    public long[] getDownloadState(String customer, int catalogId) {
        Cursor cursor = getReadableDatabase().query("downloads", new String[]{"status", "progress", "total"},
                ISSUE, issue(customer, catalogId), null, null, null);
        try {
            return cursor.moveToFirst() ? new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)} : null;
        } finally {
            cursor.close();
        }
    }
}
