/*
 * Robolectric tests of the page viewer against the local content server. The static helpers
 * downloadIssue, waitFor and waitForSerialTasks are shared with the other screen tests. The viewer
 * opens at a page given in the intent, updates the page label as it is swiped, and stores the page
 * on pause so that a later open without a page resumes there. A page with no picture on disk shows
 * one once a restarted download brings the file.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpreadActivityTest {

    @Before
    public void startServer() throws Exception {
        ContentServer.start(8080);
    }

    /**
     * Downloads a free issue of the customer's newest as the app does, and returns it as kept.
     */
    public static Catalog downloadIssue(final String customer, final int catalogId) throws Exception {
        // Lists the customer's provisionals with empty filters and starts an authenticated
        // download of the one with the given ID. With no match nothing starts, and waitFor fails
        // after its rounds.
        for (Provisional issue : Provisional.getProvisionals(customer, "", "", Bias.EMPTY)) {
            if (issue.getCatalogId() == catalogId) {
                assertTrue(new DownloadManager().startDownload(issue, Authenticate.authenticate(issue), false, false));
            }
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Catalog catalog = DatabaseHelper.getInstance().getCatalog(customer, catalogId);
                return catalog != null && catalog.isDownloaded();
            }
        });
        return DatabaseHelper.getInstance().getCatalog(customer, catalogId);
    }

    /**
     * Runs the main looper until the condition holds (background work posts its results there).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds: each advances the looper clock by 20 ms, running what falls due, then
        // sleeps 20 ms so background threads can progress. That is about six seconds of real time
        // before the assert.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** Runs the main looper until the tasks queued so far on AsyncTask's serial executor have posted their results. */
    public static void waitForSerialTasks() throws Exception {
        // The latch task is queued behind the earlier serial tasks, so it counts down only after
        // their background work is done. The last idle then runs the results they posted.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAtPageAndSwipesOnThenResumesThere() throws Exception {
        final Catalog catalog = downloadIssue("north", 1093);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpreadActivity.class)
                .putExtra("com.velrotor.reader.catalog", catalog)
                .putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 3);
        ActivityController<SpreadActivity> controller = Robolectric.buildActivity(SpreadActivity.class, intent).setup();
        SpreadActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.spread_pager);
        TextView pageNumber = (TextView) activity.findViewById(R.id.spread_page_number);
        assertEquals("Northby Daily", activity.getTitle().toString());
        // The page extra counts from 1, so page 3 is pager item 2 and the label reads "Page 3 of
        // 4".
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Page 3 of 4", pageNumber.getText().toString());

        pager.setCurrentItem(3);
        assertEquals("Page 4 of 4", pageNumber.getText().toString());

        // Leaving keeps the page and the version seen; opened again without a page, it resumes there.
        controller.pause();
        // Pausing stores the page, counted from 1, in the database in the background, so the test
        // waits for it and not for the pause to return.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DatabaseHelper.getInstance().getCatalog("north", 1093).getBookmark(Catalog.Bookmark.Page) == 4;
            }
        });
        Catalog stored = DatabaseHelper.getInstance().getCatalog("north", 1093);
        assertEquals(stored.getVersion(), stored.getSeenVersion());
        SpreadActivity again = Robolectric.buildActivity(SpreadActivity.class, new Intent(activity, SpreadActivity.class)
                .putExtra("com.velrotor.reader.catalog", stored)).setup().get();
        // Opened with no page extra, the viewer resumes at the stored page 4, which is item 3.
        assertEquals(3, ((ViewPager) again.findViewById(R.id.spread_pager)).getCurrentItem());
    }

    /** True when every page the pager holds shows its picture. */
    private static boolean pagesShown(ViewPager pager) {
        // Every child is taken to be an ImageView; an empty pager counts as shown.
        boolean shown = true;
        for (int i = 0; i < pager.getChildCount(); i++) {
            shown &= ((ImageView) pager.getChildAt(i)).getDrawable() != null;
        }
        return shown;
    }

    @Test
    public void showsAPageAsTheDownloadBringsIt() throws Exception {
        // An issue no other test shows, so no picture of its pages is cached.
        Catalog catalog = downloadIssue("demo", 9001);
        // Deleting page 2's file leaves that page without a picture. After a second of looper
        // time, not every page shown is drawn.
        Storage.getInstance().delete(catalog.getPageFileName(2));
        final ViewPager pager = (ViewPager) Robolectric.buildActivity(SpreadActivity.class, new Intent(RuntimeEnvironment.getApplication(), SpreadActivity.class)
                .putExtra("com.velrotor.reader.catalog", catalog)
                .putExtra(SpreadActivity.PAGE_TO_OPEN_ON_START, 2)).setup().get().findViewById(R.id.spread_pager);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(pagesShown(pager));

        // The restarted download writes the file again, and the page must then show its picture
        // without being reopened.
        assertTrue(new DownloadManager().restartDownload(catalog));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pagesShown(pager);
            }
        });
    }
}
