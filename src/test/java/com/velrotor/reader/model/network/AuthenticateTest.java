package com.velrotor.reader.model.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.utilities.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticateTest {

    @Before
    public void startServer() throws Exception {
        ContentServer.start(8080);
    }

    @After
    public void forgetUsers() {
        ContentServer.stop();
    }

    @Test
    public void paidIssueIsRefusedUntilTheUserSubscribes() throws Exception {
        Provisional paid = Provisional.getProvisionals("north", "daily", "", Bias.EMPTY).get(0);
        DownloadManager manager = new DownloadManager();
        AuthenticateResponse refused = Authenticate.authenticate(paid);
        assertEquals("not_logged_in", refused.getError());
        assertFalse(manager.startDownload(paid, refused, false, false));

        User.setCredentials("reader", "secret");
        ContentServer.addUser("reader", "secret", false);
        assertEquals("no_subscription", Authenticate.authenticate(paid).getError());

        ContentServer.addUser("reader", "secret", true);
        AuthenticateResponse granted = Authenticate.authenticate(paid);
        assertNull(granted.getError());
        assertTrue(manager.startDownload(paid, granted, false, false));
        for (int i = 0; i < 1000 && manager.hasActiveDownloads(); i++) {
            Thread.sleep(10);
        }
        assertEquals(DownloadManager.STATUS_SUCCESS, manager.getDownloadInfo(paid.getCustomer(), paid.getCatalogId()).status);
    }
}
