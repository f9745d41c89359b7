/*
 * Checks that the drawer's help, link and info items each start a WebActivity that loads the
 * matching page from the local content server. It also checks that, once the info page has been
 * saved to storage, it is loaded from that file when the app is offline. Each lookup builds a
 * fresh LibraryActivity, clicks a drawer item and builds the WebActivity from the intent it
 * started.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.BaseActivityTest;
import com.velrotor.reader.R;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Before
    public void setUp() throws IOException {
        // start returns at once when the server already runs on this port, so calling it before
        // every test costs nothing after the first.
        ContentServer.start(8080);
    }

    /** Opens the drawer item and returns the page the started WebActivity loads. */
    private String open(int itemId) {
        BaseActivity host = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        host.findViewById(itemId).performClick();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        return shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void helpInfoAndLinkOpenInWebActivityAndInfoIsKeptOffline() throws InterruptedException {
        assertEquals("http://localhost:8080/web/help.html", open(R.id.nav_drawer_item_help));
        assertEquals("http://localhost:8080/web/link.html", open(R.id.nav_drawer_item_link));
        assertEquals("http://localhost:8080/web/info.html", open(R.id.nav_drawer_item_info));

        File info = Storage.getInstance().getFile("info.html");
        // The saved copy may appear only after the first open has returned, so poll up to 100
        // times at 100 ms, about ten seconds, before requiring it.
        for (int i = 0; i < 100 && !info.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(info.exists());
        BaseActivityTest.setOnline(false);
        assertEquals("file://" + info.getAbsolutePath(), open(R.id.nav_drawer_item_info));
    }
}
