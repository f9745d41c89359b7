package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.utilities.DateHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YoutubeContentLoaderTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(8080);
    }

    @Test
    public void loadsPlaylistWithDates() {
        List<YoutubeContentItem> items = new YoutubeContentLoader().loadItems(null);
        assertEquals(5, items.size());
        assertEquals("vid0001", items.get(0).getVideoId());
        assertEquals("The harbour at dawn", items.get(0).getTitle());
        assertEquals(DateHelper.getToday(), items.get(0).getDate());
        assertEquals(DateHelper.getYesterday(), items.get(1).getDate());
        assertTrue(items.get(2).getUrl().endsWith("/images/thumb.png"));

        assertTrue(new YoutubeContentLoader().loadItems("PLother").isEmpty());
    }
}
