/*
 * Shows RSS feeds as pages of a view pager, with tabs shown only when there is more than one page.
 * onCreate wires the toolbar, tab strip and progress bar, and then loadRssFeeds parses the feed
 * list on a background task. When offline, that task drops feeds that are not stored locally,
 * collects the distinct categories and builds an RssFragmentAdapter, which onPostExecute attaches
 * on the UI thread. Page changes move the toolbar auto-hide scroll listener to the selected page's
 * list. Results for request code 1003 are forwarded to the current page's fragment.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.layout.SlidingTabLayout;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Activity showing the available RSS feeds in a tabbed view pager.
 */
public class RssActivity extends BaseActivity {

    private static final String TAG = RssActivity.class.getSimpleName();

    private ViewPager viewPager;
    private RssFragmentAdapter fragmentAdapter;
    private SlidingTabLayout tabLayout;
    private ProgressBar progressBar;

    private void loadRssFeeds() {

        // The work is split across threads: doInBackground parses and builds the adapter off the
        // UI thread, and onPostExecute touches the views. An IOException leaves fragmentAdapter
        // null, which onPostExecute treats as the empty state.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    final FullRSSParser parser = FullRSS.createParser();
                    // The items are copied into a new list, so the offline filtering below removes
                    // entries from the copy and not from the parser's own list.
                    final List<FullRSS> availableFeeds = new ArrayList<FullRSS>(parser.getItems());

                    // Cache the parser
                    cacheParser(parser);

                    if (!NetworksUtility.isNetworkAvailable()) {
                        // When offline we need to filter the RSS list based on
                        // what is currently downloaded
                        for (final ListIterator<FullRSS> iterator = availableFeeds.listIterator(); iterator.hasNext(); ) {
                            final String url = iterator.next().getUrl();
                            // Storage is checked by the feed's URL, and feeds never downloaded are
                            // removed through the iterator, which keeps the loop valid while the
                            // list shrinks.
                            if (!Storage.getInstance().fileExists(url)) {
                                iterator.remove();
                            }
                        }
                    }

                    // Grab the available categories
                    final List<String> categories = new ArrayList<String>();
                    if (availableFeeds.size() > 0) {
                        for (RSSItem feed : availableFeeds) {
                            if (!categories.contains(feed.getCategory())) {
                                categories.add(feed.getCategory());
                            }
                        }
                    }

                    // Built here on the background thread, but only attached to the pager in
                    // onPostExecute.
                    fragmentAdapter = new RssFragmentAdapter(getSupportFragmentManager(), availableFeeds, categories);
                } catch (IOException e) {
                    L.error(TAG, "IOException: " + e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // Hide the loading spinner
                progressBar.setVisibility(View.GONE);

                // A failed load and a load with zero pages both show the empty layout, if the
                // layout contains it.
                if (fragmentAdapter == null || fragmentAdapter.getCount() == 0) {
                    // Show dimmed empty state text
                    View emptyLayout = findViewById(R.id.rss_empty_state_layout);
                    if (emptyLayout != null) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }

                if (fragmentAdapter != null) {
                    // The tab strip becomes visible only for two or more pages, yet it is bound to
                    // the pager even when there is one.
                    if (fragmentAdapter.getCount() > 1) {
                        // Show the tabs if we have more than one
                        tabLayout.setVisibility(View.VISIBLE);
                    }

                    // Setup the view pager
                    viewPager.setAdapter(fragmentAdapter);
                    tabLayout.setViewPager(viewPager);
                }
            }

        }.execute();
    }

    /**
     * Saving runs as a separate background task so it does not delay building the list, and a save
     * failure is only logged.
     */
    private void cacheParser(final FullRSSParser parser) {

        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    FullRSS.saveParser(parser);
                } catch (IOException e) {
                    L.error(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * On each page change, the auto-hide listener moves to the new page, the toolbar is shown
     * again and the page title is announced for accessibility.
     */
    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Page selected, enable auto hide for current page
                enableAutoHideForCurrentPage();

                showToolbar(true);

                tabLayout.announceForAccessibility(fragmentAdapter.getPageTitle(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        };
    }

    /**
     * Clears the scroll listener on every RssContentFragment page first, so that only the selected
     * page's list drives toolbar auto-hide, and then attaches it there. A page whose list does not
     * exist yet is skipped when clearing, and is logged as an error when it is the current page.
     */
    public void enableAutoHideForCurrentPage() {

        if (fragmentAdapter != null) {
            // Remove attached OnScrollListener's from all fragment's
            for (int i = 0; i < fragmentAdapter.getCount(); i++) {
                Fragment fragment = fragmentAdapter.getItem(i);
                if (fragment != null && fragment instanceof RssContentFragment) {
                    RecyclerView recyclerView = ((RssContentFragment) fragment).getRecyclerView();
                    if (recyclerView != null) {
                        recyclerView.setOnScrollListener(null);
                    }
                }
            }

            // Attach OnScrollListener to current fragment
            int currentPosition = viewPager.getCurrentItem();
            Fragment fragment = fragmentAdapter.getItem(currentPosition);
            if (fragment != null && fragment instanceof RssContentFragment) {
                RecyclerView recyclerView = ((RssContentFragment) fragment).getRecyclerView();
                if (recyclerView != null) {
                    L.debug(TAG, "Enabling toolbar auto hide for position " + currentPosition);
                    enableAutoHide(recyclerView);
                } else {
                    L.error(TAG, "Null when enabling toolbar auto hide for position " + currentPosition);
                }
            }
        }
    }

    @Override
    protected int getNavigationDrawerItemId() {
        return R.id.nav_drawer_item_rss;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forward activity result to current fragment
        if (requestCode == 1003
                && fragmentAdapter != null && viewPager != null) {
            Fragment fragment = fragmentAdapter.getItem(viewPager.getCurrentItem());
            if (fragment != null && fragment instanceof RssContentFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0, 0 turns off the exit animation, matching the entry animation turned off in
        // onCreate.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss);
        overridePendingTransition(0, 0);

        // Toolbar with back navigation
        Toolbar toolbar = getActionBarToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Up navigation just finishes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RssActivity.this.finish();
            }
        });
        getSupportActionBar().setTitle(R.string.rss);

        navDrawerEnabled = false;

        registerHeaderBar(findViewById(R.id.headerbar));
        refreshHeaderBar();

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        viewPager = (ViewPager) findViewById(R.id.rss_view_pager);
        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        // Customize tab elements
        if (tabLayout != null) {
            tabLayout.setCustomTabView(R.layout.rss_tab_indicator, android.R.id.text1);
            final Resources res = getResources();
            tabLayout.setSelectedIndicatorColors(res.getColor(R.color.rss_tab_selected_strip));
            tabLayout.setOnPageChangeListener(createPageChangeListener());
        }

        // Load the RSS feeds
        progressBar.setVisibility(View.VISIBLE);
        loadRssFeeds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen is tracked again.
        TrackingUtilities.getInstance().trackScreen("RSSList");
    }
}
