/*
 * Robolectric tests of the RSS feed screens against a local server on port 8080, with the device
 * set online before each test. openFeed opens the feed from the library's drawer, waits for the
 * progress bar to hide and then for the feed to be saved, and returns the RssActivity. Helpers
 * read card titles per category tab and open a card's detail screen, whose current page holds a
 * WebView. Tests check tabs and accessibility announcements, paging, text zoom limits and their
 * stored value, sharing, dimming of read items, and the saved feed shown when offline.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.BaseActivityTest;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.adapters.RssPagerAdapter;
import com.velrotor.reader.fragments.RssDetailFragment;
import com.velrotor.reader.server.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The height keeps every card of a category laid out, since titles reads only laid-out children.
 */
@RunWith(RobolectricTestRunner.class)
// Tall enough for every card of a category
@Config(qualifiers = "h2000dp")
public class RssActivityTest {

    /**
     * Titles of the first category in list order; positions 0 to 2 in tests refer to these.
     */
    private static final List<String> NEWS = Arrays.asList("Ferry timetable changes on Monday", "Power cut in the old town", "New mayor sworn in");

    @Before
    public void setUp() throws Exception {
        ContentServer.start(8080);
        BaseActivityTest.setOnline(true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the news from the drawer; waits until the feed is shown and then kept in Storage. */
    private static RssActivity openFeed() throws Exception {
        // The library is the host only to reach the drawer item that starts the feed screen.
        BaseActivity host = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        host.findViewById(R.id.nav_drawer_item_rss).performClick();
        RssActivity rss = Robolectric.buildActivity(RssActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Up to 200 rounds of 50 ms, about ten seconds, while loading shows the progress bar.
        for (int i = 0; i < 200 && rss.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        // Saving runs after loading on AsyncTask's serial executor
        CountDownLatch saved = new CountDownLatch(1);
        // AsyncTask.execute(Runnable) runs on the serial executor, so this countdown runs only
        // after the tasks queued before it, including the save.
        AsyncTask.execute(saved::countDown);
        saved.await(20, TimeUnit.SECONDS);
        idle();
        return rss;
    }

    private static RecyclerView list(RssActivity rss, int page) {
        ViewPager pager = (ViewPager) rss.findViewById(R.id.rss_view_pager);
        // The category fragment comes from the pager's adapter; its list is the one a tab shows.
        return ((RssContentFragment) ((RssFragmentAdapter) pager.getAdapter()).getItem(page)).getRecyclerView();
    }

    private static List<String> titles(RssActivity rss, int page) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(rss, page);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.rss_title)).getText().toString());
        }
        return titles;
    }

    /** Taps the card and opens the detail screen it starts. */
    private static RssDetailActivity openItem(RssActivity rss, int position) {
        list(rss, 0).getChildAt(position).performClick();
        // The card starts the detail screen for a result, so it is read from the
        // started-for-result record.
        Intent intent = shadowOf(rss).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(RssDetailActivity.class, intent).setup().get();
    }

    private static RssDetailFragment page(RssDetailActivity detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.rss_pager);
        // The fragment of the page now shown, as registered by the pager adapter.
        return (RssDetailFragment) ((RssPagerAdapter) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem());
    }

    @Test
    public void browsesTheFeedByCategoryTab() throws Exception {
        RssActivity rss = openFeed();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) rss.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(View.VISIBLE, rss.findViewById(R.id.sliding_tabs).getVisibility());
        assertEquals(2, tabs.getChildCount());
        assertEquals("News", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals(NEWS, titles(rss, 0));

        // A screen reader hears the title of the tab that comes
        ShadowAccessibilityManager accessibility = shadowOf((AccessibilityManager) rss.getSystemService(Context.ACCESSIBILITY_SERVICE));
        // With accessibility on, the shadow records the events sent, including announcements.
        accessibility.setEnabled(true);
        tabs.getChildAt(1).performClick();
        idle();
        assertEquals(1, ((ViewPager) rss.findViewById(R.id.rss_view_pager)).getCurrentItem());
        assertEquals("Sport", ((TextView) tabs.getChildAt(1)).getText().toString());
        List<String> announced = new ArrayList<>();
        for (AccessibilityEvent event : accessibility.getSentAccessibilityEvents()) {
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
                announced.add(event.getText().toString());
            }
        }
        // getText() returns a list, so its string form has brackets: one announcement with the new
        // tab's title.
        assertEquals(Arrays.asList("[Sport]"), announced);
        assertEquals(Arrays.asList("Northby FC draws at home", "Marathon route published", "Ice rink opens early"), titles(rss, 1));
    }

    @Test
    public void readsAnItemAndSwipesToTheNext() throws Exception {
        RssDetailActivity detail = openItem(openFeed(), 0);
        assertTrue(shadowOf(page(detail).getWebView()).getLastLoadDataWithBaseURL().data.contains(NEWS.get(0)));

        ((ViewPager) detail.findViewById(R.id.rss_pager)).setCurrentItem(1);
        idle();
        assertTrue(shadowOf(page(detail).getWebView()).getLastLoadDataWithBaseURL().data.contains(NEWS.get(1)));
    }

    @Test
    public void changesTextSizeWithinLimitsAndKeepsIt() throws Exception {
        RssDetailActivity detail = openItem(openFeed(), 0);
        // Twelve taps go past the upper limit, so the zoom stops at 200.
        for (int i = 0; i < 12; i++) {
            detail.findViewById(R.id.rss_bigger_text).performClick();
        }
        assertEquals(200, page(detail).getWebView().getSettings().getTextZoom());
        // Sixteen taps go past the lower limit, stopping at 50, which is also saved in
        // preferences.
        for (int i = 0; i < 16; i++) {
            detail.findViewById(R.id.rss_smaller_text).performClick();
        }
        WebView webView = page(detail).getWebView();
        assertEquals(50, webView.getSettings().getTextZoom());
        assertEquals(50, ReaderPreferenceUtilities.getInt("com.velrotor.areader.web.view.text.zoom_value", 100));
        detail.findViewById(R.id.rss_bigger_text).performClick();

        // The reopened screen shows 60, so one step adds 10 and the value set last is kept.
        RssDetailActivity again = Robolectric.buildActivity(RssDetailActivity.class, detail.getIntent()).setup().get();
        assertEquals(60, page(again).getWebView().getSettings().getTextZoom());
    }

    @Test
    public void sharesTheItem() throws Exception {
        RssDetailActivity detail = openItem(openFeed(), 1);
        detail.findViewById(R.id.rss_share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(NEWS.get(1), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the item's link on the local server.
        assertEquals("http://localhost:8080/rss/item?guid=news-103", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void readItemShowsDimmedWhenTheListComesBack() throws Exception {
        RssActivity rss = openFeed();
        RssDetailActivity detail = openItem(rss, 2);
        detail.onBackPressed();
        // Delivers the detail screen's result to the list as if the user came back.
        shadowOf(rss).receiveResult(detail.getIntent(), Activity.RESULT_CANCELED, null);
        idle();
        RecyclerView list = list(rss, 0);
        // The item just read is dimmed to half alpha; an unread one stays at full alpha.
        assertEquals(0.5f, list.getChildAt(2).findViewById(R.id.rss_title).getAlpha(), 0f);
        assertEquals(1f, list.getChildAt(1).findViewById(R.id.rss_title).getAlpha(), 0f);
    }

    @Test
    public void showsTheFeedLastSavedWhenOffline() throws Exception {
        // The first, online load saves the feed so the offline load has something to show.
        openFeed();
        BaseActivityTest.setOnline(false);
        RssActivity rss = openFeed();
        assertEquals(NEWS, titles(rss, 0));
        // The second category is also restored from the saved copy.
        assertEquals(3, titles(rss, 1).size());
    }
}
