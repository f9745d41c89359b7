package com.velrotor.reader.model.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.AsyncTask;

import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.server.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GetTeaserContentTest {

    @Before
    public void startServer() throws Exception {
        ContentServer.start(8080);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loadsTeasersOfTheNewestIssue() throws Exception {
        Provisional top = Provisional.getProvisionals("north", "daily", "", Bias.EMPTY).get(0);
        GetTeaserContent task = new GetTeaserContent(top.getCustomer(), top.getCatalogId());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        List<Teaser> teasers = (List<Teaser>) task.get(30, TimeUnit.SECONDS);

        assertEquals(4, teasers.size());
        Teaser first = teasers.get(0);
        assertEquals(top.getCatalogId() + "-1", first.getArticleRef());
        assertEquals("Front", first.getLabel());
        assertEquals("Council approves new school budget", first.getHeadline());
        assertEquals(top.getDate(), first.getPublishedDay());
        assertNull(first.getCropRect());
        assertEquals(new Rect(10, 5, 70, 45), teasers.get(1).getCropRect());
        assertNull(teasers.get(2).getImageUrl());
        assertEquals("Sport", GetTeaserContent.filterByCategory("Sport", teasers).get(0).getLabel());
        assertEquals(1, GetTeaserContent.filterByCategory("Sport", teasers).size());

        assertTrue(task.updateTeasers(first.getVersion() - 1));
        assertFalse(task.updateTeasers(first.getVersion()));
        assertNull(new GetTeaserContent("north", 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30, TimeUnit.SECONDS));
    }
}
