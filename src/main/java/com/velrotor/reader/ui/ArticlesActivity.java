/*
 * Reads the issue keys from the intent, loads that catalog and its articles from the database on a
 * background task, and lists the headlines on the UI thread. The task's articles field links the
 * steps: doInBackground sets it, then onPostExecute and the click listener read it. A row's
 * position is also its index in articles, because the headlines are added in the same order.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The headlines of a downloaded issue (extra_customer, extra_catalog_id); a tap opens that article.
 */
public class ArticlesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles);
        final String customer = getIntent().getStringExtra("extra_customer");
        // Defaults to 0 when the extra is missing.
        final int catalogId = getIntent().getIntExtra("extra_catalog_id", 0);
        final ListView listView = (ListView) findViewById(R.id.articles_list);

        new AsyncTask<Void, Void, Catalog>() {
            private List<Article> articles;

            @Override
            protected Catalog doInBackground(Void... params) {
                Catalog catalog = DatabaseHelper.getInstance().getCatalog(customer, catalogId);
                // Set before the return, so onPostExecute, which runs after doInBackground, sees
                // the filled list.
                articles = DatabaseHelper.getInstance().getArticles(catalog, null, null);
                return catalog;
            }

            @Override
            protected void onPostExecute(Catalog catalog) {
                setTitle(catalog.getTitle());
                List<String> headlines = new ArrayList<>();
                for (Article article : articles) {
                    // Same order as articles, so row n shows article n.
                    headlines.add(article.getHeadline());
                }
                listView.setAdapter(new ArrayAdapter<>(ArticlesActivity.this, android.R.layout.simple_list_item_1, headlines));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(ArticlesActivity.this, DynamicArticleActivity.class);
                        intent.putExtra("extra_customer", customer);
                        intent.putExtra("extra_catalog_id", catalogId);
                        intent.putExtra("extra_type", 1);
                        // The position indexes articles directly; this relies on the adapter
                        // having been built from articles in order.
                        intent.putExtra("extra_article_ref", articles.get(position).getArticleRef());
                        startActivity(intent);
                    }
                });
            }
        }.execute();
    }
}
