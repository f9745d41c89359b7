package com.velrotor.reader.model.content.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.utilities.DateHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StructureParserTest {

    @Before
    public void startServer() throws IOException {
        ContentServer.start(8080);
    }

    @Test
    public void parsesRegionsWithNestedEditions() throws IOException {
        Edition root = StructureParser.parse("");
        assertEquals("Regions", root.getTitle());
        List<Edition> regions = root.getEditions();
        assertEquals(2, regions.size());
        assertEquals("north/daily", regions.get(0).getCustomerPrefix() + "/" + regions.get(0).getFolderId());
        assertEquals(DateHelper.getTomorrow() + " 06:00", regions.get(0).getPublishDate());
        assertTrue(regions.get(0).getEditions().isEmpty());

        Edition weekend = regions.get(1).getEditions().get(0);
        assertEquals("Southport Weekend", weekend.getTitle());
        assertEquals("south/weekend", weekend.getCustomerPrefix() + "/" + weekend.getFolderId());
        assertTrue(weekend.useImage());
        assertNotNull(weekend.getImageUrl());

        try {
            StructureParser.parse("nowhere");
            fail();
        } catch (IOException expected) {
            // 404
        }
    }
}
