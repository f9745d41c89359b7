package com.velrotor.reader.ui;

import android.os.AsyncTask;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches the text of the downloaded issues' articles.
 */
public class SearchHelper {

    /**
     * The articles whose headline, subtitle or text (without its HTML tags) contains the query,
     * in any case; grouped by catalog in the catalogs' order. Stops early, with what it has, once
     * the task is cancelled. Blocks; run it off the UI thread.
     */
    public static ArrayList<Article> search(List<Catalog> catalogs, String query, AsyncTask task) {
        ArrayList<Article> found = new ArrayList<>();
        String needle = query.trim().toLowerCase(Locale.getDefault());
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        for (Catalog catalog : catalogs) {
            if (task != null && task.isCancelled()) {
                break;
            }
            for (Article article : databaseHelper.getArticles(catalog, null, null)) {
                String text = article.getHeadline() + "\n" + article.getSubtitle() + "\n"
                        + article.getContent().replaceAll("<[^>]*>", "");
                if (text.toLowerCase(Locale.getDefault()).contains(needle)) {
                    found.add(article);
                }
            }
        }
        return found;
    }
}
