/*
 * Runs ArticleLookupTask for a teaser whose article reference is not among a downloaded issue's
 * articles. It checks that the task marks the reference as outside the catalog and still opens
 * DynamicArticleActivity for that issue and reference.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.SpreadActivityTest;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.server.ContentServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ArticleLookupTaskTest {

    @Test
    public void aTeaserTheIssueLacksOpensTheIssueAtItsReference() throws Exception {
        ContentServer.start(8080);
        SpreadActivityTest.downloadIssue("north", 1093);
        Provisional issue = null;
        // Keeps the last provisional whose catalog id is 1093; issue stays null if none matches.
        for (Provisional provisional : Provisional.getProvisionals("north", "", "", Bias.EMPTY)) {
            issue = provisional.getCatalogId() == 1093 ? provisional : issue;
        }
        final LibraryActivity host = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // A teaser built from bare JSON: customer, catalog id and an article reference the
        // downloaded issue does not contain.
        Teaser teaser = new Teaser(new JSONObject().put("customer", "north").put("catalog_id", 1093).put("article_ref", "1093-99"));

        final ArticleLookupTask task = new ArticleLookupTask(new ArticleTeaserCardHelper(host, issue), teaser);
        task.execute();
        // The task completes asynchronously, so the test polls until the host has started an
        // activity. peek leaves the intent in place for getNextStartedActivity below.
        SpreadActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(host).peekNextStartedActivity() != null;
            }
        });

        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(false, task.inCatalog);
        assertEquals(DynamicArticleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1093, opened.getIntExtra("extra_catalog_id", 0));
        assertEquals("1093-99", opened.getStringExtra("extra_article_ref"));
    }
}
