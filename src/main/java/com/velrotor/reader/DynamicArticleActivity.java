/*
 * Loads the articles and the customer's template on a background task, then fills a ViewPager with
 * one WebView per article. Each page's HTML comes from getHtml, which tries the memory cache, then
 * the disk cache, and otherwise fills the template's placeholders and caches the result. The
 * articles list and template fields are written in doInBackground. They are read once
 * onPostExecute has set the adapter, after the load has finished.
 */
package com.velrotor.reader;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.storage.HtmlCache;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The articles of an issue (extra_customer, extra_catalog_id), or those passed in extra_articles,
 * swiped one by one. It opens at extra_article_ref, moved first with extra_reorder_article_to_front.
 * Each article is rendered into the template of the customer's TemplateManifest (plain markup for
 * a customer without templates), kept in the HtmlCache, and marked read once shown.
 */
public class DynamicArticleActivity extends AppCompatActivity {

    private static final String TAG = DynamicArticleActivity.class.getSimpleName();
    /**
     * Used when no template of this customer could be read; it has no {{section}} placeholder, so
     * sections are not shown.
     */
    private static final String PLAIN_TEMPLATE = "<h1>{{headline}}</h1><h2>{{subtitle}}</h2>{{images}}{{content}}";

    private final ArrayList<Article> articles = new ArrayList<>();
    private HtmlCache htmlCache;
    /**
     * Stays PLAIN_TEMPLATE unless the holder's manifest belongs to this customer and its
     * getTemplate returns.
     */
    private String template = PLAIN_TEMPLATE;
    /**
     * Base URL for every article's web view; stays null with the plain template.
     */
    private String templateUrl;
    /**
     * Part of the cache key; it stays 0 with the plain template. A new template version gives new
     * keys, so pages rendered with the old template are not reused.
     */
    private long templateVersion;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_article);
        pager = (ViewPager) findViewById(R.id.article_pager);
        htmlCache = HtmlCache.getInstance(getFragmentManager(), new HtmlCache.HtmlCacheParams(this, "articles"));
        final Intent intent = getIntent();
        final String customer = intent.getStringExtra("extra_customer");

        new AsyncTask<Void, Void, Catalog>() {
            @Override
            @SuppressWarnings("unchecked")
            protected Catalog doInBackground(Void... params) {
                // The disk cache is opened here, off the main thread, before any page can ask
                // getHtml for it, since pages exist only after onPostExecute.
                htmlCache.initDiskCache();
                ArticleDataHolder holder = ArticleDataHolder.getInstance();
                // Without extras the catalog id is 0 and the type 1; extra_articles is null when
                // no article list was passed.
                holder.load(customer, StringHelper.getDefaultFolderId(), intent.getIntExtra("extra_catalog_id", 0), true,
                        intent.getIntExtra("extra_type", 1), true, true, true, (ArrayList<Article>) intent.getSerializableExtra("extra_articles"));
                articles.addAll(holder.getArticles());
                // The holder keeps the manifest it had when this customer has none.
                TemplateManifest manifest = holder.getTemplateManifest();
                // Checking the customer keeps a manifest left over from another customer out of
                // use.
                if (manifest != null && customer.equals(manifest.getCustomer())) {
                    // If an IOException is thrown, the plain template stays unless getTemplate had
                    // already returned.
                    try {
                        template = manifest.getTemplate();
                        templateUrl = manifest.getTemplateUrl();
                        templateVersion = manifest.getVersion();
                    } catch (IOException e) {
                        L.error(TAG, e.getMessage(), e);
                    }
                }
                return holder.getCatalog();
            }

            @Override
            protected void onPostExecute(Catalog catalog) {
                setTitle(catalog.getTitle());
                // Defaults to 0, so a missing or unmatched ref opens the first article. The loop
                // does not stop at a match, so with duplicate refs the last one wins.
                int position = 0;
                for (int i = 0; i < articles.size(); i++) {
                    if (articles.get(i).getArticleRef().equals(intent.getStringExtra("extra_article_ref"))) {
                        position = i;
                    }
                }
                if (intent.getBooleanExtra("extra_reorder_article_to_front", false)) {
                    // With five articles and the ref at index 3, that article moves to index 0,
                    // the former 0 to 2 shift to 1 to 3, and the pager opens at 0.
                    articles.add(0, articles.remove(position));
                    position = 0;
                }
                pager.setAdapter(new ArticlePagerAdapter());
                pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        markRead(position);
                    }
                });
                pager.setCurrentItem(position, false);
                // The first page is marked directly rather than left to the listener. A second
                // mark of the same page only writes true again.
                markRead(position);
            }
        }.execute();
    }

    private void markRead(int position) {
        // The key is Teaser.READ_KEY with the article ref appended, giving each article its own
        // flag.
        ReaderPreferenceUtilities.setBooleanPreference(Teaser.READ_KEY + articles.get(position).getArticleRef(), true);
    }

    /**
     * The article's page, from the cache or rendered and cached; the key changes with the issue's
     * version and the templates'.
     */
    private String getHtml(Article article) {
        // Customer "c", catalog 7, catalog version 3, ref "a1" and template version 2 give
        // "c_7_3_a1_2". A new issue version or template version makes a new key, so the old cached
        // page is not found.
        String key = article.getCustomer() + "_" + article.getCatalogId() + "_" + article.getCatalog().getVersion() + "_"
                + article.getArticleRef() + "_" + templateVersion;
        String html = htmlCache.getHtmlFromMemoryCache(key);
        if (html == null) {
            html = htmlCache.getHtmlFromDiskCache(key);
        }
        if (html == null) {
            StringBuilder images = new StringBuilder();
            for (Image image : article.getImages()) {
                images.append("<img src=\"").append(image.getUrl()).append("\">");
            }
            // Section, headline and subtitle are HTML-escaped, images become img tags, and the
            // content goes in as markup unchanged. Each replace swaps every occurrence of its
            // placeholder.
            html = template.replace("{{section}}", Html.escapeHtml(TextUtils.join(", ", article.getSections())))
                    .replace("{{headline}}", Html.escapeHtml(article.getHeadline()))
                    .replace("{{subtitle}}", Html.escapeHtml(article.getSubtitle()))
                    .replace("{{images}}", images)
                    .replace("{{content}}", article.getContent());
            // Runs on a pool thread, called from the task in instantiateItem.
            htmlCache.addHtmlToCache(key, html);
        }
        return html;
    }

    /**
     * One web view per article, tagged with it.
     */
    private class ArticlePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Article article = articles.get(position);
            final WebView webView = new WebView(DynamicArticleActivity.this);
            // The tag links view and page. instantiateItem returns the article as the page key,
            // isViewFromObject compares the tag with it by identity, and destroyItem finds the
            // view by it.
            webView.setTag(article);
            container.addView(webView);
            // Rendering may read the disk cache, so it runs off the main thread. The empty view is
            // added at once and filled when the HTML arrives.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return getHtml(article);
                }

                @Override
                protected void onPostExecute(String html) {
                    // templateUrl is the base for relative paths in the rendered page.
                    webView.loadDataWithBaseURL(templateUrl, html, "text/html", "utf-8", null);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return article;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(container.findViewWithTag(object));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.getTag() == object;
        }
    }
}
