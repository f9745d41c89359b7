/*
 * Downloads the demo issue from the local test content server through DownloadManager, then checks
 * the broadcasts sent on the way and what is left in the database and storage. setUp starts the
 * server and registers one receiver that records every page-downloaded and download-status
 * broadcast into a shared list. download starts the manager and polls that list with waitForStop
 * until a status broadcast reports the download stopped. The test reads the same list afterwards,
 * so the receiver must be registered before any download starts.
 */
package com.velrotor.reader.model.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * The test later asks this same object for the download's status and whether anything is still
     * running, so download must go through it and not through a new DownloadManager.
     */
    private final DownloadManager manager = new DownloadManager();
    /**
     * Filled on the main looper by the receiver from setUp, in arrival order. JUnit builds a new
     * instance for each test, so it starts empty each time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ContentServer.start(8080);
        // Both actions share one filter, so a single receiver captures the progress broadcasts and
        // the final status broadcast in order.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_PAGE_DOWNLOADED);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_STATUS);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The DOWNLOAD_STATUS broadcast that tells the download stopped. */
    private Intent waitForStop() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // LocalBroadcastManager delivers to receivers through the main looper, so nothing
            // reaches the list until queued main-looper work is run here.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                // The whole list is rescanned each round. A status broadcast that lacks the
                // running extra also counts as stopped, since the default is false.
                if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_STATUS) && !intent.getBooleanExtra("download_running", false)) {
                    return intent;
                }
            }
            // At most 1000 rounds of 10 ms each, so the wait ends after roughly ten seconds plus
            // the time spent idling.
            Thread.sleep(10);
        }
        fail("The download did not stop");
        return null;
    }

    private Catalog download(Provisional issue) throws Exception {
        assertTrue(manager.startDownload(issue, Authenticate.authenticate(issue), false, true));
        // The stop broadcast must also carry download_complete; a download that stopped without
        // completing ends the test here.
        assertTrue(waitForStop().getBooleanExtra("download_complete", false));
        return DatabaseHelper.getInstance().getCatalog(issue.getCustomer(), issue.getCatalogId());
    }

    @Test
    public void downloadsAnIssueWithProgressAndMarksItDownloaded() throws Exception {
        Provisional demo = Provisional.getProvisionals("demo", "", "", Bias.EMPTY).get(0);
        Catalog catalog = download(demo);

        // Only page broadcasts are kept, in arrival order, so index 3 is the fourth and last page.
        List<Intent> pages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(DownloadManager.ACTION_PAGE_DOWNLOADED)) {
                pages.add(intent);
            }
        }
        assertEquals(4, pages.size());
        Intent last = pages.get(3);
        assertEquals("demo", last.getStringExtra("customer"));
        assertEquals(demo.getCatalogId(), last.getIntExtra("catalog", -1));
        assertEquals(4, last.getIntExtra("page", -1));
        assertEquals(4, last.getIntExtra("pages_total", -1));
        assertTrue(last.getBooleanExtra("success", false));
        // The first page's downloaded count is below the total, and after the last page it equals
        // the total. The differing defaults, 0 and -1, keep a missing extra from passing the
        // equality.
        assertTrue(pages.get(0).getLongExtra("bytes_downloaded", 0) < last.getLongExtra("bytes_total", 0));
        assertEquals(last.getLongExtra("bytes_total", 0), last.getLongExtra("bytes_downloaded", -1));

        assertTrue(catalog.isAvailable());
        assertTrue(catalog.getMissingPages().isEmpty());
        assertTrue(Storage.getInstance().fileExists(catalog.getPreviewFileName(4)));
        // The finished download still reports success for this customer and catalog id, while no
        // download remains active.
        assertEquals(DownloadManager.STATUS_SUCCESS, manager.getDownloadInfo("demo", demo.getCatalogId()).status);
        assertFalse(manager.hasActiveDownloads());
        List<Article> articles = DatabaseHelper.getInstance().getArticles(catalog, null, null);
        assertEquals(4, articles.size());
        // Article references are the catalog id, a dash and a number, so the first article's
        // reference ends in "-1".
        assertEquals(demo.getCatalogId() + "-1", articles.get(0).getArticleRef());
        assertEquals(1, articles.get(0).getLargeImages().size());
        assertTrue(articles.get(0).getContent().startsWith("<p>"));
    }
}
