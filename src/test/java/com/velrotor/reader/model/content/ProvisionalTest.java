package com.velrotor.reader.model.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.model.Bias;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.utilities.DateHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvisionalTest {

    @Before
    public void startServer() throws IOException {
        ContentServer.start(8080);
    }

    @Test
    public void listsIssuesByCustomerFolderAndDate() throws IOException {
        List<Provisional> newest = Provisional.getProvisionals("north", "daily", "", Bias.EMPTY);
        assertEquals(10, newest.size());
        assertEquals(DateHelper.getTomorrow(), newest.get(0).getDate());
        for (int i = 1; i < newest.size(); i++) {
            assertEquals("north/daily", newest.get(i).getCustomer() + "/" + newest.get(i).getFolder());
            assertTrue(newest.get(i).getDate().compareTo(newest.get(i - 1).getDate()) < 0);
        }
        assertArrayEquals(new String[]{"Front", "Local", "Sport", "Culture"}, newest.get(0).getSectionIds());

        List<Provisional> weekend = Provisional.getProvisionals("south", "weekend", "", Bias.EMPTY);
        assertEquals(1, weekend.size());
        assertEquals(2205, weekend.get(0).getCatalogId());
        assertEquals(3, Provisional.getProvisionals("south", "", "", Bias.EMPTY).size());

        // Around a date: a few newer issues, then the key's and the older ones
        String key = newest.get(9).getKey();
        List<Provisional> around = Provisional.getProvisionals("north", "daily", key, Bias.EMPTY);
        assertEquals(7, around.size());
        assertEquals(newest.get(4), around.get(0));
        assertEquals(key, around.get(5).getDate());
    }
}
