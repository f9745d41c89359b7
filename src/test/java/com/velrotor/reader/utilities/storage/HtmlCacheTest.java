/*
 * Checks HtmlCache against a temporary folder. An entry is kept in memory and, after flush and
 * close, survives on disk for a new cache over the same folder, and removing it takes it off disk.
 * Clearing a closed cache must still let a reader finish.
 */
package com.velrotor.reader.utilities.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HtmlCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HtmlCache open() {
        HtmlCache.HtmlCacheParams params = new HtmlCache.HtmlCacheParams(RuntimeEnvironment.getApplication(), "html");
        params.diskCacheDir = folder.getRoot();
        // One megabyte of disk cache, created during construction so that disk reads work straight
        // away.
        params.diskCacheSize = 1024 * 1024;
        params.initDiskCacheOnCreate = true;
        return new HtmlCache(params);
    }

    @Test
    public void keepsEntryInMemoryAndOnDisk() {
        HtmlCache cache = open();
        cache.addHtmlToCache("article-1", "<p>Styled</p>");
        assertEquals("<p>Styled</p>", cache.getHtmlFromMemoryCache("article-1"));
        cache.flush();
        cache.close();

        HtmlCache reopened = open();
        // A new instance starts with an empty memory cache, so the entry can only come from disk.
        assertNull(reopened.getHtmlFromMemoryCache("article-1"));
        assertEquals("<p>Styled</p>", reopened.getHtmlFromDiskCache("article-1"));

        reopened.removeHtmlFromCache("article-1");
        assertNull(reopened.getHtmlFromDiskCache("article-1"));
    }

    @Test
    public void aClosedCacheClearedStillAnswersReaders() throws Exception {
        HtmlCache cache = open();
        cache.close();
        cache.clearCache();
        // The read runs on its own thread with a five-second limit, so a read that blocks fails
        // the test with a timeout instead of hanging it.
        FutureTask<String> read = new FutureTask<>(() -> cache.getHtmlFromDiskCache("article-1"));
        new Thread(read).start();
        assertNull(read.get(5, TimeUnit.SECONDS));
    }
}
