/*
 * Opens ArticlesActivity for a downloaded issue using the extras the front-page card sends, and
 * checks the title and listed headlines. It then taps one row and follows the started intent into
 * DynamicArticleActivity to confirm the tapped article is the one shown. startServer runs before
 * each test, so downloadIssue and the activities can reach the content server.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.DynamicArticleActivityTest;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivityTest;
import com.velrotor.reader.server.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ArticlesActivityTest {

    @Before
    public void startServer() throws Exception {
        ContentServer.start(8080);
    }

    @Test
    public void listsTheIssueAndOpensTheArticleTapped() throws Exception {
        SpreadActivityTest.downloadIssue("north", 1093);
        // The extras FrontPageCardHelper sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticlesActivity.class)
                .putExtra("extra_customer", "north")
                .putExtra("extra_catalog_id", 1093);
        ArticlesActivity activity = Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.articles_list);
        // The adapter is set only once the issue's articles have loaded, so the test waits for it
        // before counting rows.
        SpreadActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals("Northby Daily", activity.getTitle().toString());
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Lighthouse opens to visitors", list.getAdapter().getItem(1));

        // Taps the row at position 1, the headline asserted just above.
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DynamicArticleActivity.class.getName(), opened.getComponent().getClassName());
        DynamicArticleActivity article = Robolectric.buildActivity(DynamicArticleActivity.class, opened).setup().get();
        String html = DynamicArticleActivityTest.pageHtml(article, opened.getStringExtra("extra_article_ref"));
        assertTrue(html, html.contains("<h1>Lighthouse opens to visitors</h1>"));
        // The article pager opens on index 1, the same as the tapped list position.
        assertEquals(1, ((ViewPager) article.findViewById(R.id.article_pager)).getCurrentItem());
    }
}
