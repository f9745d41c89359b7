package com.velrotor.reader.model.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullRSSTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(8080);
    }

    @Test
    public void feedItemsKeepCategoriesAndReadMarksOffline() throws Exception {
        FullRSSParser parser = FullRSS.createParser();
        List<FullRSS> items = parser.getItems();
        assertEquals(6, items.size());
        FullRSS first = items.get(0);
        assertEquals("news-104", first.getGuid());
        assertEquals("News", first.getCategory());
        assertEquals("Sport", items.get(1).getCategory());
        assertEquals(DateHelper.getToday() + " 07:40", first.getDateTime());
        assertEquals(DateHelper.getYesterday(), items.get(3).getDate());
        assertTrue(first.getImageSize().width > 0 && first.getImageSize().height > 0);
        assertEquals(null, items.get(1).getImageUrl());

        first.markAsRead();
        FullRSS.saveParser(parser);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        List<FullRSS> stored = FullRSS.createParser().getItems();
        assertEquals(items, stored);
        assertTrue(stored.get(0).isRead());
        assertFalse(stored.get(1).isRead());
        Storage storage = Storage.getInstance();
        assertTrue(storage.fileExists(stored.get(5).getUrl()));
        assertTrue(storage.fileExists(first.getCacheFileName(first.getImageUrl())));
    }
}
