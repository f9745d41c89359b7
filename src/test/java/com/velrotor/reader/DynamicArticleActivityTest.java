/*
 * Robolectric tests of the article pager screen against the local content server. An article
 * opened from a teaser must be rendered through the template with its headline, section and body,
 * open at the teaser's position, and mark the teaser read. A list of articles passed in the intent
 * replaces the issue's own list, and with the reorder flag the chosen article opens first.
 * pageHtml is public and static so that other tests can read a rendered page.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.server.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DynamicArticleActivityTest {

    @Before
    public void startServer() throws Exception {
        ContentServer.start(8080);
    }

    /**
     * Waits until the pager's page for the article has loaded, and returns its HTML.
     */
    public static String pageHtml(DynamicArticleActivity activity, final String articleRef) throws Exception {
        // The pager's children are WebViews tagged with their Article. Only pages near the current
        // one exist as children, so the loop polls until the wanted one has loaded HTML.
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.article_pager);
        // A one-element array lets the anonymous Callable hand the HTML back to this method.
        final String[] html = new String[1];
        SpreadActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    WebView page = (WebView) pager.getChildAt(i);
                    // A page counts only once loadDataWithBaseURL has been called on it; the data
                    // of the last such call is kept.
                    if (((Article) page.getTag()).getArticleRef().equals(articleRef) && shadowOf(page).getLastLoadDataWithBaseURL() != null) {
                        html[0] = shadowOf(page).getLastLoadDataWithBaseURL().data;
                    }
                }
                return html[0] != null;
            }
        });
        return html[0];
    }

    @Test
    @SuppressWarnings("unchecked")
    public void opensTeaserArticleRenderedThroughTheTemplate() throws Exception {
        // The issue must be downloaded first. The teasers are fetched on the thread pool, and the
        // test thread blocks for up to 30 seconds.
        Catalog catalog = SpreadActivityTest.downloadIssue("north", 1093);
        List<Teaser> teasers = (List<Teaser>) new GetTeaserContent("north", 1093)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30, TimeUnit.SECONDS);
        Teaser teaser = teasers.get(2);
        // The teaser starts out unread, so the final check shows that opening the article marked
        // it.
        assertFalse(teaser.isRead());

        // The extras ArticleTeaserCardHelper.createArticleIntent sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicArticleActivity.class)
                .putExtra("extra_customer", teaser.getCustomer())
                .putExtra("extra_catalog_id", teaser.getCatalogId())
                .putExtra("extra_type", 1)
                .putExtra("extra_article_ref", teaser.getArticleRef())
                .putExtra("extra_from_teaser_or_library", true);
        // The intent is built by hand with the extras a teaser card sends.
        DynamicArticleActivity activity = Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
        String html = pageHtml(activity, teaser.getArticleRef());
        assertTrue(html, html.contains("<h1>" + teaser.getHeadline() + "</h1>"));
        assertTrue(html, html.contains("<p class=\"section\">" + teaser.getLabel() + "</p>"));
        assertTrue(html, html.contains(teaser.getBodyText().substring(0, 20)));
        // The teaser at index 2 opens at pager position 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.article_pager)).getCurrentItem());
        assertTrue(teaser.isRead());

        // A list passed in (bookmarks, library search) replaces the issue's; the article moved first.
        ArrayList<Article> articles = DatabaseHelper.getInstance().getArticles(catalog, null, null);
        // Two articles of the issue are passed: the first and the fifth. The same intent is
        // reused, and putExtra overwrites the article ref.
        ArrayList<Article> passed = new ArrayList<>();
        passed.add(articles.get(0));
        passed.add(articles.get(4));
        DynamicArticleActivity reordered = Robolectric.buildActivity(DynamicArticleActivity.class, intent
                .putExtra("extra_articles", passed)
                .putExtra("extra_article_ref", articles.get(4).getArticleRef())
                .putExtra("extra_reorder_article_to_front", true)).setup().get();
        html = pageHtml(reordered, articles.get(4).getArticleRef());
        assertTrue(html, html.contains("Author reads from her new novel"));
        // The pager holds only the two passed articles, and the chosen one, moved to the front, is
        // current at position 0.
        assertEquals(2, ((ViewPager) reordered.findViewById(R.id.article_pager)).getAdapter().getCount());
        assertEquals(0, ((ViewPager) reordered.findViewById(R.id.article_pager)).getCurrentItem());
    }
}
